/*
 * Runs the screen that creates or edits one post in a chosen style (text, image, link, quote, chat
 * or audio). The screen can attach images, take categories, tags and a date from a settings
 * screen, and switch the editing mode. Editor data lives in a serializable State, which
 * onSaveInstanceState puts in the bundle. State holds the current values, snapshots of the
 * originals and per-field changed flags, and the save button is enabled only while some flag is
 * set. onCreate restores or builds State through initState, wires the fields for the style with
 * wireScreen, then fills them with loadBasePost. Saving runs from the publish dialog through
 * actionConfirmed to savePost, which writes the post, its categories, tags and images to the
 * database and, unless it is a local draft, hands it to SendPost for remote sending.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Category;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.EditingMode;
import com.lorroza.android.data.ImageData;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.Post.PostStatus;
import com.lorroza.android.data.Post.Type;
import com.lorroza.android.data.Tag;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.protoapp.CoreDataManager;
import com.lorroza.android.service.RemoteProcessHelper;
import com.lorroza.android.service.SendPost;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.MyStringUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostViewController extends AbstractActiveAccountSquareSpaceActivity {

	/**
	 * Intent extra keys read by initState. A present EDIT_POST_ID means an existing post is
	 * edited. EDIT_POST_STYLE holds a Type name parsed with Type.valueOf. SHARE_IMAGE holds an
	 * image path that is attached on open.
	 */
	public static final String EDIT_POST_ID = "EDIT_POST_ID";
	public static final String EDIT_POST_STYLE = "EDIT_POST_STYLE";
	public static final String EDIT_POST_COLLECTION = "EDIT_POST_COLLECTION";
	public static final String SHARE_IMAGE = "SHARE_IMAGE";
	
	/**
	 * Dialog ids for showDialog. onCreateDialog picks the dialog by comparing ids, so they must
	 * differ. Evaluated, they are 1, 123, 16327, 39837, 8231 and 1560, all distinct.
	 */
	public static final int DIALOG_PUBLISH_POST  = 1;
	public static final int DIALOG_CANCEL_POST   = 123;
	public static final int DIALOG_SELECT_IMAGE_SOURCE = DIALOG_PUBLISH_POST * 16327;
	private static final int DIALOG_CHOOSE_ACCOUNT = DIALOG_PUBLISH_POST * 39837;
	public static final int DIALOG_DELETE_IMAGE = DIALOG_PUBLISH_POST * 8231;
	public static final int EDITING_MODE_DIALOG= DIALOG_PUBLISH_POST * 1560;

    /**
     * Created with the activity, so it posts to the thread the activity was constructed on. The
     * delayed loading animations and the edit-mode button callback run through it.
     */
    private final Handler handler = new Handler();
	
	/**
	 * Path of the file the camera app is asked to write. It is set by getPic, moved and rewritten
	 * in onActivityResult, and carried across recreation in the instance bundle.
	 */
	protected String canocName = null;
	
	/**
	 * All editor data. It is either restored from the instance bundle or built by initState, and
	 * it is read by nearly every method below.
	 */
	private State state;
	
	public View draftIcon;
	public View draftIconLocal;

	public EditText postTitle;
	public EditText postDescription;
	public EditText url;
	public EditText dialogue;
	public EditText quote;
	public EditText source;
	
	private String descriptionFont;

	private String collectionId;
	private ViewGroup imageListView;
	/**
	 * Row index captured when a row's delete button is clicked. The delete dialog reads it only
	 * when OK is pressed, so a reused dialog still removes the latest chosen row.
	 */
	private int imageSelectedForDelete;
	
	private Button postSave;
	private Button postCancel;

    /**
     * Request codes dispatched as case labels in onActivityResult, where a duplicate value would
     * not compile.
     */
    public static final int ACTIVITY_SELECT_IMAGE=999;
    public static final int cameraInt = 22;
	/**
	 * Action names understood by actionConfirmed. kActionNoSave leads to no save at all.
	 */
	public static final String kActionDraft = "draft";
	public static final String kActionPublish = "publish";
	public static final String kActionPublishDraft = "publishDraft";
	public static final String kActionNoSave = "no-save";

	/**
	 * Bundle key under which the whole State is serialized and restored.
	 */
	private static final String ACTIVITY_STATE = "ACTIVITY_STATE";
	
	public static final int POST_MENU_TAB = 0;
	
    /**
     * Null arguments are left out of the intent. A missing post id makes the screen start a new
     * post, and a missing style falls back to text in initState. The no-animation flag and
     * overridePendingTransition(0, 0) together suppress the opening transition.
     */
    public static void callMe(Activity source, Post.Type postStyle, String postId, String collectionId) {
    	
    	final Intent i = new Intent(source, PostViewController.class);
		if (postId != null) {
			i.putExtra(EDIT_POST_ID, postId);
		}
    	if (postStyle != null) {
    		i.putExtra(EDIT_POST_STYLE, postStyle.name());
    	}
    	if (collectionId != null) {
    		i.putExtra(EDIT_POST_COLLECTION, collectionId);
    	}
    	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	source.startActivity(i);
    	source.overridePendingTransition(0, 0);
    }
    
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
    	// A recreation takes State and the pending camera path from the bundle; a first start
    	// builds State from the intent.
    	if (savedInstanceState != null) {
    		state = (State)savedInstanceState.getSerializable(ACTIVITY_STATE);
    		canocName = savedInstanceState.getString("canocName");
    	} else {
    		state = new State();
    		initState(state);
    	}
    	// the post's collection, also where initState took it from the post or a recreation restored it
    	collectionId = state.collectionId;
    	
    	// Fall back to a text post where enhanced post styles are unavailable.
    	if (state.currentPostStyle != Type.text && getActiveBlog()!=null && !isActiveV6() &&!getActiveBlog().isQuickPost()) {
    		state.currentPostStyle = Type.text;
    		Toast.makeText(this, "This journal does not have enhanced post styles. Switching to text post.", Toast.LENGTH_LONG).show();
    	}
    	// The layout must be set before wireScreen and the other lookups below, which all use
    	// findViewById.
    	setContentView(R.layout.post_text);
    	
    	SquareSpaceActivityHelper.setupActionBar(this, 
    			getDatabaseHelper(), 
    			getActiveUser(), 
    			R.drawable.action_bar_logo_compose,
    			null,
    			""+MyStringUtils.capitalize(state.currentPostStyle.name())+" post");

    	// Shows the current editing mode and sets up the action bar button that opens the mode
    	// picker.
    	displayEditingMode();
        
    	wireScreen(state.currentPostStyle);
    	
    	// Must follow wireScreen, because it writes into the fields wireScreen looked up for this
    	// style.
    	loadBasePost();
    	// Shared text is new content, as shared images are: the new post's baseline is empty.
    	if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
    		state.description = null;
    		// Example: shared text "hello" gives length 5, so descriptionChanged is true and the
    		// save button starts enabled.
    		state.descriptionChanged = postDescription.length() > 0;
    	}
    	
    	// Audio posts never have the save button made visible here; every other style gets it.
    	if (state.currentPostStyle != Post.Type.audio) {
    		postSave.setVisibility(View.VISIBLE);
    	}
    	// Setting the field text in loadBasePost fires the watchers. Each watcher compares against
    	// the same state value, so the changed flags stay false and the button starts out
    	// disabled, unless text was shared.
    	updateSaveButtonState();


    	//Gesture detection to open the menu.
		if (Build.VERSION.SDK_INT >= 14) {
			mLibrary = GestureLibraries.fromRawResource(getApplicationContext(), R.raw.up_arrow_with_no_body);
	        if (!mLibrary.load()) {
	            finish();
	        }
	        
	        GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.overlayGesture);
	        gestures.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
				@Override
				public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
					ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
					if (predictions.size() > 0) {
						Prediction prediction = predictions.get(0);
						// Only the best prediction is checked, and it must score above 2.0 to
						// count as a match.
						if(prediction.score >2.0){
							openOptionsMenu();
						}
					}
				}
	        } );
		}
		
		// The settings screen gets copies of the category and tag sets as lists. Its result comes
		// back through onActivityResult under PostSettingsActivity.ACTIVITY_EDIT_ADVANCED.
		final View settings = findViewById(R.id.actionSettings);
		settings.setVisibility(View.VISIBLE);
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PostSettingsActivity.callMe(PostViewController.this, 
						state.createdDate,
						new ArrayList<String>(state.categorySet),
						new ArrayList<String>(state.tagSet),
						getActiveUserId());
			}
		});
		
		// Opens the picker that offers choosing an existing photo or taking a new one.
		View added = findViewById(R.id.actionAdd);
		added.setVisibility(View.VISIBLE);
		added.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SELECT_IMAGE_SOURCE);
				FlurryAgent.logEvent("Post Editing - camera - wants to add a picture");
			}
		});

    }
    
	/**
	 * Restarts the move and fade animations each time it is called, so a mode change is visibly
	 * signalled. The edit-mode button setup receives !isPostEdit(), which is true only for a new
	 * post.
	 */
	private void displayEditingMode() {
    	TextView editingModeText = (TextView)findViewById(R.id.editingMode);
		editingModeText.setText(state.editingMode.toString());

		View editingModeContainer = findViewById(R.id.editingModeContainer);
		View editingModeHalo = findViewById(R.id.editingModeHalo);

        Animation modeAnimation = AnimationUtils.loadAnimation(this, R.anim.editing_mode_move);
        Animation haloAnimation = AnimationUtils.loadAnimation(this, R.anim.editing_mode_fade);

        editingModeContainer.startAnimation(modeAnimation);
        editingModeHalo.startAnimation(haloAnimation);
        
        SquareSpaceActivityHelper.setupActionBarEditModeButton(
        		this,
        		!state.isPostEdit(),
        		editingModeListener,
        		handler);
	}


	/**
	 * Runnable handed to the action bar helper together with the handler. Running it opens the
	 * editing-mode picker.
	 */
	private final Runnable editingModeListener = new Runnable() {
		@Override
		public void run() {
			showDialog(EDITING_MODE_DIALOG);
		}
	};
	
    
    /**
     * Stores State in the bundle, then copies the text of each field that exists for this style
     * into State. Fields not used by the style stay null and are skipped.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putSerializable(ACTIVITY_STATE, state);
    	// the file the camera app is writing, for its result after a recreation
    	outState.putString("canocName", canocName);
    	
        if (postTitle != null) {
        	state.title = postTitle.getText().toString();
        }
        if (url != null) {
        	state.url = url.getText().toString();
        }
        if (quote != null) {
        	state.quote = quote.getText().toString();
        }
        if (source != null) {
        	state.source = source.getText().toString();
        }
        if (dialogue != null) {
        	state.dialog = dialogue.getText().toString();
        }
        if (postDescription != null) {
        	state.description = postDescription.getText().toString();
        }
    }
    
	/**
	 * Builds a fresh State from the intent. An existing post is loaded from the database,
	 * otherwise a new post of the given style is set up. It then settles the editing mode and
	 * attaches any shared or passed-in images.
	 */
	private void initState(State state) {
		final Intent theIntent = getIntent();
		state.postId = theIntent.getStringExtra(EDIT_POST_ID);
		state.collectionId = theIntent.getStringExtra(EDIT_POST_COLLECTION);

		// load post state
		if (state.postId != null) {
			final Post post = loadPostFromDb(state.postId);
			loadStateFromPost(post, state);
			
			// on V6 without a given collection, use the post's own collection
			if (getActiveUser().isV6() && state.collectionId == null) {
				state.collectionId = post.getBlogId();
			}
		} else {
			String postStyleString = theIntent.getStringExtra(EDIT_POST_STYLE);
			Type type = Type.text;
			if (postStyleString!=null) {
				type = Type.valueOf(postStyleString);
			}
			loadStateNewPost(state, type);
		}
		
		if (state.editingMode == null) {
			if (getActiveUser() == null) {
				state.editingMode = EditingMode.Text;
			} else {
				// set default editing mode for new posts
				state.editingMode = (getActiveUser().getActiveEditingMode()==null) ? EditingMode.Text : getActiveUser().getActiveEditingMode();
			}
		}
		
		// handle "share"
		String theAction = theIntent.getAction();
		List<Uri> images = null;
		if (Intent.ACTION_SEND.equals(theAction)) {
			boolean isText = "text/plain".equals(theIntent.getType());
			if (!isText) {
				// A single non-text share is read as one stream URI and wrapped in a one-element
				// list.
				Uri imageUri = (Uri) theIntent.getExtras().get(Intent.EXTRA_STREAM);
				images = Collections.singletonList(imageUri);
			} else {
				state.description = theIntent.getExtras().getString(Intent.EXTRA_TEXT);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(theAction)) {
			images = theIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}	

		// Shared images always open as a text post, one ImageData per URI. With more than one
		// account, the user is asked which account to post to.
		if (images != null) {
			state.currentPostStyle = Type.text;
			for (Uri image : images) {
				addSelectedImage(image.toString());
			}
			
			if (AccountManager.getInstance().countAccounts(this)>1) {
				showDialog(DIALOG_CHOOSE_ACCOUNT);
			}
		}

		// handle an image passed in directly
		String shareImage = theIntent.getStringExtra(SHARE_IMAGE);
		if (StringUtils.isNotEmpty(shareImage)) {
			addSelectedImage(shareImage);
		}
	}

	/**
	 * Copies a stored post into State and snapshots its image list, category set and tag set as
	 * the originals. Later edits are compared against these snapshots to set the changed flags.
	 */
	private void loadStateFromPost(Post post, State state) {
		state.currentPostStyle = post.getType();
		state.postId = post.getPostId();
		state.imageDataList = new ArrayList<ImageData>();
		// Both getImageData lists are combined, the one fetched with true first, so row positions
		// follow that order.
		state.imageDataList.addAll(post.getImageData(this, true));
		state.imageDataList.addAll(post.getImageData(this, false));
		state.originalImageDataList = new ArrayList<ImageData>(state.imageDataList);

		List<Category> categoryList = post.getCategories(this);
		AppUtils.logD("category: " + categoryList.size());
		state.categorySet = new HashSet<String>();
		for (Category category : categoryList) {
			state.categorySet.add(category.getDesc());
		}
		state.originalCategorySet = new HashSet<String>(state.categorySet); 
		List<Tag> tagList = post.getTags(this);
		state.tagSet = new HashSet<String>();
		for (Tag tag : tagList) {
			state.tagSet.add(tag.getDesc());
		}
		state.originalTagSet = new HashSet<String>(state.tagSet);
		state.createdDate = post.getDateCreated();
		
		state.setLocalDraft(post.isLocalDraft());
		state.status = post.getStatus();
		state.url = post.getUrl();

		// editing mode is associated with post
		state.editingMode = post.getMetaContentType();
		
		// title and description
		state.title = post.getTitle();
		state.quote = post.getQuote();
		state.source = post.getSource();
		state.dialog = post.getDialogue();
		
		// A local draft edits its HTML-free description. Other posts get the text chosen by
		// getDescriptionForTextMode for their editing mode.
		state.description = (post.isLocalDraft()) ? post.getDescNoHtml() : getDescriptionForTextMode(post);

	}

	/**
	 * A new post starts with empty lists and sets, so any added image, category or tag counts as a
	 * change. It is marked as a local draft, and its url is "" so the link watcher compares
	 * against an empty baseline.
	 */
	private void loadStateNewPost(State state, Type type) {
		state.currentPostStyle = type;
		state.postId = null;
		state.imageDataList = new ArrayList<ImageData>();
		state.originalImageDataList = new ArrayList<ImageData>();
		state.categorySet = new HashSet<String>();
		state.originalCategorySet = new HashSet<String>();
		state.tagSet = new HashSet<String>();
		state.originalTagSet = new HashSet<String>();
		// Creation time is taken now. The settings screen can change it, and savePost writes this
		// value.
		state.createdDate = Calendar.getInstance().getTime();
		state.setLocalDraft(true);
		state.status = PostStatus.localDraft;
		state.url="";
	}

	private Post loadPostFromDb(String postId) {
		final Post post = getDatabaseHelper().getPost(postId);
		return post;
	}
	
	@Override
	protected Integer getActiveTab() {
		return POST_MENU_TAB;
	}

	/**
	 * Text mode, and any mode not listed, edits the description with line breaks converted. HTML,
	 * Textile and Markdown edit the stored meta content. Textile and Markdown also set
	 * descriptionFont.
	 */
	String getDescriptionForTextMode(Post post) {
		String descNoLineBreaks;
		if (post.getMetaContentType() == EditingMode.Text) {
			descNoLineBreaks = post.getDescNoLineBreaks();
		} else if (post.getMetaContentType() == EditingMode.HTML) {
			descNoLineBreaks = post.getMetaContent();
		} else if (post.getMetaContentType() == EditingMode.Textile) {
			descriptionFont="Courier/size:15";
			descNoLineBreaks = post.getMetaContent();
		} else if (post.getMetaContentType() == EditingMode.Markdown) {
			descriptionFont="Courier/size:15";
			descNoLineBreaks = post.getMetaContent();
		} else {
			descNoLineBreaks = post.getDescNoLineBreaks();
		}
		return descNoLineBreaks;
	}
	
	
	
	private void show(View v) {
		v.setVisibility(View.VISIBLE);
	}
	
	private void hide(View v) {
		v.setVisibility(View.GONE);
	}
	
	private void initImages() {
		refreshImages();
	}
	
	/**
	 * Rebuilds every row from state.imageDataList, so the row positions match list indexes after
	 * an add or a removal. With no images the list view is hidden.
	 */
	private void refreshImages() {
		imageListView.removeAllViews();
		int count = 0;
		if (state.imageDataList.size()>0) {
			for (final ImageData imageData : state.imageDataList) {
				// Each row captures its own index for the delete handler. For example, with three
				// images the rows get 0, 1 and 2.
				final int position = count++;
				imageListView.addView(createImageView(imageData, position));
			}
			imageListView.setVisibility(View.VISIBLE);
		} else {
			imageListView.setVisibility(View.GONE);
		}
		
		imageListView.invalidate();
	}
	
	/**
	 * Builds one image row: a loading animation, a thumbnail fetched off the main thread, a
	 * caption line and a delete button.
	 */
	private View createImageView(final ImageData imageData, final int position) {
		View v = inflateView(R.layout.post_image_row);

		// ImageView
		final ImageView img = (ImageView)v.findViewById(R.id.imageRowImageView);
		img.setBackgroundResource(R.anim.loading);
        final AnimationDrawable animationDrawable = (AnimationDrawable) img.getBackground();
        // The loading animation is started 100 ms later through the handler, rather than during
        // row construction.
        handler.postDelayed(new Runnable() {
            public void run() {
                animationDrawable.start();
            }
        }, 100);
		WebAccount activeUser = ActiveAccountHelper.getActiveUser((SquareSpaceContext)getContext());
		// Requests an 80-pixel thumbnail for the row's ImageView.
		imageData.fetchDrawableThumbOnThread(activeUser, img, 80, getContext());
		
		
		// Title
		final TextView captionLine = (TextView)v.findViewById(R.id.imageRowTitle);
		// Accounts where isV6() is true get an editable caption. Saving one marks the image list
		// as changed and re-evaluates the save button.
		if (activeUser.isV6()) {
			final String caption = imageData.getCaption();
			if (caption==null || "".equals(caption)) {
				captionLine.setText("Click to add caption.");
			} else {
				captionLine.setText(caption);
			}
			captionLine.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final EditText editText = new EditText(getContext());
					
					new AlertDialog.Builder(getContext())
							.setTitle("Add Caption")
							.setView(editText)
							.setPositiveButton("Save", 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											imageData.setCaption(editText.getText().toString());
											captionLine.setText(editText.getText().toString());
											state.imageDataListChanged = true;
											updateSaveButtonState();
										}
									})
							.setNegativeButton("Cancel", null)
							.show();
				}
			});
		} else {
			// Other accounts show the file name after the last slash. For example, "a/b/c.jpg"
			// shows "c.jpg"; a path with no slash is shown whole.
			String fileName = imageData.getFilePath();
			int lastSlash = fileName.lastIndexOf("/");
			if (lastSlash>-1) {
				fileName = fileName.substring(lastSlash+1);
			}
			captionLine.setText(fileName);
		}

		
		// Delete Button
		View deleteButton = v.findViewById(R.id.imageRowDeleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View b) {
				// Only records the index. The removal happens in the delete dialog's OK handler.
				imageSelectedForDelete = position;
				showDialog(DIALOG_DELETE_IMAGE);
			}
		});
		
		
		return v;
	}
	
	
	private View inflateView(int viewId) {
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(viewId, null);
		return v;
	}
	
	@Override
	public void onBackPressed() {
		cancelPost();
	}
	
	/**
	 * Shared by the back key and the cancel button. An unmodified post closes at once; a modified
	 * one asks for confirmation first.
	 */
	protected void cancelPost() {
		if (!isPostModified()) {
		    finish();
		    FlurryAgent.logEvent("Post Editing - save - use canceled unmodified post");
		} else {
			showDialog(DIALOG_CANCEL_POST);
		}
   	}
	
    /**
     * Looks up the buttons and the fields that the style uses, makes them visible, and attaches
     * change watchers to them. Fields the style does not use stay null, and later code checks for
     * null before touching them.
     */
    private void wireScreen(Type currentPostStyle) {
    	//***	    SAVE/PUBLISH
        postSave = (Button)findViewById(R.id.postSave);
        postSave.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	showDialog(DIALOG_PUBLISH_POST);
            	FlurryAgent.logEvent("Post Editing - save - save button");
            }
        });    	

        //***	    CANCEL
        postCancel = (Button)findViewById(R.id.postCancel);
        postCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	cancelPost();
            }
        });    	
    
        draftIcon = findViewById(R.id.draftIcon);
    	draftIconLocal = findViewById(R.id.draftLocalIcon);
    	
    	// show the fields used by this post type
		if (currentPostStyle == Post.Type.text || currentPostStyle == Post.Type.image) {
            postTitle = (EditText)findViewById(R.id.postTitle);
            postTitle.setVisibility(View.VISIBLE);

            postDescription = (EditText)findViewById(R.id.postDescription);
            postDescription.setVisibility(View.VISIBLE);
    	} 

    	if (currentPostStyle == Post.Type.link) {
            postTitle = (EditText)findViewById(R.id.postTitle);
            postTitle.setVisibility(View.VISIBLE);

            url = (EditText)findViewById(R.id.postUrl);
            url.setVisibility(View.VISIBLE);

            postDescription = (EditText)findViewById(R.id.postDescription);
            postDescription.setVisibility(View.VISIBLE);
        }
    	    	
    	if (currentPostStyle == Post.Type.chat) {
            postTitle = (EditText)findViewById(R.id.postTitle);
	        postTitle.setVisibility(View.VISIBLE);

	        
            dialogue = (EditText)findViewById(R.id.postDialogue);
            dialogue.setVisibility(View.VISIBLE);
        }
    	
        if (currentPostStyle == Post.Type.quote) {
            quote = (EditText)findViewById(R.id.postQuote);
            quote.setVisibility(View.VISIBLE);

            source = (EditText)findViewById(R.id.postSource);
            source.setVisibility(View.VISIBLE);
    	}

        //***	    
        // Listeners
        if (postTitle!=null) {
        	postTitle.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					String stateTitle = (state.title==null) ? "" : state.title; 
			        state.titleChanged = !postTitle.getText().toString().equals(stateTitle);
			        updateSaveButtonState();
				}
			});
        }
        
        if (postDescription!=null) {
	        postDescription.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					String stateDescription = (state.description==null) ? "" : state.description; 
			        state.descriptionChanged = !postDescription.getText().toString().equals(stateDescription);
			        updateSaveButtonState();
				}
			});
        }
        	        
        if (url!=null) {
        	url.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					String stateUrl = (state.url==null) ? "" : state.url; 
			        state.urlChanged = !url.getText().toString().equals(stateUrl);
			        updateSaveButtonState();
				}
			});
        }

        if (quote!=null) {
	        quote.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					String stateQuote = (state.quote==null) ? "" : state.quote; 
			        state.quoteChanged = !quote.getText().toString().equals(stateQuote);
			        updateSaveButtonState();
				}
	        }); 
        }
        
        if (source!=null) {
	        source.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					String stateSource = (state.source==null) ? "" : state.source; 
			        state.sourceChanged = !source.getText().toString().equals(stateSource);
			        updateSaveButtonState();
				}
	        });
        }

	    if (dialogue!=null) {
	        dialogue.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					String stateDialogue = (state.dialog==null) ? "" : state.dialog; 
			        state.dialogChanged = !dialogue.getText().toString().equals(stateDialogue);
			        updateSaveButtonState();
				}
	        });
	    }
	    
        // Container that refreshImages fills with one row per image.
        imageListView = (ViewGroup)findViewById(R.id.imageListView);
    }
    
    /**
     * Safe to call before wireScreen has run, because it does nothing while postSave is null.
     */
    private void updateSaveButtonState() {
    	if (postSave != null) {
    		postSave.setEnabled(isPostModified());
    	}
    }

    /**
     * True for null, empty or whitespace-only text. For example, "  " gives true and " a" gives
     * false.
     */
    public boolean isEmpty(String test) {		
		boolean retVal = false;
		
		if (test==null) {
			retVal=true;
		} else if (test.trim().length()==0) {
			retVal=true;
		}
		
		return retVal;
	}

    /**
     * Detect if any changes have been made from original state.
     * 
     * @return true if modified
     */
    public boolean isPostModified() {
        // True when any of the nine changed flags is set, covering the text fields, tags,
        // categories and images.
        return state.titleChanged || state.descriptionChanged || state.urlChanged || state.quoteChanged 
        		|| state.sourceChanged || state.dialogChanged || state.tagSetChanged || state.categorySetChanged
        		|| state.imageDataListChanged;
    }
      

	/**
	 * Setting the text fires the watchers attached in wireScreen. Because they compare against the
	 * same State values, the changed flags come out false.
	 */
	private void prepBasicEntry (EditText title, EditText body) {
		title.setText(state.title);
		body.setText(state.description);
		
		toogleDraftIcon();
	}
	/**
	 * Fills the visible fields from State for the current style, shows the draft icon where it
	 * applies, then builds the image rows.
	 */
	void loadBasePost() {
		
		if (state.currentPostStyle == Post.Type.text) {
			prepBasicEntry(postTitle,postDescription);
		} else if (state.currentPostStyle == Post.Type.image) {
			prepBasicEntry(postTitle,postDescription);
		}  else if (state.currentPostStyle == Post.Type.link) {
			show(url);
			url.setText(state.url);
			prepBasicEntry(postTitle,postDescription);
		}  else if (state.currentPostStyle == Post.Type.quote) {
			quote.setText(state.quote);
			source.setText(state.source);
			toogleDraftIcon();
		} else if (state.currentPostStyle == Post.Type.chat) {
			postTitle.setText(state.title);
			dialogue.setText(state.dialog);
			toogleDraftIcon();
		} else if (state.currentPostStyle == Post.Type.audio) {
			Toast.makeText(this, "No Audio, Fool!", Toast.LENGTH_LONG).show();
		}
		
		initImages();
	}
	
	/**
	 * A server draft shows draftIcon and a local draft shows draftIconLocal. Other statuses leave
	 * both as the layout set them.
	 */
	private void toogleDraftIcon() {
		if (state.status == PostStatus.draft) {
			show(draftIcon);
		} else if (state.status == PostStatus.localDraft) {
			show(draftIconLocal);
		}
	}
	
	/**
	 * Android creates a managed dialog once per id and reuses it on later showDialog calls. The
	 * checks made here therefore run when a dialog is first created, or again whenever a previous
	 * call returned null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		AlertDialog alertDialog;
		
		if (id == DIALOG_PUBLISH_POST) {
            // Offers three saves that map to kActionPublish, kActionPublishDraft and kActionDraft.
            // An unmodified post gets a toast and falls through to the superclass dialog.
            if ( isPostModified() ) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setMessage("Save Post?")
            	.setCancelable(true)
            	.setPositiveButton("Publish to web",
            			new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			actionConfirmed(kActionPublish);
            			FlurryAgent.logEvent("Post Editing - save - user published the post");
            		}
            	})
            	.setNeutralButton("Publish as draft", 
            			new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								actionConfirmed(PostViewController.kActionPublishDraft);
								FlurryAgent.logEvent("Post Editing - save - user saved a remote draft of the post");
							};
            	})
            	.setNegativeButton("Save local draft",
            			new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			actionConfirmed(kActionDraft);
            			FlurryAgent.logEvent("Post Editing - save - user saved a local draft of the post");
            		}
            	});
            	alertDialog = builder.create();
            	result = alertDialog;
            	alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
				
				// AlertDialog buttons exist only after the dialog has been shown, so the styling
				// follows show().
				Button yes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				yes.setBackgroundResource(R.drawable.button_light_confirm);
				yes.setTextColor(Color.BLACK);
				Button no = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				no.setBackgroundResource(R.drawable.button_light_default);
				no.setTextColor(Color.BLACK);
				Button neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				neutral.setBackgroundResource(R.drawable.button_light_default);
				neutral.setTextColor(Color.BLACK);

				
				return result;
            } else {
            	Toast.makeText(this, "You cannot save an empty post.", Toast.LENGTH_LONG).show();
            }
		} 
		else if (id == DIALOG_CANCEL_POST) {
            alertDialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Cancel?")
			.setMessage("Are you sure you want to cancel this post?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    finish();
			    FlurryAgent.logEvent("Post Editing - save - user canceled the modified post");
			}
			})
			.setNegativeButton("No", null)
			.create();
            result = alertDialog;
            alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			
			// Button styling failures are logged and ignored, so the cancel dialog is still
			// returned.
			try {
				Button yes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				yes.setBackgroundResource(R.drawable.button_light_default);
				yes.setTextColor(Color.BLACK);
				Button no = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				no.setBackgroundResource(R.drawable.button_light_default);
				no.setTextColor(Color.BLACK);
			} catch (Exception e) {
				AppUtils.logE("Can't apply button style", e);
			}
			

			return result;
		} else if (id == DIALOG_DELETE_IMAGE) {
            alertDialog = new AlertDialog.Builder(this)
			.setTitle("Delete Image?")
			.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Removes by index. The changed flag is recomputed against the original list,
					// so deleting a just-added image can clear it again.
					state.imageDataList.remove(imageSelectedForDelete);
					state.imageDataListChanged = !state.imageDataList.equals(state.originalImageDataList);
					refreshImages();
					updateSaveButtonState();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			})
			.create();

			result = alertDialog;
            alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			
			Button yes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			yes.setBackgroundResource(R.drawable.button_light_default);
			yes.setTextColor(Color.BLACK);
			Button no = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			no.setBackgroundResource(R.drawable.button_light_default);
			no.setTextColor(Color.BLACK);
			
			
			return result;        	
		} else if (id == DIALOG_SELECT_IMAGE_SOURCE) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
	            AlertDialog built;
	            
	            // For accounts where isV6() is true, only text and image posts may take images,
	            // and an image post may hold only one. Returning null means no dialog is shown.
	            if (isActiveV6()) {
		            if (state.currentPostStyle != Type.image && state.currentPostStyle != Type.text) {
		            	Toast.makeText(this, "You cannot add image to this type of posts", Toast.LENGTH_SHORT).show();
		            	return null;
		            }
		            List<ImageData> dlist = state.imageDataList;
		            if (dlist!= null && dlist.size()>=1) {
			            if (state.currentPostStyle == Type.image ) {
			            	Toast.makeText(this, "You have already added the maximum amount of images support for this type of post.", Toast.LENGTH_SHORT).show();
			            	return null;
			            }
		            }
	            }
	            
	            
	            built  = alert.setTitle("Add picture")
	                         .setItems(
	                        	 new CharSequence[]{ 
			                         		"Choose existing photo", 
			                         		"Take new photo"
			                         }, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										// Item 0 picks an existing image from the media store;
										// item 1 takes a new photo through getPic.
										if(which == 0){
											Intent i = new Intent(Intent.ACTION_PICK,
													MediaStore.Images.Media.INTERNAL_CONTENT_URI);
												startActivityForResult(i,
													PostViewController.ACTIVITY_SELECT_IMAGE);
												FlurryAgent.logEvent("Post Editing - camera - wants existing picture");
										}
										else {
											getPic();
											FlurryAgent.logEvent("Post Editing - camera - wants new picture");
										}
										}
									})
	                         .create();
	            
	            built.getListView().setSelector(R.drawable.list_item_selector);
	            built.setCanceledOnTouchOutside(true);
				return built;
			} else if (DIALOG_CHOOSE_ACCOUNT==id) {
				// Switching account refreshes the editing-mode display, because the action bar
				// button depends on the active account.
				return SquareSpaceActivityHelper.createAccountsDialog(this, this, id,
						new SquareSpaceActivityHelper.AccountChangeListener() {
					@Override
					public void onAccountChanged(WebAccount account) {
						displayEditingMode();
					} 
				});
			} else if (EDITING_MODE_DIALOG==id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Editing mode");
				// Lists the modes in values() order, so the tapped index is converted back with
				// EditingMode.fromIntType.
				EditingMode[] modesArray = EditingMode.values();
				CharSequence[] modeNames = new CharSequence[modesArray.length];
				for (int i=0; i<modesArray.length; i++) {
					modeNames[i] = modesArray[i].toString();
				}
				WebAccount user = getActiveUser();
				EditingMode editingMode = (user==null) ? null : user.getActiveEditingMode();
				if (editingMode == null) {
					editingMode = EditingMode.Text;
				}
				builder.setItems(modeNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setEditingMode(EditingMode.fromIntType(which));
						FlurryAgent.logEvent("Post editing - switched editing mode to "+EditingMode.fromIntType(which).toString());
					}
				});
				alertDialog = builder.create();
				result =alertDialog;
				alertDialog.getListView().setSelector(R.drawable.list_item_selector);
				alertDialog.setCanceledOnTouchOutside(true);
				return result;
			}
		result = super.onCreateDialog(id);
		return result;
	}
	
	/**
	 * Changes only this post's mode. The display is refreshed; the changed flags are not touched.
	 */
	private void setEditingMode(EditingMode editingMode) {
		state.editingMode = editingMode;
		displayEditingMode();
	}

	/**
	 * Asks the camera app to write to a time-stamped .jpg in the external storage root. The path
	 * is kept in canocName so onActivityResult can find the file.
	 */
	private void getPic() {
		File rootPath = Environment.getExternalStorageDirectory();
		try {
			AppUtils.logI("getPic:" + rootPath.getCanonicalPath());
			canocName = rootPath.getCanonicalPath() + File.separator + System.currentTimeMillis() + ".jpg";
			AppUtils.logI("getPic::" + canocName);
		} catch (IOException e) {
			AppUtils.logI("getPic:ERROR:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		Intent takePictureFromCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(canocName)));

		startActivityForResult(takePictureFromCameraIntent, cameraInt);
	}
		
	/**
	 * Maps the chosen action to the new, local-draft and server-draft flags. kActionPublish clears
	 * both draft flags, kActionPublishDraft sets only the server draft flag, and kActionDraft sets
	 * both. A TransientException is logged and rethrown unchecked.
	 */
	void actionConfirmed(String action) {
		boolean isNew = true;
		boolean isLocalDraft = false;
		boolean isServerDraft = false;
		try {
			// an existing post is being edited, not created
			if(state.isPostEdit()) isNew = false;

			// choose publish, server draft or local draft
			if (action.equals(kActionPublish)) {
				isServerDraft = false;
				isLocalDraft = false;
			} else if (action.equals(kActionPublishDraft)) {
				isServerDraft = true;
				isLocalDraft = false;
			} else if (action.equals(kActionDraft)) {
				isServerDraft = true;
				isLocalDraft = true;
			}
			
			if ( ! action.equals(kActionNoSave)  ) {
				// publishing needs a data connection; local drafts don't
				if (action.equals(kActionPublish) || action.equals(kActionPublishDraft) || action.equals(kActionDraft)) { 
					// A local draft is saved without checking the network. Publishing and remote
					// drafts need hasNetworkAccess(), or a toast is shown instead.
					if (!action.equals(kActionPublish) && !action.equals(kActionPublishDraft) || hasNetworkAccess()) {
						savePost(isNew, isLocalDraft, isServerDraft);
					}
					else {
						Toast.makeText(this, "Failed. No data connection.", Toast.LENGTH_LONG).show();
					}
				}
			} 
		} catch (TransientException e2) {
			AppUtils.logE("Problem Saving", e2);
			throw new RuntimeException(e2);
		}
	}

	/**
	 * Runs the save as a long-running process. Its runProcess builds or reloads the Post, writes
	 * it and its categories, tags and images to the database, and sends it remotely unless it is a
	 * local draft.
	 */
	void savePost(final boolean isNew, final boolean isLocalDraft, final boolean isServerDraft)
			throws TransientException {
		LongRunningActivityProcess process = new LongRunningActivityProcess(true, false, null) {
			SendPost sp;
			private String errorMessage;

			@Override
			public void runProcess() {

				AccountManager am = AccountManager.getInstance();
				Post thisPost;
				// A new post gets its target blog or collection, its style and a creation date. An
				// edited post is reloaded from the database by its id.
				if (isNew) {
					thisPost = new Post();
					final WebAccount user = getActiveUser();
					final boolean isV6 =  (user==null) ? false : user.isV6();
					// For accounts where isV6() is true, the post goes to the collection id from
					// the intent; a share names none, so it goes to the account's default
					// collection, else the one the app shows. Other accounts use the active blog id.
					if (isV6 && collectionId == null) {
						collectionId = am.shownCollectionId(PostViewController.this);
					}
					thisPost.setBlogId(isV6 ? collectionId : getActiveBlogId());
					thisPost.setType(state.currentPostStyle);
					thisPost.setDateCreated(Calendar.getInstance().getTime());
				} else {
					thisPost = loadPostFromDb(state.postId);
				}
				
				// change state to "draft"
				if (isServerDraft) {
					thisPost.setStatus(PostStatus.draft);
				} else {
					thisPost.setStatus(PostStatus.publish);
				}
				
				// Every save marks the stored post as a local draft, whether or not it is sent.
				thisPost.setLocalDraft(true);
				
				if (postTitle != null) {
					thisPost.setTitle(postTitle.getText().toString());
					thisPost.setTitleNoHtml(CoreDataManager.stripHTML(thisPost.getTitle()));
				}

				if (url != null) {
					thisPost.setUrl(url.getText().toString());// only for link posts
				}
				if (quote != null) {
					thisPost.setQuote(quote.getText().toString());// only for quote
																	// posts
				}
				if (source != null) {
					thisPost.setSource(source.getText().toString());// only for
																	// quote posts
				}
				if (dialogue != null) {
					thisPost.setDialogue(dialogue.getText().toString());// only for
																		// chat posts
				}

				// The description is stored three ways: as typed, with HTML stripped, and with
				// line breaks converted.
				if (postDescription != null) {
					thisPost.setDescription(postDescription.getText().toString());
					
					// strip html
					thisPost.setDescNoHtml(CoreDataManager.stripHTML(postDescription.getText().toString()));

					// convert line breaks
					thisPost.setDescNoLineBreaks(CoreDataManager.convertLineBreaks(postDescription.getText().toString()));
				}

				DatabaseHelper dh = getDatabaseHelper();
					
				// Eager negative number for id
				if (thisPost.getPostId() == null) {
					long millis = System.currentTimeMillis();
					long time = millis / 1000;
					thisPost.setPostId(String.valueOf((int) -time));
				}
				// Replaces the date set for a new post above, so the date from State, which the
				// settings screen can change, is the one kept.
				thisPost.setDateCreated(state.createdDate);
				thisPost.setMetaContentType(state.editingMode);
				dh.addPost(thisPost);

				// Wipe out saved categories.
				am.deletePostCategories(thisPost, PostViewController.this);
				// Re-save new categories
				Set<String> cats = getSelectedCategories();
				for (String cat : cats) {
					Category category = new Category();
					category.setDesc(cat);
					AppUtils.logI("Cat: " + cat);
					thisPost.addCategoriesObject(category, PostViewController.this);
				}

				// Delete and re-save tags
				am.deletePostTags(thisPost, PostViewController.this);
				// Tags are trimmed before saving and blank ones are dropped.
				Set<String> tags = getTrimmedTags();
				for (String tagString : tags) {
					Tag tag = new Tag();
					tag.setDesc(tagString);
					AppUtils.logI("Tag: " + tagString);
					thisPost.addTagsObject(tag, PostViewController.this);
				}
				
				// Delete and re-save image path objects
				am.deleteImageData(thisPost, PostViewController.this);
				List<ImageData> idl = state.imageDataList; 
				for (ImageData data : idl) {
					try {
						thisPost.addImageDataObject(data, PostViewController.this);
					} catch (SQLException e) {
						SquareSpaceActivityHelper.addErrorReport(e, PostViewController.this);
						setErrorMessage("Error publishing post");
					}
				}

				// Only a non-local save creates sp and hands it to the remote send.
				if (!isLocalDraft) {
					sp = new SendPost(thisPost,collectionId);
					RemoteProcessHelper.sendProcess(PostViewController.this, sp);
				}


			}

			// A local draft, which has no sp, closes the screen here. A remote send closes it
			// later through notifyEvent when it succeeds.
			@Override
			public void updateUi() {
				// close the activity when nothing was sent remotely
				if (sp == null) {
					new Handler().post(new Runnable() {
						public void run() {
							finish();
						}
					});
				}
			}

			public String getErrorMessage() {
				return errorMessage;
			}

			public void setErrorMessage(String errorMessage) {
				this.errorMessage = errorMessage;
			}
		};

		startLongRunningProcess(process);
	}

	/**
	 * Example: {" news ", "  ", "news"} gives {"news"}, since trimming folds duplicates and a
	 * blank tag becomes null and is skipped.
	 */
	private Set<String> getTrimmedTags() {
		HashSet<String> tags = new HashSet<String>();
		for (String tag : state.tagSet) {
			String s = StringUtils.trimToNull(tag);
			if (s!=null) {
				tags.add(s);
			}
		}
		return tags;
	}

	private Set<String> getSelectedCategories() {
		return state.categorySet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
        case cameraInt:
        	if (resultCode == Activity.RESULT_OK) {
            
        		// Only proceeds when the camera actually wrote the file.
        		if(canocName != null && new File(canocName).exists()){
        			AppUtils.logI("Image path from camera:"+canocName);
        			File rootPath = Environment.getExternalStorageDirectory();
        			try {
        				String pictureNewLocation = rootPath.getCanonicalPath() + File.separator + "com"+File.separator+"squarespace"+File.separator+"android"+File.separator+System.currentTimeMillis() + ".jpg";
        				File pictureCurrFile = new File(canocName);
        				File pictureNewFile = new File(pictureNewLocation);
        				// Moves the photo into the app folder under external storage. If the
        				// rename fails, or the path lookup throws, canocName keeps the camera path
        				// and that file is attached.
        				boolean pictureMoved = pictureCurrFile.renameTo(pictureNewFile);
        				if(pictureMoved){
        					canocName = pictureNewLocation;
        				}
        			} catch (IOException e) {
        			}
        			
                	addSelectedImage(PostViewController.this.canocName);

                	refreshImages();
        		}
        		
            }
            break;
        case ACTIVITY_SELECT_IMAGE:
            // The picked image is stored by its content URI string.
            if(resultCode == RESULT_OK){  
            	Uri selectedImage = returnedIntent.getData();
            	addSelectedImage(selectedImage.toString());
            	refreshImages();
            }
            break;
            
        case PostSettingsActivity.ACTIVITY_EDIT_ADVANCED:
        	// The returned lists replace the sets, and each changed flag is recomputed against its
        	// original set. Picking the original categories again therefore clears the flag.
        	if (resultCode == RESULT_OK) {
        		AppUtils.logI("In result");
        		Bundle b = returnedIntent.getBundleExtra("SAVED_STATE");
        		Date date = (Date)b.getSerializable("POST_DATE");
        		@SuppressWarnings("unchecked")
				List<String> cats = (List<String>)b.getSerializable("POST_CATS");
        		@SuppressWarnings("unchecked")
				List<String> tags = (List<String>)b.getSerializable("POST_TAGS");
        		state.createdDate = date;
        		state.categorySet = new HashSet<String>(cats);
        		state.categorySetChanged = !state.categorySet.equals(state.originalCategorySet); 
        		state.tagSet = new HashSet<>(tags);
        		state.tagSetChanged = !state.tagSet.equals(state.originalTagSet); 
        		AppUtils.logI("Categories: "+state.categorySet);
        		AppUtils.logI("Tags: "+state.tagSet);      
        		
        		updateSaveButtonState();
            }
	        break;
        }
    }
	
	/**
	 * Adds an image that is not yet uploaded, marked with a creation time. An image post holds a
	 * single image, so it replaces any earlier one. The changed flag uses List.equals against the
	 * original list, which compares elements in order.
	 */
	private void addSelectedImage(String selectedImage) {
		ImageData id = new ImageData();
		id.setFilePath(selectedImage);
		id.setCreatedOn(Calendar.getInstance().getTime());
		id.setRemote(false);
		List<ImageData> images = state.imageDataList;
		if (state.currentPostStyle == Type.image) {
			images.clear();
		}
		images.add(id);
		state.imageDataListChanged = !state.imageDataList.equals(state.originalImageDataList); 
		updateSaveButtonState();

		FlurryAgent.logEvent("Post Editing - camera - successfully added a picture");
	}

	
	@Override
	protected void notifyEvent(final Intent intent, String action) {
		String message = intent.getStringExtra("RESULT_MESSAGE");
		if (message != null) showUnknownType(message);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (intent.getBooleanExtra("RESULT_SUCCESS", false)) {
					finish();
				}
			}
		}, 3000);
	}
	
	@Override
	protected String notifyString() {
		return "square.AddEditPost";
	}	
	
	
	/**
	 * Everything the editor must keep across recreation. It is serialized whole into the instance
	 * bundle, so every field type must be serializable.
	 */
	private static class State implements Serializable {
		private static final long serialVersionUID = -1593808686866335855L;
		
		private String postId;
		private String collectionId;
		private Type currentPostStyle;
		/**
		 * Each current collection is paired with an original snapshot. The changed flags compare
		 * the two rather than tracking individual edits.
		 */
		private List<ImageData> imageDataList = new ArrayList<ImageData>();
		private List<ImageData> originalImageDataList = new ArrayList<ImageData>();
		public Set<String> categorySet;
		public Set<String> originalCategorySet;
		private Set<String> tagSet;
		private Set<String> originalTagSet;
		public Date createdDate = Calendar.getInstance().getTime();
		private boolean localDraft;
		public PostStatus status;
		public String url;
		public EditingMode editingMode;
		public String title;
		public String dialog;
		public String quote;
		public String source;
		public String description;
		
		/**
		 * One flag per editable part, read together by isPostModified.
		 */
		private boolean quoteChanged;
		private boolean sourceChanged;
		private boolean dialogChanged;
		private boolean tagSetChanged;
		private boolean categorySetChanged;
		private boolean imageDataListChanged;
		private boolean descriptionChanged;
		private boolean titleChanged;
		private boolean urlChanged;
		

		/**
		 * A post counts as an edit exactly when it has an id, which initState sets from the intent
		 * or loadStateFromPost sets from the stored post.
		 */
		public boolean isPostEdit() {
			return postId != null;
		}

		public boolean isLocalDraft() {
			return localDraft;
		}

		public void setLocalDraft(boolean localDraft) {
			this.localDraft = localDraft;
		}
	}
	
	/**
	 * Gesture library loaded in onCreate on API 14 and later; on older versions it stays null.
	 */
	private GestureLibrary mLibrary;
	
}
