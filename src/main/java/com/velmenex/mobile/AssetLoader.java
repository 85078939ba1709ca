/*
 * Opens assets and files as streams and parses XML into DOM documents, returning null instead of
 * throwing on failure. loadXMLDocumentWithSource searches app storage for a test-prefixed or plain
 * copy of a file before falling back to the bundled asset. It also reports where the document was
 * found.
 */
package com.velmenex.mobile;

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

	public static InputStream readFromAsset(
			String filePath, Context context) {
		InputStream data = null;
		try {
			data = context.getResources().getAssets()
					.open(filePath, AssetManager.ACCESS_UNKNOWN);
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Returns null when the file cannot be opened, for example when it is missing or is a
	 * directory.
	 */
	public static InputStream readFromFile(File file) {
		InputStream data = null;
		try {
			data = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Disables external entity resolution where the parser supports it, parses the stream, and
	 * returns null on any error; the stream is closed in every case, so it must be non-null and is
	 * unusable afterwards.
	 */
	public static Document getDomElement(InputStream is) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features; keep its defaults
		}
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			Log.e(TAG, e.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		// return DOM
		return doc;
	}

	/**
	 * Same parsing rules as the stream variant, reading from an in-memory string so there is
	 * nothing to close.
	 */
	public static Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features; keep its defaults
		}
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			Log.e(TAG, e.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// return DOM
		return doc;
	}
	
	public static Document loadXMLDocument(File file) {
		InputStream is = readFromFile(file);

		// A missing or unreadable file yields null before the parser is reached.
		return (is == null) ? null
				: getDomElement(is);
	}

	/**
	 * Discards the source tag; null when no copy was found anywhere.
	 */
	public static Document loadXMLDocument(String filePath, Context context) {
		Pair<String,Document> docInfo = loadXMLDocumentWithSource(filePath,context);
		return (docInfo == null) ? null
				: docInfo.second;
	}

	public static Pair<String, Document> loadXMLDocumentWithSource(String filePath, Context context) {
		ArrayList<File> dirs = new ArrayList<File>();
		// For "products.xml" each directory is tried for "Testproducts.xml" first and then
		// "products.xml"; a match is tagged "test" or "files".
		String names[] = { "Test" + filePath, filePath };
		File fileDir;
		Document doc;

		// Search order is external files, then internal files, then assets. The first file that
		// parses wins.
		// Before Android 11 other apps with storage rights can write the external files dir.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& (fileDir = context.getExternalFilesDir(null)) != null) {
			dirs.add(fileDir);
		}
		if ((fileDir = context.getFilesDir()) != null) {
			dirs.add(fileDir);
		}
		if (dirs.size() > 0) {
			for (File dir : dirs) {
				for (String name : names) {
					File file = new File(dir, name);
					// A file that exists but fails to parse is skipped and the search continues.
					if (file.exists() && file.isFile()) {
						Log.i(TAG, "Loading " + file.getAbsolutePath());
						doc = loadXMLDocument(file);
						if (doc != null) {
							return new Pair<String, Document>(
									name.equals(names[0]) ? "test" : "files", doc);
						}
					}
				}
			}
		}

		InputStream is = readFromAsset(filePath, context);

		if (is == null) {
			return null;
		} else {
			Log.i(TAG, "Loading asset " + filePath);
			// The pair is returned even if the asset fails to parse, so its document may be null.
			return new Pair<String, Document>("assets", getDomElement(is));
		}
	}
}
