package com.lanrelia.geoobjectmap;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the reply to increase_/decrease_likes_of_comment:
 * {@code <success comment_id="…" likes_of_comment="N"/>} or {@code <error error_code="…"/>}.
 */
public abstract class LikeCommentResponseParser {
    public static class LikeCommentResponse {
        public String errorCode;
        public String commentId;
        public Integer numOfLikes;
    }

    public static LikeCommentResponse parse(InputStream in) throws XmlPullParserException, InterruptedException {
        LikeCommentResponse response = new LikeCommentResponse();
        String[] reply = readReply(in, "comment_id", "likes_of_comment");
        response.errorCode = reply[0];
        response.commentId = reply[1];
        if (reply[2] != null) response.numOfLikes = Integer.valueOf(reply[2]);
        return response;
    }

    /**
     * Returns the error code, the id and the like count of a like reply; each is null when absent.
     * The object likes reply has the same shape under other attribute names.
     */
    static String[] readReply(InputStream in, String idName, String likesName) throws XmlPullParserException, InterruptedException {
        String[] reply = new String[3];
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (Thread.interrupted()) throw new InterruptedException();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("success".equals(parser.getName())) {
                        reply[1] = parser.getAttributeValue(null, idName);
                        reply[2] = parser.getAttributeValue(null, likesName);
                        break;
                    } else if ("error".equals(parser.getName())) {
                        reply[0] = parser.getAttributeValue(null, "error_code");
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        return reply;
    }
}
