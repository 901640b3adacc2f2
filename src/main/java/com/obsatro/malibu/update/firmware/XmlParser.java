package com.obsatro.malibu.update.firmware;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XML document with a pull parser: from the start tag down, each child element is handed
 * to {@link #populateModel}, which reads it, descends into it or skips it.
 */
public abstract class XmlParser {

    /**
     * Parses the whole document; the stream is left open for the caller to close.
     */
    public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, null);
        parser.nextTag();
        startReading(parser, getStartTag());
    }

    protected abstract String getStartTag();

    /**
     * Called on the START_TAG of each child element; must consume the element up to its END_TAG.
     */
    protected abstract void populateModel(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * Reads the element {@code tag} at the parser's position, handing each child element to
     * {@link #populateModel}.
     */
    protected void startReading(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                populateModel(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
    }

    /**
     * The text of the element {@code tag} at the parser's position, which has no child elements.
     */
    protected String readTagValue(String tag, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String value = "";
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return value;
    }

    /**
     * Skips the element at the parser's position with all it holds.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }
}
