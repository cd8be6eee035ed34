/*
 * Opens an HTTP connection to a feed URL when constructed, and later hands the response body to a
 * SAX handler passed in by a subclass. The isOk flag links the two steps. The constructor sets it
 * from the response code, parse runs only while it is true, and any failure clears it, so callers
 * should check isOk after each step.
 */
package com.privavo.android.app;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class BaseFeedParser {

    private boolean isOk = false;

    private InputStream inputStream = null;

    private int responseCode;

    protected BaseFeedParser(String feedUrl) {
        // Any exception while connecting or reading the response is logged and leaves isOk false.
        // If it happens before getInputStream returns, inputStream stays null.
        try {
            URL url = new URL(feedUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                isOk = true;
            }
            inputStream = connection.getInputStream();
        }
        catch (Exception ex) {
            Logger.Error("FAL_HASH_KEY_PARSER", ex);
            isOk = false;
        }
    }

    public boolean isOk() {
        return isOk;
    }

    /**
     * The handler gets SAX callbacks as the stream is read. An exception from the parser or the
     * handler sets isOk to false, and close is reached only if parsing completes.
     */
    protected void parse(DefaultHandler handler) {
        try {
            if (isOk) {
                // parse stream
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities from the remote document
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                parser.parse(inputStream, handler);
                inputStream.close();
            }
        }
        catch (Exception ex) {
            isOk = false;
        }
    }
}
