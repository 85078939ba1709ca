/*
 * Reads an XML configuration into a flat string map and answers typed lookups with caller-supplied
 * defaults. load(String, Context) picks a source, either a "Test"-prefixed file in app storage or
 * the bundled asset, and opens it as a stream. getDomElement parses that stream, and the private
 * load(Document) copies the URL attributes of known tags and the Name/Value pairs of Config
 * elements into mKeyValues, which the get overloads read. Loading adds to the map without emptying
 * it, so clear() must be called first to drop earlier values.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GlobalCfg {
    private static final String TAG = "GlobalCfg";
    /**
     * Holds every key read so far; a later load overwrites equal keys and keeps the rest.
     */
    private HashMap<String, String> mKeyValues = new HashMap<String, String>();

    public void clear() {
        mKeyValues.clear();
    }

    /**
     * Parses the stream into a DOM and closes it in every case, so callers must not reuse it; any
     * configuration, parse or read error is logged and yields null, which load(Document) ignores.
     */
    public Document getDomElement(InputStream is){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db .parse(is);

        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return doc;
    }

    /**
     * Same parsing as the stream version but from an in-memory XML string; errors likewise give
     * null.
     */
    public Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return doc;
    }

    /**
     * Opens the named asset through the app's AssetManager; when opening throws, the stack trace
     * is printed and null comes back, so callers check for null before parsing.
     */
    private InputStream readFromAsset(String fileName, Context context) {
        InputStream is = null;
        try {
            AssetManager am = context.getResources().getAssets();
            is = am.open(fileName, AssetManager.ACCESS_UNKNOWN);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            return is;
        }
    }

    /**
     * Returns null if the file cannot be opened. getDomElement closes the stream.
     */
    private InputStream readFromFile(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    private void load(Document doc) {
        if (doc == null) {
            return;
        }

        // <XXUrl URL="http://xx.xx.xx.xx" />
        String names[] = {
                "PatchInfo",
                "LoginInfo",
                "RegURL",
                "MainURL",
                "TutorialURL",
                "AccountURL",
                "BBS",
                "GM",
                "FlashNews",
                "UpdatePackDown"
       };
        // Only the first element of each fixed tag name is read; an absent tag leaves any earlier
        // value for that key untouched, while a present tag without a URL attribute stores an
        // empty string.
        for (String name : names) {
            NodeList nl = doc.getElementsByTagName(name);
            if (nl == null || nl.getLength() == 0) {
                continue;
            }
            Element e = (Element) nl.item(0);
            String value = e.getAttribute("URL");
            Log.i(TAG, name + " => " + value);
            mKeyValues.put(name, value);
        }

        // <Config Name="xxx" Value="yyy"/>
        {
            // Config entries are copied after the URL tags, so a Config whose Name equals one of
            // those tag names replaces its URL value; returning when none exist simply ends the
            // method.
            NodeList nl = doc.getElementsByTagName("Config");
            if (nl == null || nl.getLength() == 0) {
                return;
            }

            // Every Config element is copied in document order, so for duplicate Names the last
            // one wins.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String name = e.getAttribute("Name");
                String value = e.getAttribute("Value");
                Log.i(TAG, name + " => " + value);
                mKeyValues.put(name, value);
            }
        }
    }

    /**
     * A file that cannot be opened is skipped, leaving the map unchanged.
     */
    public void load(File file) {
        InputStream is = readFromFile(file);
        if (is != null) {
            Document doc = getDomElement(is);
            load(doc);
        }
    }

    public void load(String fileName, Context context) {
        // a "Test"-prefixed file in the app's files dir overrides the bundled asset
        {
            // Falls back to internal storage when external storage is unavailable, or writable by
            // other apps with storage rights, as before Android 11.
            File externalDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? context.getExternalFilesDir(null) : null;
            if (externalDir == null) {
                externalDir = context.getFilesDir();
            }

            if (externalDir != null) {
                // For fileName "cfg.xml" this looks for "Testcfg.xml"; when that file exists the
                // bundled asset is not read at all, even if the file fails to parse.
                File file = new File(externalDir, "Test" + fileName);
                if (file.exists() && file.isFile()) {
                    load(file);
                    return;
                }
            }
        }

        {
            InputStream is = readFromAsset(fileName, context);
            if (is != null) {
                Document doc = getDomElement(is);
                load(doc);
            }
        }
    }

    /**
     * Returns the stored string, which may be empty, and falls back to the default only when the
     * key was never loaded.
     */
    public String get(String key, String value) {
        if (mKeyValues.containsKey(key)) {
            return mKeyValues.get(key);
        } else {
            return value;
        }
    }

    /**
     * A present key is read strictly: "1" or any case of "true" gives true, "0" or "false" gives
     * false, and anything else, such as "yes" or "", gives false rather than the default; only a
     * missing key returns the default.
     */
    public boolean get(String key, boolean value) {
        if (mKeyValues.containsKey(key)) {
            String v = mKeyValues.get(key);
            if (v.equals("1")) {
                return true;
            } else if (v.equals("0")) {
                return false;
            } else if (v.equalsIgnoreCase("true")) {
                return true;
            } else if (v.equalsIgnoreCase("false")) {
                return false;
            } else {
                return false;
            }
        } else {
            return value;
        }
    }
}
