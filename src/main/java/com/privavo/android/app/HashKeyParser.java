/*
 * Fetches a feed through BaseFeedParser and, only when isOk reports true, runs a SAX handler over
 * it at once in the constructor, so getHashKey has its answer as soon as the object exists. The
 * handler buffers characters only between a hash start tag and the matching end tag, then stores
 * that text trimmed.
 */
package com.privavo.android.app;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the user's hash key from the text of the response's hash element. No hash element gives
 * a null key.
 */
public class HashKeyParser extends BaseFeedParser {

    private String hashKey = null;

    public HashKeyParser(String feedUrl) {
        super(feedUrl);
        if (isOk()) {
            parse(new HashKeyHandler());
        }
    }

    public String getHashKey() {
        return hashKey;
    }

    private class HashKeyHandler extends DefaultHandler {

        /**
         * Null outside a hash element; characters and endElement both use that to ignore text
         * elsewhere in the document.
         */
        private StringBuilder text = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (qName.equalsIgnoreCase("hash")) {
                text = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (text != null && qName.equalsIgnoreCase("hash")) {
                // With several hash elements, the last one read is the key kept.
                hashKey = text.toString().trim();
                text = null;
            }
        }
    }
}
