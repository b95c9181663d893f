/*
 * Saves one post remotely as a background job and announces the outcome. A service thread calls
 * process, which hands the post and collection id to AccountManager through savePost. It then
 * broadcasts an Intent with action square.AddEditPost that carries a result message, a success
 * flag, a false STILL_WORKING flag, and the post's title and URL.
 */
package com.lorroza.android.service;

import android.content.Context;
import android.content.Intent;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Post;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

/**
 * Implements Serializable so an instance can be stored in a serialized extra together with its
 * post and collection id.
 */
public class SendPost implements RemoteProcess, Serializable {
    
    private static final long serialVersionUID = 5320976955273080657L;

    public static final String ACTION_SQUARE_ADD_EDIT_POST = "square.AddEditPost";
    public static final String POST_URL = "POST_URL";
    public static final String STILL_WORKING = "STILL_WORKING";
    public static final String POST_TITLE = "POST_TITLE";
    
    Post thisPost;
    String collectionId;
    

    public SendPost(Post post, String collectionId) {
        this.thisPost = post;
        this.collectionId = collectionId;
    }



    @Override
    public void process(SquareSpaceContext context) {
        boolean success = true;
        // Any exception from the remote save is logged and becomes a failure broadcast instead of
        // propagating, so receivers hear back either way.
        try {
            savePost(context);
        } catch (Exception e) {
            AppUtils.logE("Post Failed", e);
            success = false;
        }
        
        Intent intent = new Intent(ACTION_SQUARE_ADD_EDIT_POST);

        
        intent.putExtra("RESULT_MESSAGE", success ? "Post Complete!" : "Post failed.  Please try again later.");
        intent.putExtra("RESULT_SUCCESS", success);
        // False here, which tells receivers the job has finished.
        intent.putExtra(STILL_WORKING, false);
        
        intent.putExtra(POST_TITLE, thisPost.getTitle());
        intent.putExtra(POST_URL, thisPost.getUrl());
        
        Context ctx = context.getContext();
        ctx.sendBroadcast(intent);
    }


    boolean savePost(SquareSpaceContext context) throws TransientException {
        AccountManager am = AccountManager.getInstance();
            return am.addOrEditPostRemotely(thisPost, context, collectionId);
    }
    
    

}
