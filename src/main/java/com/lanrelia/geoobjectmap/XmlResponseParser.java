/*
 * Reads an XML server reply with Android's pull parser and reports which error code, if any, the
 * reply carries.
 */
package com.lanrelia.geoobjectmap;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResponseParser {
    /**
     * Returns null as soon as a success tag appears, or the error_code of the first error tag that
     * has one. It returns "unknown" if the document ends first, which includes the case where
     * error tags lack the attribute.
     */
    public static String parseErrorCode(final InputStream in) throws InterruptedException, XmlPullParserException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(in,"UTF-8");
        String errorCode = null;
        int eventType = xmlParser.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT) {
            // Thread.interrupted() clears the flag as it checks it once per parser event.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            try {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();
                    if ("success".equals(tagName)) {
                        errorCode = null;
                        break;
                    }
                    else if ("error".equals(tagName)) {
                        errorCode = xmlParser.getAttributeValue(null, "error_code");
                        if (errorCode != null) {
                            break;
                        }
                    }
                }
                eventType = xmlParser.next();
            }
            catch (IOException e) {
                throw new XmlPullParserException(e.getMessage());
            }
        }
        // Both break paths leave eventType on a START_TAG, so only reaching the end of the
        // document gets here.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            errorCode = "unknown";
        }
        return errorCode;
    }
}
