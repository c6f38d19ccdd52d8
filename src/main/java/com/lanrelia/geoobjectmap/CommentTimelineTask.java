/*
 * Loads one page of the comment timeline on a background thread and applies it to the
 * TimelineActivity list on the UI thread. run shows the footer spinner, asks the activity for
 * either the first page or the page after the last shown comment, posts CommentsLoadedRunnable to
 * replace or append the rows, and finally posts a footer reset driven by the page's hasMore flag.
 */
package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

class CommentTimelineTask implements Runnable
{
    final TimelineActivity timeline;
    final boolean loadMore;

    CommentTimelineTask(TimelineActivity timeline, boolean loadMore)
    {
        this.timeline = timeline;
        this.loadMore = loadMore;
    }

    @Override
    public void run()
    {
        boolean hasMore = false;
        try {
            timeline.runOnUiThread(timeline.footerProgressRun);
            Comment lastComment = null;
            if (loadMore) {
                CommentListAdapter adapter = timeline.getCurAdapter();
                // For load-more, the last row is the pagination anchor; with no adapter attached
                // this throws and lands in the generic catch, which shows the download-failed
                // toast.
                lastComment = (Comment)adapter.getItem(adapter.getCommentCount() - 1);
            }
            CommentPage page = timeline.downloadComments(lastComment);
            final List<Comment> comments = page.comments;
            hasMore = page.hasMore;
            timeline.runOnUiThread(new CommentsLoadedRunnable(comments));
        } catch (InterruptedException e){
            timeline.uiToast.showToast(StringIds.operationCanceled, Toast.LENGTH_SHORT);
        } catch (MultipartUploader.UploadException e) {
            timeline.uiToast.showToast(StringIds.errorConnection, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            timeline.uiToast.showToast(StringIds.errorCommentDownloadFailed, Toast.LENGTH_SHORT);
        } finally {
            // Runs on success and on every failure; hasMore stays false unless a page arrived, so
            // a failed load leaves the no-comment text in the footer instead of the continue
            // button.
            timeline.runOnUiThread(timeline.new FooterResetRunnable(hasMore));
        }
    }

    class CommentsLoadedRunnable implements Runnable
    {
        final List<Comment> comments;

        CommentsLoadedRunnable(List<Comment> comments)
        {
            this.comments = comments;
        }

        @Override
        public void run()
        {
            if (loadMore) {
                timeline.addCommentsToListView(comments);
            }
            else {
                timeline.setCommentsToListView(comments, false);
            }
        }
    }

}
