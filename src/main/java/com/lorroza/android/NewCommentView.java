/*
 * Lets the user write a comment on a post, or a reply when callMe is given a comment id, and sends
 * it to the site. Sending runs as a long-running process that posts the comment, refreshes the
 * comments and then closes the screen.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Comment;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

/**
 * Writes a new comment on a post, or a reply to a comment, and sends it to the site.
 */
public class NewCommentView extends AbstractActiveAccountSquareSpaceActivity {

	private static final String POST_ID = "postId";

	private String postId;
	private String replyToCommentId;

	public static void callMe(Activity source, String postId, String collectionId, String replyToCommentId) {
		Intent intent = new Intent(source, NewCommentView.class);
		intent.putExtra(POST_ID, postId);
		intent.putExtra(CommentReadController.COLLECTION_ID, collectionId);
		intent.putExtra(CommentReadController.READ_COMMENT_ID, replyToCommentId);
		// Together with overridePendingTransition(0, 0), this makes the screen open without a
		// transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		source.startActivity(intent);
		source.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_comment);
		postId = getIntent().getStringExtra(POST_ID);
		// Null means the comment is posted on the post itself rather than as a reply.
		replyToCommentId = getIntent().getStringExtra(CommentReadController.READ_COMMENT_ID);
		SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
				R.drawable.action_bar_logo_manage, null, getString(R.string.comment));

		findViewById(R.id.cancelComment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.saveComment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(((EditText) findViewById(R.id.commentBody)).getText().toString());
			}
		});
	}

	private void save(final String text) {
		// Checked before anything starts, so with no connection only a toast is shown and the
		// typed text stays in the field.
		if (!hasNetworkAccess()) {
			Toast.makeText(this, R.string.no_data_connection, Toast.LENGTH_LONG).show();
			return;
		}
		startLongRunningProcess(new LongRunningActivityProcess(true, true, "Sending comment...") {
			@Override
			public void runProcess() {
				// A null parent sends a top-level comment. For a reply, the parent comment is read
				// from the local database by its id.
				Comment parent = replyToCommentId == null ? null : getDatabaseHelper().getComment(replyToCommentId);
				try {
					AccountManager.getInstance().addCommentRemotely(parent, text, NewCommentView.this, postId);
					AccountManager.getInstance().refreshComments(NewCommentView.this);
				} catch (TransientException e) {
					AppUtils.logE("Comment not sent", e);
				}
			}

			@Override
			public void updateUi() {
				// Closes the comment screen.
				finish();
			}
		});
	}

	@Override
	protected void notifyEvent(Intent intent, String extra) {
	}

	@Override
	protected Integer getActiveTab() {
		return SquareSpaceActivityHelper.ICO_BAR_MANAGE;
	}
}
