package com.dalsaria.ad.bitmap.core;

public class TableUtils {
    /** The table of an entity class: its full name with dots as underscores. */
    public static String getTableName(Class<?> clazz) {
        // Example: the class com.a.B maps to the table com_a_B.
        return clazz.getName().replace('.', '_');
    }
}
