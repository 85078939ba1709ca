/*
 * Loads XML configuration into a DOM Document from an app asset, a file or a string.
 * loadXMLDocumentWithSource first searches the app's storage directories for an override file,
 * then falls back to the bundled asset, and reports which source supplied the document. All
 * parsing goes through a DocumentBuilderFactory with external entities turned off. Failures are
 * logged and returned as null rather than thrown.
 */
package com.velmenex.httpdns;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AssetLoader {
    private static final String TAG = "AssetLoader";

    /**
     * Returns null, after printing the trace, if the asset cannot be opened; the caller owns the
     * stream and must close it.
     */
    static public InputStream readFromAsset(String xmlFile, Context context) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(xmlFile, AssetManager.ACCESS_UNKNOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Returns null if the file cannot be opened, for example when it does not exist.
     */
    static public InputStream readFromFile(File xmlFile) {
        InputStream is = null;
        try {
            is = new FileInputStream(xmlFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Turns off external general and parameter entities so a document cannot pull in outside
     * content. If the parser rejects these features, the factory is returned with its defaults.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // Parser does not support these features
        }
        return dbf;
    }

    /**
     * Parses the stream and closes it in the finally block, so callers must not reuse it. Returns
     * null on a configuration, parse or I/O error.
     */
    static public Document getDomElement(InputStream is) {
        Document doc = null;
        DocumentBuilderFactory dbf = newDocumentBuilderFactory();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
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
     * Parses XML held in memory through a StringReader; returns null on any parse failure.
     */
    static public Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = newDocumentBuilderFactory();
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
     * Null when the file cannot be opened or does not parse.
     */
    static public Document loadXMLDocument(File xmlFile) {
        InputStream is = readFromFile(xmlFile);
        if (is != null) {
            return getDomElement(is);
        }
        return null;
    }

    /**
     * Drops the source tag; returns null when nothing was found or when the asset failed to parse.
     */
    static public Document loadXMLDocument(String xmlFile, Context context) {
        Pair<String, Document> result = loadXMLDocumentWithSource(xmlFile, context);
        if (result == null) {
            return null;
        } else {
            return result.second;
        }
    }

    /**
     * Search order, where the first file that parses wins: the external files dir (API 30 and up
     * only), then the internal files dir. Within each directory the name prefixed with "Test" is
     * tried before the plain name, so "HttpDnsConfig.xml" yields TestHttpDnsConfig.xml then
     * HttpDnsConfig.xml. A file that exists but fails to parse is skipped. The first value of the
     * pair is "test", "files" or "assets".
     */
    static public Pair<String, Document> loadXMLDocumentWithSource(String fileName, Context context) {
        ArrayList<File> dirs = new ArrayList<File>();
        String[] targetNames = new String[]{"Test" + fileName, fileName};

        // Before Android 11 other apps with storage rights can write the external files dir.
        File first = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? context.getExternalFilesDir(null) : null;
        if (first != null) {
            dirs.add(first);
        }

        // getFilesDir is still null-checked so an empty list falls straight through to the asset.
        first = context.getFilesDir();
        if (first != null) {
            dirs.add(first);
        }

        if (dirs.size() > 0) {
            for (File parent : dirs) {
                for (String targetName : targetNames) {
                    File file = new File(parent, targetName);
                    if (file.exists() && file.isFile()) {
                        Log.i(TAG, "Loading " + file.getAbsolutePath());
                        Document doc = loadXMLDocument(file);
                        if (doc != null) {
                            String source = "files";
                            if (targetName.equals(targetNames[0])) {
                                source = "test";
                            }
                            return new Pair<String, Document>(source, doc);
                        }
                    }
                }
            }
        }

        // Falls back to the bundled asset and returns null only when it cannot be opened. If it
        // opens but does not parse, the pair still says "assets" but holds a null document.
        InputStream is = readFromAsset(fileName, context);
        if (is == null) {
            return null;
        }
        Log.i(TAG, "Loading asset " + fileName);
        Document doc = getDomElement(is);
        return new Pair<String, Document>("assets", doc);
    }
}
