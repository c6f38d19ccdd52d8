/*
 * Reads the server's reply to a like or unlike of a place, using the reader shared with comment
 * likes under the place attribute names. An error reply fills only errorCode, and a success reply
 * fills the id and the count.
 */
package com.lanrelia.geoobjectmap;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the reply to increase_/decrease_likes_of_geo_object:
 * {@code <success coordinate_id="…" likes_of_geo_object="N"/>} or {@code <error error_code="…"/>}.
 */
public abstract class LikeGeoObjectResponseParser {
    public static class LikeGeoObjectResponse {
        public String errorCode;
        public String coordinateId;
        public Integer numOfLikes;
    }

    public static LikeGeoObjectResponse parse(InputStream in) throws XmlPullParserException, InterruptedException {
        LikeGeoObjectResponse response = new LikeGeoObjectResponse();
        String[] reply = LikeCommentResponseParser.readReply(in, "coordinate_id", "likes_of_geo_object");
        response.errorCode = reply[0];
        response.coordinateId = reply[1];
        // The count stays null when the attribute is missing; a non-numeric value throws
        // NumberFormatException.
        if (reply[2] != null) response.numOfLikes = Integer.valueOf(reply[2]);
        return response;
    }
}
