/*
 * Runs bulk comment actions (approve, delete as spam, delete, mark as read) as long-running
 * processes. AbstractCommentProc holds the shared flow. runProcess collects the comment ids and
 * passes them to the subclass's doProc, turning a TransientException into an error report plus an
 * error flag. updateUi then shows the subclass's error or success message and calls the optional
 * Done callback. Each subclass only chooses the AccountManager call and its two messages.
 */
package com.lorroza.android;

import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Comment;
import com.lorroza.android.protoapp.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class CommentProcs {
    /**
     * Called after the result message has been shown, whether the action failed or succeeded.
     */
    public static abstract class Done {
        public abstract void imDone();
    }

    public static abstract class AbstractCommentProc extends LongRunningActivityProcess {
        /**
         * Set only by runProcess on failure and read by updateUi; it is never cleared, so one
         * instance reports a single run.
         */
        boolean error;
        List<Comment> comments;
        SquareSpaceContext c;
        Done d;

        /**
         * Private, so only the subclasses nested in CommentProcs can call it, since Java's private
         * access covers the whole top-level class.
         */
        private AbstractCommentProc(
            List<Comment> comments,
            SquareSpaceContext c,
            Done d,
            boolean showBusyIndicator, boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
            super(showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
            this.comments = comments;
            this.c = c;
            this.d = d;
        }
        
        @Override
        public void runProcess() {
            try {
                List<String> commentIds = new ArrayList<String>();
                // The ids keep the comments' order; an empty list gives an empty id list, which is
                // still passed to doProc.
                for (Comment comment : comments) {
                    commentIds.add(comment.getCommentId());
                }
                doProc(commentIds);
            } catch (TransientException e) {
                SquareSpaceActivityHelper.addErrorReport(e, c.getContext());
                error = true;
            }
        }

        @Override
        public void updateUi() {
            if (error) {
                // activity is inherited from LongRunningActivityProcess.
                activity.showError(errorMessage());
            } else {
                // Show alert
                activity.showInfo(successMessage());
            }
            if (d != null) {
                d.imDone();
            }
        }

        protected abstract void doProc(List<String> commentIds) throws TransientException;
        protected abstract String errorMessage();
        protected abstract String successMessage();
    }

    public static class ApproveCommentProc extends AbstractCommentProc {
        public ApproveCommentProc(
            List<Comment> comments,
            SquareSpaceContext c,
            Done d,
            boolean showBusyIndicator, boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
            super(comments, c, d, showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
        }

        @Override
        protected void doProc(List<String> commentIds) throws TransientException {
            // The false flag is passed to approveCommentsRemotely unchanged.
            AccountManager.getInstance().approveCommentsRemotely(commentIds, false, c);            
        }

        @Override
        protected String errorMessage() {
            return "Error approving comments.  Try again later.";
        }

        @Override
        protected String successMessage() {
            return "Comments approved.";
        }
    }

    public static class SpamCommentProc extends AbstractCommentProc {
        public SpamCommentProc(
            List<Comment> comments,
            SquareSpaceContext c,
            Done d,
            boolean showBusyIndicator, boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
            super(comments, c, d, showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
        }

        @Override
        protected void doProc(List<String> commentIds) throws TransientException {
            // Makes the same call as DeleteCommentProc; the only difference is the true flag.
            AccountManager.getInstance().deleteCommentsRemotely(commentIds, true, c);            
        }

        @Override
        protected String errorMessage() {
            return "Error deleting comments as spam.  Try again later.";
        }

        @Override
        protected String successMessage() {
            return "Comments deleted as spam.";
        }
    }

    public static class DeleteCommentProc extends AbstractCommentProc {
        public DeleteCommentProc(
            List<Comment> comments,
            SquareSpaceContext c,
            Done d,
            boolean showBusyIndicator, boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
            super(comments, c, d, showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
        }

        @Override
        protected void doProc(List<String> commentIds) throws TransientException {
            AccountManager.getInstance().deleteCommentsRemotely(commentIds, false, c);            
        }

        @Override
        protected String errorMessage() {
            return "Error deleting comments.  Try again later.";
        }

        @Override
        protected String successMessage() {
            return "Comments deleted.";
        }
    }

    public static class MarkCommentsAsRead extends AbstractCommentProc {
        public MarkCommentsAsRead(
            List<Comment> comments,
            SquareSpaceContext c,
            Done d,
            boolean showBusyIndicator, boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
            super(comments, c, d, showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
        }

        @Override
        protected void doProc(List<String> commentIds) throws TransientException {
            // Unlike the other actions, this passes the full Comment list rather than the id list
            // built in runProcess.
            AccountManager.getInstance().markCommentsAsRead(comments, c);            
        }

        @Override
        protected String errorMessage() {
            return "Error marking comments as read.  Try again later.";
        }

        @Override
        protected String successMessage() {
            return "Comments marked as read.";
        }
    }
}
