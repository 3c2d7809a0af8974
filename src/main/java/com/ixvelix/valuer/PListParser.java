package com.ixvelix.valuer;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the makes plist: a <dict> of <key>id</key><string>make</string> pairs, in document order.
 */
public class PListParser {

	public static class Entry {
		/** the row id of bfx_makes */
		public int key;
		/** the make */
		public String string;
	}

	public List<Entry> parse(InputStream is) throws IOException, XmlPullParserException {
		List<Entry> entries = new ArrayList<Entry>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);

		Entry entry = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;

			if (parser.getName().equals("key")) {
				entry = new Entry();
				// a key that is not a row id makes the plist malformed, as the callers expect
				try {
					entry.key = Integer.parseInt(parser.nextText().trim());
				} catch (NumberFormatException e) {
					throw new XmlPullParserException("key is not a row id: " + e.getMessage());
				}
			} else if (parser.getName().equals("string") && entry != null) {
				entry.string = parser.nextText().trim();
				entries.add(entry);
				entry = null;
			}
		}

		return entries;
	}
}
