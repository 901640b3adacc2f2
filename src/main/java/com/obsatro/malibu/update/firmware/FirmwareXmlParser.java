/*
 * Reads firmware version XML through the XmlParser base class, given FirmwareVersion as the start
 * tag. populateModel handles each element the parser is on: it descends into latestVersion,
 * records Major, Minor, Revision, BuildNumber and URL, and skips the rest. getParsedVersion builds
 * a FirmwareVersion only once all five are present.
 */
package com.obsatro.malibu.update.firmware;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirmwareXmlParser extends XmlParser {

    private static final String TAG_LATEST_VERSION = "latestVersion";
    private static final String TAG_URL = "URL";

    private static final String TAG_MAJOR = "Major";
    private static final String TAG_MINOR = "Minor";
    private static final String TAG_BUILD = "BuildNumber";
    private static final String TAG_REVISION = "Revision";
    private static final String TAG_FIRMWARE_VERSION = "FirmwareVersion";

    private FirmwareVersion version;
    /**
     * Integer.MIN_VALUE and null mark tags not yet read, so a tag holding -2147483648 is treated
     * as missing.
     */
    private int mMajor = Integer.MIN_VALUE;
    private int mMinor = Integer.MIN_VALUE;
    private int mRevision = Integer.MIN_VALUE;
    private int mBuildNumber = Integer.MIN_VALUE;
    private String mUrl = null;

    @Override
    protected String getStartTag() {
        return TAG_FIRMWARE_VERSION;
    }

    @Override
    protected void populateModel(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        String name = parser.getName();
        if (name.equals(TAG_LATEST_VERSION)) {
            startReading(parser, TAG_LATEST_VERSION);
        } else if (name.equals(TAG_URL)) {
            // Newlines and tabs inside the URL text are removed, but spaces are kept.
            mUrl = readTagValue(TAG_URL, parser).replaceAll("\n", "").replaceAll("\t", "");
        } else if (name.equals(TAG_MAJOR)) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text such as
            // 1.2.
            mMajor = Integer.parseInt(readTagValue(TAG_MAJOR, parser));
        } else if (name.equals(TAG_MINOR)) {
            mMinor = Integer.parseInt(readTagValue(TAG_MINOR, parser));
        } else if (name.equals(TAG_BUILD)) {
            mBuildNumber = Integer.parseInt(readTagValue(TAG_BUILD, parser));
        } else if (name.equals(TAG_REVISION)) {
            mRevision = Integer.parseInt(readTagValue(TAG_REVISION, parser));
        } else {
            skip(parser);
        }
    }

    public FirmwareVersion getParsedVersion() throws InvalidVersionXmlException {
        if (mMajor == Integer.MIN_VALUE ||
                mMinor == Integer.MIN_VALUE ||
                mRevision == Integer.MIN_VALUE ||
                mBuildNumber == Integer.MIN_VALUE ||
                mUrl == null) {
            throw new InvalidVersionXmlException("Missing Xml Tags Detected.");
        }

        // The first built version is cached and returned on later calls, even if the fields change
        // afterwards.
        if (version == null) {
            version = new FirmwareVersion(mMajor, mMinor, mRevision, mBuildNumber, mUrl);
        }
        return version;
    }
}
