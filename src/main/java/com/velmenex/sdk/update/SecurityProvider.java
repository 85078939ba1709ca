package com.velmenex.sdk.update;

import java.security.Provider;

/**
 * A provider whose MD5 MessageDigest can be cloned (BouncyCastle's), for platforms whose own
 * digest cannot.
 */
public class SecurityProvider extends Provider {
    private static final long serialVersionUID = 1L;
    private static SecurityProvider sInstance;

    private SecurityProvider() {
        super("VelmenexUpdate", 1.0, "Cloneable MD5 digest");
        // Only a class name is registered, so that BouncyCastle class must be present when an MD5
        // digest is requested.
        put("MessageDigest.MD5", "org.bouncycastle.jcajce.provider.digest.MD5$Digest");
    }

    public static synchronized SecurityProvider getInstance() {
        if (sInstance == null) {
            sInstance = new SecurityProvider();
        }
        return sInstance;
    }
}
