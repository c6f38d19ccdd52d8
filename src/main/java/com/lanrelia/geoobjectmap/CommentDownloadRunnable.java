package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

/**
 * Fetches one page of a place's comments on the detail screen's HTTP executor. With
 * useCachedOffset it appends after the comments already shown; otherwise it replaces the list
 * (updateItem then scrolls to the first comment). The footer then shows the "more" button, the
 * "no comment" text, or nothing. After a failure the button stays, so the user can retry.
 */
class CommentDownloadRunnable implements Runnable {
    final GeoInfoActivity activity;
    final boolean useCachedOffset;
    final String coordinateId;
    final boolean updateItem;

    CommentDownloadRunnable(GeoInfoActivity activity, boolean useCachedOffset, String coordinateId, boolean updateItem) {
        this.activity = activity;
        this.useCachedOffset = useCachedOffset;
        this.coordinateId = coordinateId;
        this.updateItem = updateItem;
    }

    @Override
    public void run() {
        boolean hasMore = true;
        try {
            activity.runOnUiThread(activity.footerProgressRun);
            int offset = useCachedOffset ? activity.getCurNumOfComments() : 0;
            CommentPage page = activity.downloadComments(coordinateId, offset);
            final List<Comment> comments = page.comments;
            hasMore = page.hasMore;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (useCachedOffset) activity.addCommentsToListView(comments);
                    else activity.setCommentsToListView(comments, updateItem);
                }
            });
        } catch (InterruptedException e) {
            activity.uiToast.showToast(AppResourceIds.textPostInterruptedId, Toast.LENGTH_SHORT);
        } catch (MultipartUploader.UploadException e) {
            activity.uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            activity.uiToast.showToast(AppResourceIds.textFailedToDownloadPlzRetryId, Toast.LENGTH_SHORT);
        } finally {
            final boolean more = hasMore;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (more) activity.footerBtnRun.run();
                    else if (activity.getCurNumOfComments() == 0) activity.footerNoCommentTextRun.run();
                    else activity.footerInvisibleRun.run();
                }
            });
        }
    }
}
