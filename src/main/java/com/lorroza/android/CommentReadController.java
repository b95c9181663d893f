/*
 * Shows one comment, loaded by the id in the launching intent, and lets the user delete, spam or
 * approve it, reply to it, email its author, or step to a neighbouring comment of the same blog.
 * onCreate wires the buttons, and onStartDataReady loads the comment in a background process whose
 * updateUi fills the views and finds the neighbours. Moving to a neighbour does not reuse this
 * screen: it animates the views out, starts a new instance for the other comment and finishes this
 * one. The fields comment, nextComment and prevComment are shared by the click handlers, the done
 * callback and the loader.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.lorroza.android.data.Comment;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class CommentReadController extends AbstractActiveAccountSquareSpaceActivity {
	/**
	 * Intent extra keys read back by initWithIntent, onCreate and runProcess.
	 */
	public static final String READ_COMMENT_ID = "commentId";
	public static final String FROM_NEXT_PREV = "FROM_NEXT_PREV";
	public static final String WAS_NEXT = "WAS_NEXT";
	public static final String COLLECTION_ID = "collectionId";

	private Comment comment;
	private Comment nextComment;
	private Comment prevComment;
	private boolean fromNextPrev;
	private boolean wasNext;
	private String collectionId;

	/**
	 * Launches a new instance for commentId. fromNextPrev makes the new screen play its entry
	 * animation, and wasNext picks the side the body slides in from.
	 */
	public static void callMe(Activity src, String commentId,
			boolean fromNextPrev, boolean wasNext, String collectionId) {
		Intent intent = new Intent(src, CommentReadController.class);
		intent.putExtra(READ_COMMENT_ID, commentId);
		intent.putExtra(FROM_NEXT_PREV, fromNextPrev);
		intent.putExtra(WAS_NEXT, wasNext);
		intent.putExtra(COLLECTION_ID, collectionId);
		// The flag and overridePendingTransition(0, 0) turn off the system transition, so only the
		// view animations in animateIn and animateOut are seen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		src.startActivity(intent);
		src.overridePendingTransition(0, 0);
	}

	/**
	 * Built with the activity, so it posts to the main thread; passed to the action bar reply
	 * button setup.
	 */
	Handler uiHandler = new Handler();
	private Button commentApprove;
	private TextView commentAuthor;

	/**
	 * Runs after a delete, spam or approve process ends. It opens prevComment first, then
	 * nextComment, and if neither exists it closes the screen.
	 */
	private CommentProcs.Done done = new CommentProcs.Done() {
		@Override
		public void imDone() {
			if (prevComment != null) {
				displayAnotherComment(prevComment);
			} else if (nextComment != null) {
				displayAnotherComment(nextComment);
			} else {
				// got to back out to main screen.
				finish();
			}
		}
	};

	/**
	 * Set on the first move to another comment and never cleared, so repeated taps or a later done
	 * callback cannot start a second replacement screen.
	 */
	private boolean hasNavigatedAway;

	@Override
	protected Integer menuId() {
		return R.menu.read_comment;
	}
	
	@Override
	protected Integer getActiveTab() {
		return SquareSpaceActivityHelper.ICO_BAR_MANAGE;
	}

	private void initWithIntent(Intent intent) {
		fromNextPrev = intent.getBooleanExtra(FROM_NEXT_PREV, false);
		wasNext = intent.getBooleanExtra(WAS_NEXT, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comment_read);
		SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
			R.drawable.action_bar_logo_manage, null, "Comment");		
		
		// Must run before animateIn, which reads wasNext to pick the body animation.
		initWithIntent(getIntent());

		if (fromNextPrev) {
			animateIn();
		}

		collectionId = getIntent().getStringExtra(COLLECTION_ID);

		( findViewById(R.id.commentDelete) ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handlers read the comment field at click time, so they act on whatever the
				// loader has stored by then.
				LongRunningActivityProcess process = new CommentProcs.DeleteCommentProc(Collections.singletonList(comment),
						CommentReadController.this, done, true, true, null);
				startLongRunningProcess(process);
			}
		});

		( findViewById(R.id.commentSpam) ).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LongRunningActivityProcess process = new CommentProcs.SpamCommentProc(Collections.singletonList(comment),
						CommentReadController.this, done, true, true, null);
				startLongRunningProcess(process);
			}
		});

		commentApprove = (Button) findViewById(R.id.commentApprove);
		commentApprove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LongRunningActivityProcess process = new CommentProcs.ApproveCommentProc(Collections.singletonList(comment),
						CommentReadController.this, done, true, true, null);
				startLongRunningProcess(process);
			}
		});

		( findViewById(R.id.commentBack) ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayAnotherComment(prevComment);
			}

		});

		( findViewById(R.id.commentNext) ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayAnotherComment(nextComment);
			}

		});
		commentAuthor = (TextView) findViewById(R.id.commentAuthor);
		commentAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                handleEmail();
            }
		});
	}

	/**
	 * Ignores null targets. The direction passed on is true only when the target is the same
	 * object as nextComment.
	 */
	private void displayAnotherComment(Comment comment) {
		if (comment != null && !hasNavigatedAway) {
			hasNavigatedAway = true;
			animateOut(comment.getCommentId(), comment == nextComment);
		}
	}

    private void handleEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL, new String[] {
                comment.getAuthorEmail()
        });        
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
	
	/**
	 * Returns the comment just before commentId in the blog's list. For [a, b, c] and b, the loop
	 * stops with listCount 1 and returns a; for a it stops at 0 and returns null.
	 */
	public Comment getNextComment(String blogId, String commentId) {
		List<Comment> comments = getDatabaseHelper().getCommentsForBlog(blogId);		
		int listCount = 0;
		for (Comment c: comments) {
			if (c.getCommentId().equals(commentId)) {
				break;
			}			
			listCount++;
		}
		
		if (listCount == 0) {
			return null;
		}
		
		return comments.get(listCount - 1);		
	}

	/**
	 * Returns the comment just after commentId in the blog's list. For [a, b, c] and b, listCount
	 * is 1 and c is returned; for c, listCount 2 is at least size - 1, so null.
	 */
	public Comment getPrevComment(String blogId, String commentId) {
		List<Comment> comments = getDatabaseHelper().getCommentsForBlog(blogId);
		
		int listCount;
		for (listCount = 0; listCount < comments.size(); listCount++) {
			Comment c = comments.get(listCount);
			if (c.getCommentId().equals(commentId)) {
				break;
			}
		}
		// Also yields null for an empty list, where size - 1 is -1, and when the id is absent,
		// because the loop then ends at size.
		if (listCount >= comments.size() -1) {
			return null;
		}
				
		return comments.get(listCount + 1);		
					
	}
	

	/**
	 * Plays the animation on the view and sets it INVISIBLE when the animation ends, so it stays
	 * hidden until this screen is replaced.
	 */
	private void fadeOut(final int viewId, int animId) {
		final Animation a = AnimationUtils.loadAnimation(this, animId);
		findViewById(viewId).startAnimation(a);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(viewId).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Keeps the view INVISIBLE while the animation starts and makes it VISIBLE once it ends.
	 */
	private void fadeIn(final int viewId, int animId) {
		final Animation a = AnimationUtils.loadAnimation(this, animId);
		findViewById(viewId).startAnimation(a);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(viewId).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(viewId).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void animateIn() {
		fadeIn(R.id.commentAuthor, R.anim.fade);
		// A screen reached with next slides its body in from the right; one reached with back
		// slides it in from the left.
		fadeIn(R.id.commentBody, wasNext ? R.anim.comment_fromright
				: R.anim.comment_fromleft);
		fadeIn(R.id.commentDate, R.anim.fade);
		fadeIn(R.id.commentPostTitle, R.anim.fade);
	}

	/**
	 * The wasNext parameter shadows the field: going to the next comment moves the body left and
	 * the next screen enters from the right.
	 */
	private void animateOut(final String commentId, final boolean wasNext) {
		fadeOut(R.id.commentAuthor, R.anim.fade_out);
		fadeOut(R.id.commentBody, wasNext ? R.anim.comment_moveleft
				: R.anim.comment_moveright);
		fadeOut(R.id.commentDate, R.anim.fade_out);
		fadeOut(R.id.commentPostTitle, R.anim.fade_out);
		// After 300 ms the replacement is started with fromNextPrev true, so its onCreate runs
		// animateIn; then this instance finishes.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				CommentReadController.callMe(CommentReadController.this,
						commentId, true, wasNext, collectionId);
				CommentReadController.this.finish();

			}
		}, 300);
	}
	@Override
	protected void notifyEvent(Intent inIntent, String id) {
	}
	
	@Override
	public void handleReply() {
		// Does nothing until the loader has found the comment.
		if (comment != null) {
			NewCommentView.callMe(this, comment.getPostId(), collectionId, comment.getCommentId());
		}
	}
	
	@Override
	protected void onStartDataReady() {
		// runProcess loads and marks the comment off the UI thread; updateUi then fills the views
		// and finds the neighbours.
		LongRunningActivityProcess process = new LongRunningActivityProcess(false, true, null) {
			@Override
			public void runProcess() {
				String commentId = getIntent().getStringExtra(READ_COMMENT_ID);
				// With no id extra, or an id no longer in the database, nothing is loaded, comment
				// stays null and updateUi shows nothing.
				if (commentId == null) {
					return;
				}
				comment = getDatabaseHelper().getComment(commentId);
				AppUtils.logI("Comment " + commentId + ": "
						+ (comment == null ? null : comment.debugString()));
				if (comment == null) {
					return;
				}
				SquareSpaceActivityHelper.setupActionBarReplyButton(CommentReadController.this,
						new Runnable() {

							@Override
							public void run() {
								handleReply();								
							}
					
				}, uiHandler);

				// This runs on the background thread. The view change is posted because views may
				// only be touched on the UI thread.
				if (comment.isApproved()) {
					handler.post(new Runnable(){
						@Override
						public void run() {
							commentApprove.setVisibility(View.GONE);

						}

					});
				}

				// Reached only when the comment was found, after the approve button has been
				// scheduled to hide.
				AccountManager.getInstance().markCommentAsRead(comment, CommentReadController.this);
			}

			@Override
			public void updateUi() {
				AppUtils.logI("Comment: " + String.valueOf(comment));
				if (comment == null) {
					return;
				}
				ActivityUtils.fillFieldText(CommentReadController.this, R.id.commentPostTitle, comment.getPostTitle());
				ActivityUtils.fillFieldText(CommentReadController.this, R.id.commentAuthor,
						comment.getAuthor());
				ActivityUtils.fillFieldText(CommentReadController.this, R.id.commentBody,
						comment.getContent());

				TextView commentDate = (TextView) findViewById(R.id.commentDate);
				// Uses the default locale: full weekday name, full month name, day of month, then
				// a two-digit 12-hour time with an AM/PM marker.
				DateFormat df = new SimpleDateFormat("EEEE, MMMMM d - hh:mm aaa");
				commentDate.setText(df.format(comment.getDateCreated()));
                        
                // Next and back use INVISIBLE rather than GONE, so a missing neighbour leaves the
                // button's space in the layout.
                nextComment = getNextComment(comment.getBlogId(), comment.getCommentId());
                if (nextComment == null) {
					CommentReadController.this.findViewById(R.id.commentNext).setVisibility(View.INVISIBLE);
				} else {
					CommentReadController.this.findViewById(R.id.commentNext).setVisibility(View.VISIBLE);
				}
				
				prevComment = getPrevComment(comment.getBlogId(), comment.getCommentId());
				if (prevComment == null) {
					CommentReadController.this.findViewById(R.id.commentBack).setVisibility(View.INVISIBLE);
				} else {
					CommentReadController.this.findViewById(R.id.commentBack).setVisibility(View.VISIBLE);
				}
			}
		};

		startLongRunningProcess(process);
	}
}
