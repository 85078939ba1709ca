/*
 * Parses config XML from a stream into a g. The first offlineCache element's length, timeSegment
 * and timeout texts go into an f, and each company element's domain attribute is appended to the
 * domain list. Any parse or cast failure is logged and yields null.
 */
package com.galvizo.sdk.b;

import com.galvizo.sdk.a.f;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the SDK config:
 * &lt;config&gt;&lt;offlineCache&gt;&lt;length/&gt;&lt;timeSegment/&gt;&lt;timeout/&gt;&lt;/offlineCache&gt;
 * &lt;companies&gt;&lt;company domain="..."/&gt;&lt;/companies&gt;&lt;/config&gt;
 */
public final class m {
	/** The config, or null when the XML does not parse. */
	public static com.galvizo.sdk.a.g a(InputStream in) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			com.galvizo.sdk.a.g config = new com.galvizo.sdk.a.g();
			NodeList cache = doc.getElementsByTagName("offlineCache");
			// Without an offlineCache element, config.a stays null, so readers must check it.
			if (cache.getLength() > 0) {
				Element e = (Element) cache.item(0);
				config.a = new f();
				config.a.a = text(e, "length");
				config.a.b = text(e, "timeSegment");
				config.a.c = text(e, "timeout");
			}
			NodeList companies = doc.getElementsByTagName("company");
			for (int i = 0; i < companies.getLength(); i++) {
				// A company element without a domain attribute adds an empty string, not null.
				config.b.add(((Element) companies.item(i)).getAttribute("domain"));
			}
			return config;
		} catch (Exception e) {
			h.a("config does not parse: " + e);
			return null;
		}
	}

	private static String text(Element parent, String tag) {
		NodeList nl = parent.getElementsByTagName(tag);
		// Searches all descendants, not only direct children. A missing tag gives null; otherwise
		// the result is the first match's trimmed text.
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}
}
