package com.lorroza.android.v6.api;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.v6.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ApiCommentClient extends ApiBaseClient {
    public ApiCommentClient(SquareSpaceContext context) {
        super(context);
    }

    /**
     * Send command to the server to approve the comments specified above
     *
     * @param id list of JSON object IDs to approve
     * @return true if the server responds that it approved all comment, else false
     */
    public boolean ApproveComments(List<String> id) {
        boolean success = false;

        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        // One "comments" field is added per ID, so the server receives a repeated field; an empty
        // list sends no IDs at all.
        for (int i = 0; i < id.size(); i++) {
            form_data.add(new BasicNameValuePair("comments", id.get(i)));
        }

        // Both the URL and the call are keyed by the account's website identifier, so the request
        // goes to the site that owns the comment IDs.
        String url = Constants.Endpoint.getURL(context, "/api/comment/admin/ApproveComments", account.getWebsiteIdentifier());
        // The response is kept in the shared result field, so a later getComments or getCount
        // reads whatever the most recent call on this client returned.
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        if (result != null) {
            try {
                // A missing or non-boolean "success" key throws JSONException, is logged, and
                // leaves the method returning false.
                success = result.getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Create a comment for a post that is already on the server (blocking)
     *
     * @param body        String
     * @param targetId    String
     * @param targetType  int
     * @param authorEmail String
     * @param authorName  String
     * @param replyTo    String
     * @return true if the server responds with a comment, else false
     */
    public boolean CreateComment(String body, String targetId, int targetType, String authorEmail, String authorName,
                                 String replyTo) {
        boolean success = false;

        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        form_data.add(new BasicNameValuePair("targetId", targetId));
        form_data.add(new BasicNameValuePair("targetType", String.valueOf(targetType)));
        form_data.add(new BasicNameValuePair("authorEmail", authorEmail));
        form_data.add(new BasicNameValuePair("authorName", authorName));
        form_data.add(new BasicNameValuePair("body", body));

        // The reply field is left out entirely for a top-level comment rather than being sent
        // empty.
        if (replyTo != null) {
            form_data.add(new BasicNameValuePair("replyToId", replyTo));
        }

        String url = Constants.Endpoint.getURL(context, "/api/comment/CreateComment", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        if (result != null) {
            try {
                // A missing "comment" key throws instead of returning null, so success only
                // becomes true when the response holds a comment object.
                if (result.getJSONObject("comment") != null) {
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Send command to the server to delete the comments specified above
     *
     * @param id list of JSON object IDs to delete
     * @param spam Whether to mark the deleted comments as spam
     * @return true if the server reports success, else false
     */
    public boolean DeleteComments(List<String> id, boolean spam) {
        boolean success = false;

        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        for (int i = 0; i < id.size(); i++) {
            form_data.add(new BasicNameValuePair("comments", id.get(i)));
        }
        // The spam flag is sent once, after all IDs, as the literal "true" or "false".
        form_data.add(new BasicNameValuePair("markAsSpam", String.valueOf(spam)));

        String url = Constants.Endpoint.getURL(context, "/api/comment/admin/DeleteComments", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        if (result != null) {
            try {
                success = result.getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Fetches a list of all unmoderated comments on the server.
     *
     * @return true if the action succeeds, else false
     */
    public boolean GetUnmoderatedComments() {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        String url = Constants.Endpoint.getURL(context, "/api/comment/admin/GetUnmoderatedComments", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        return result != null;
    }

    /**
     * Fetches a list of all comments associated with the calling user's account.
     *
     * @param page - page number to return (integer)
     * @param collectionId - identifier for the collection (string)
     * @param sortType - sort type as integer
     * @param commentStatus - work flow status to query by (integer)
     *
     * @return true if the action succeeds, else false
     */
    public boolean GetAllComments(int page, String collectionId, Integer sortType, Integer commentStatus) {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        form_data.add(new BasicNameValuePair("collectionId", collectionId));
        form_data.add(new BasicNameValuePair("page", String.valueOf(page)));

        if (sortType != null) {
            form_data.add(new BasicNameValuePair("sortType", String.valueOf(sortType)));
        } else {
            // With no sort type given, newest first is sent so the request always carries a sort
            // order.
            form_data.add(new BasicNameValuePair("sortType", String.valueOf(Constants.COMMENT_SORT_NEWEST_FIRST)));
        }

        if (commentStatus != null) {
            form_data.add(new BasicNameValuePair("commentStatus", String.valueOf(commentStatus)));
        }

        // limit_status is sent twice, approved and then awaiting moderation, as a repeated form
        // field.
        form_data.add(new BasicNameValuePair("limit_status", String.valueOf(Constants.COMMENT_STATUS_APPROVED)));
        form_data.add(new BasicNameValuePair("limit_status", String.valueOf(Constants.COMMENT_STATUS_AWAITING_MODERATION)));

        String url = Constants.Endpoint.getURL(context, "/api/comment/admin/GetAllComments", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        return result != null;
    }

    /**
     * Reads the "comments" array from the last stored response; returns null if there was no
     * response or the key is absent.
     */
    public JSONArray getComments() {
        JSONArray output = null;

        if (result != null) {
            try {
                output = result.getJSONArray("comments");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Returns 0 both when there was no response and when "totalComments" is missing, so zero does
     * not prove the list is empty.
     */
    public int getCount() {
        int output = 0;

        if (result != null) {
            try {
                output = result.getInt("totalComments");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return output;
    }
}
