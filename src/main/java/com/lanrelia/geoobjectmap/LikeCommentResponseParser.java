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
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (Thread.interrupted()) throw new InterruptedException();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("success".equals(parser.getName())) {
                        response.commentId = parser.getAttributeValue(null, "comment_id");
                        String likes = parser.getAttributeValue(null, "likes_of_comment");
                        if (likes != null) response.numOfLikes = Integer.valueOf(likes);
                        break;
                    } else if ("error".equals(parser.getName())) {
                        response.errorCode = parser.getAttributeValue(null, "error_code");
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        return response;
    }
}
