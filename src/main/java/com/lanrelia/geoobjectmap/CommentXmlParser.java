/*
 * Reads one page of comments from a UTF-8 XML stream with a pull parser. Comment elements become
 * Comment objects, picture elements are attached to the latest comment, and the end-of-list flag
 * comes from the info element. An error element stops parsing and raises a server error.
 */
package com.lanrelia.geoobjectmap;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CommentXmlParser {
    
    protected static CommentPage parseComments(InputStream stream)
            throws PostFailures.ServerErrorException, InterruptedException, XmlPullParserException {
        List<Comment> comments = new ArrayList<Comment>();
        boolean reachEnd = false;
        // パース
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, "UTF-8");
        int eventType = parser.getEventType();
        try {
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Checked once per parser event so that an interrupted thread stops partway through
            // the stream; Thread.interrupted also clears the flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("comment".equals(tagName)) {
                    Comment comment = new Comment();
                    comment.id = parser.getAttributeValue(null, "comment_id");
                    comment.text = parser.getAttributeValue(null, "comment");
                    comment.reputation = parser.getAttributeValue(null, "reputation");
                    comment.userName = parser.getAttributeValue(null, "user_name");
                    comment.userIconName = parser.getAttributeValue(null, "user_icon_name");
                    comment.commentDate = parser.getAttributeValue(null, "comment_date");
                    String likes = parser.getAttributeValue(null, "likes_of_comment");
                    // A missing like count becomes -1, while a non-numeric one throws
                    // NumberFormatException to the caller.
                    comment.likeCount = (likes != null)? Integer.parseInt(likes) : -1;
                    comment.coordinateId = parser.getAttributeValue(null, "coordinate_id");
                    comment.belongingGeoObjectName = parser.getAttributeValue(null, "belonging_geo_object_name");
                    comments.add(comment);
                } else if ("picture".equals(tagName)) {
                    // 最後の要素に付加
                    ImageItem image = new ImageItem();
                    image.label = parser.getAttributeValue(null, "picture_id");
                    image.thumbnailUrl = parser.getAttributeValue(null, "picture_file_name");
                    image.caption = parser.getAttributeValue(null, "picture_date");
                    // A picture belongs to the comment before it, so the stream must give at least
                    // one comment before any picture; otherwise get(-1) throws
                    // IndexOutOfBoundsException.
                    Comment comment = comments.get(comments.size() - 1);
                    comment.pictures.add(image);
                } else if ("info".equals(tagName)) {
                    String attr = parser.getAttributeValue(null, "is_reach_first_comment");
                    // parseBoolean yields true only for "true" in any letter case, and an absent
                    // attribute gives false.
                    reachEnd = Boolean.parseBoolean(attr);
                } else if ("error".equals(tagName)) {
                    String errorCode = parser.getAttributeValue(null, "error_code");
                    // Comments already read are discarded; the caller receives only the error
                    // code.
                    throw new PostFailures.ServerErrorException(errorCode);
                }
            }
            eventType = parser.next();
        }
        } catch (IOException e) {
            // Read failures from parser.next are rethrown as XmlPullParserException with the same
            // message, so callers handle one exception type for bad input.
            throw new XmlPullParserException(e.getMessage());
        }
        return new CommentPage(comments, reachEnd);
    }
}
