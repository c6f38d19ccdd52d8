package com.lanrelia.geoobjectmap;

import java.util.List;

/**
 * One page of comments from the server. The reply tells whether the first (oldest) comment has been
 * reached, so more pages exist only when it has not.
 */
public class CommentPage {
    public List<Comment> comments;
    public boolean hasMore;

    public CommentPage(List<Comment> comments, boolean isReachFirstComment) {
        this.comments = comments;
        this.hasMore = !isReachFirstComment;
    }
}
