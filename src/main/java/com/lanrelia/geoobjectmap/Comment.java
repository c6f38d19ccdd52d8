package com.lanrelia.geoobjectmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One comment on a place, as CommentXmlParser reads it and WriteCommentFragment fills it for posting.
 * reputation is "1".."5"; commentDate is epoch seconds as text; likeCount is -1 when unknown.
 * blockState: 0 = not checked yet, 1 = blocked on this device, -1 = not blocked.
 */
public class Comment implements Serializable {
    public String id;
    public String text;
    public String reputation;
    public String userName;
    public String userIconName;
    public String commentDate;
    public int likeCount = -1;
    public String coordinateId;
    public String belongingGeoObjectName;
    public List<ImageItem> pictures = new ArrayList<ImageItem>();
    public int blockState = 0;
}
