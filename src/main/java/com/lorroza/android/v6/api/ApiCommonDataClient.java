package com.lorroza.android.v6.api;

import android.content.Context;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.util.Collections;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Perform API calls related to managing website data (CRUD operations). */
public class ApiCommonDataClient extends ApiBaseClient {
    private String collectionId;
    public HashMap<String, JSONObject> results;
    public static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * Shared across every instance and never reset, so each upload in the process gets a different
     * "process" value; the increment is not synchronized.
     */
    public static int np = 0;

    public ApiCommonDataClient(Context context, WebAccount account, String collectionId) {
        super(context);

        this.account = account;
        this.collectionId = collectionId;
        this.context = context;
    }

    /**
     * Fetches all items from all collections for an account
     * @return true if action succeeds, else false
     */
    public boolean GetAllItems() {
        // Replaced on each call, so results only hold collections fetched by the latest run.
        results = new HashMap<String, JSONObject>();

        Map<String, Collections.Collection> target = this.account.getCollections(true);

        if (target != null) {
            String error = "";
            for (String key : target.keySet()) {
                // Overwrites this client's collectionId, so after this loop it points at the last
                // collection visited, not the one given to the constructor.
                collectionId = target.get(key).getIdentification();

                if (this.GetItems(1, DEFAULT_PAGE_SIZE)) {
                    // Each collection's first page (10 items) is stored under its map key; later
                    // pages are not fetched.
                    results.put(key, result);
                } else {
                    // Errors from each failed collection are concatenated, and the overall result
                    // is true only when none failed.
                    error += this.error;
                }
            }

            this.error = error;
        } else {
            // Returns before this.error is reassigned, so a stale message from an earlier call may
            // remain.
            return false;
        }

        return this.error.length() == 0;
    }

    /** Fetch a list of all collections assigned to the given account */
    public boolean GetCollections() {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        String url = Constants.Endpoint.getURL(context, "/api/rest/commondata/GetCollections", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        return result != null;
    }

    /** Fetch a list of all categories assigned to the given collection */
    public JSONArray GetCollectionCategories() {
        String url = Constants.Endpoint.getURL(context, "/api/commondata/GetCollectionCategories", account.getWebsiteIdentifier());
        // The collection ID is appended to the query string unencoded.
        url += "?collectionId=" + collectionId;
        JSONArray response = restCallArray(url, null, account.getWebsiteIdentifier());
        return response;
    }

    /** Fetch a list of all tags assigned to the given collection */
    public JSONArray GetCollectionTags() {
        String url = Constants.Endpoint.getURL(context, "/api/commondata/GetCollectionTags", account.getWebsiteIdentifier());
        url += "?collectionId=" + collectionId;
        JSONArray response = restCallArray(url, null, account.getWebsiteIdentifier());
        return response;
    }

    /**
     * Fetch a list of all items assigned to the given collection
     *
     * @param page Which "page" of items to fetch
     * @param quantity How many items to fetch per page
     * @return true if success, else false
     */
    public boolean GetItems(int page, int quantity) {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        form_data.add(new BasicNameValuePair("collectionId", collectionId));
        form_data.add(new BasicNameValuePair("page", String.valueOf(page)));
        form_data.add(new BasicNameValuePair("pageSize", String.valueOf(quantity)));

        String url = Constants.Endpoint.getURL(context, "/api/commondata/GetItems", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        return result != null;
    }

    /**
     * Upload the given image file to the current collection.
     *
     * @param name File name to upload under
     * @param itemId ID of the item to replace (optional)
     * @param audio File denoting location of the image file
     * @return true if the action succeeds, else false
     */
    public boolean SaveImage(String name, String itemId, File audio) {
        // The File parameter is named audio but is passed as the media with content type "image",
        // and it targets this client's current collectionId.
        return this.SaveMedia(name, collectionId, null, itemId, null, audio, "image");
    }

    /**
     * Upload the given media file to the given collection.
     *
     * @param name File name to upload under
     * @param accountId Parent item ID (optional)
     * @param replaceItemId ID of the item to replace (optional)
     * @param media File denoting location of media file
     * @param contentType Content type as string (e.g. image)
     * @return true if the action succeeds, else false
     */
    public boolean SaveMedia(String name, String collectionId, String accountId, String replaceItemId, Integer index,
                              File media, String contentType) {

        String url = Constants.Endpoint.getURL(context, "/api/commondata/SaveMedia", account.getWebsiteIdentifier());
        // A null replaceItemId is appended as the text "null"; the leading "?&" yields an empty
        // first query parameter.
        url += "?&collectionId=" + collectionId + "&replaceItemId=" + replaceItemId + "&process=" + np;
        np++;

        if (index != null) {
            url += "&index=" + index;
        }

        if (accountId != null) {
            url += "&parentItemId=" + accountId;
        }

        if (contentType != null) {
            url += "&contentType=" + contentType;
        }

        // This overload sends the file itself as the body under the given name rather than form
        // fields.
        result = restCall(url, media, account.getWebsiteIdentifier(), name);
        return result != null;
    }

    public boolean DeletePost(String itemUid) {
        List<String> tmpUid = new ArrayList<String>();
        tmpUid.add(itemUid);
        return RemoveItems(tmpUid);
    }

    /**
     * Removes a list of items from the server
     *
     * @param items List of item IDs
     * @return true if the action succeeds, else false
     */
    public boolean RemoveItems(List<String> items) {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        for (int i = 0; i < items.size(); i++) {
            form_data.add(new BasicNameValuePair("items", items.get(i)));
        }

        String url = Constants.Endpoint.getURL(context, "/api/commondata/RemoveItems", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        // Success requires the response to contain an "items" key, not merely a response.
        return result != null && result.has("items");
    }

    /**
     * Creates a transient item on the server and returns only its id for future editing
     *
     * @return the id of the new item, or null if the call failed
     */
    public String SaveTransientItem() {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        String url = Constants.Endpoint.getURL(context, "/api/commondata/SaveTransientItem", account.getWebsiteIdentifier());
        result = restCall(url, form_data, account.getWebsiteIdentifier());

        // optString returns an empty string, not null, when "id" is missing, so callers may get ""
        // on a response without an ID.
        return result == null ? null : result.optString("id");
    }

    /**
     * Saves a basic blog object to a collection on a given account
     *
     * @param collectionId String
     * @param urlId String (optional)
     * @param recordType String
     * @param addedOn Date
     * @param categories List (optional)
     * @param saveAsDraft boolean
     * @param optId String (optional)
     * @param optTitle String (optional)
     * @param allowComments boolean
     * @param optBody String (optional)
     * @param optExcerpt String (optional)
     * @param optSourceUrl String (optional)
     * @param optLocation String (optional)
     * @param optMediaFocalPoint String (optional)
     * @param optAuthorId String (optional)
     * @param optCustomContent String (optional)
     * @param tags List (optional)
     * @return true if the action succeeds, else false
     */
    private boolean SaveItem(
            String collectionId,
            String urlId,
            String recordType,
            Date addedOn,
            List<String> categories,
            boolean saveAsDraft,
            String optId,
            String optTitle,
            boolean allowComments,
            String optBody,
            String optExcerpt,
            String optSourceUrl,
            String optLocation,
            String optMediaFocalPoint,
            String optAuthorId,
            String optCustomContent,
            List<String> tags,
            boolean unsaved,
            String url,
            Date publishOn
    ) {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        // Basic required information
        form_data.add(new BasicNameValuePair("isClient", "true"));

        // Additional fields are only put into the form if they do not equal null or not set.
        if (optId != null) {
            form_data.add(new BasicNameValuePair("id", optId));
        }

        if (categories != null) {
            for (String category : categories) {
                form_data.add(new BasicNameValuePair("categories", category));
            }
        }

        if (url != null) {
            form_data.add(new BasicNameValuePair("url", url));
        }

        form_data.add(new BasicNameValuePair("collectionId", collectionId));

        if (urlId != null && !"".equals(urlId)) {
            form_data.add(new BasicNameValuePair("urlId", urlId));
        }
        form_data.add(new BasicNameValuePair("unsaved", String.valueOf(unsaved)));
        form_data.add(new BasicNameValuePair("hasSimpleBody", "true"));
        // An unrecognised record type string falls back to the text record type, which also
        // decides the keys used for body and title below.
        Integer real_recordType = Constants.mapStringToRecordType(recordType);
        if (real_recordType == null) {
            real_recordType = Constants.RECORD_TYPE_TEXT;
        }
        form_data.add(new BasicNameValuePair("recordType", String.valueOf(real_recordType)));

        if (optBody != null) {
            form_data.add(new BasicNameValuePair(Constants.mapRecordTypeToContentKey(real_recordType), optBody));
        }

        if (optTitle != null) {
            form_data.add(new BasicNameValuePair(Constants.mapRecordTypeToTitletKey(real_recordType), optTitle));
        }

        form_data.add(new BasicNameValuePair("workflowState", String.valueOf((saveAsDraft)? Constants.WORKFLOW_STATE_DRAFT : Constants.WORKFLOW_STATE_PUBLISHED)));
        form_data.add(new BasicNameValuePair("commentState", String.valueOf((allowComments)? Constants.COMMENT_ALLOWED : Constants.COMMENT_DISABLE)));
        // addedOn must not be null; its time is sent as epoch milliseconds.
        form_data.add(new BasicNameValuePair("addedOn", String.valueOf(addedOn.getTime())));

        if (publishOn != null) {
            form_data.add(new BasicNameValuePair("publishOn", String.valueOf(publishOn.getTime())));
        } else if (!saveAsDraft) {
            Date today = Calendar.getInstance().getTime();
            form_data.add(new BasicNameValuePair("publishOn", String.valueOf(today.getTime())));
        }

        if (optAuthorId != null) {
            form_data.add(new BasicNameValuePair("authorId", optAuthorId));
        } else {
            // Without an explicit author, the account's own ID is used, so authorId is always
            // sent.
            form_data.add(new BasicNameValuePair("authorId", account.getV6AccountId()));
        }

        if (optCustomContent != null) {
            form_data.add(new BasicNameValuePair("custom", optCustomContent));
        }

        if (tags != null) {
            for (String tag : tags) {
                form_data.add(new BasicNameValuePair("tags", tag));
            }
        }

        form_data.add(new BasicNameValuePair("autosave", String.valueOf(true)));

        if (optExcerpt != null) {
            form_data.add(new BasicNameValuePair("excerpt", optExcerpt));
        }

        if (optSourceUrl != null) {
            form_data.add(new BasicNameValuePair("sourceUrl", optSourceUrl));
        }

        if (optLocation != null) {
            form_data.add(new BasicNameValuePair("location", optLocation));
        }

        if (optMediaFocalPoint != null) {
            form_data.add(new BasicNameValuePair("mediaFocalPoint", optMediaFocalPoint));
        }

        // Every save sends this fixed share state with an empty message and push disabled.
        form_data.add(new BasicNameValuePair("shareStates", "[{\"message\":\"\",\"pushEnabled\":false}]"));

        String save_url = Constants.Endpoint.getURL(context, "/api/commondata/SaveItem", account.getWebsiteIdentifier());
        result = restCall(save_url, form_data, account.getWebsiteIdentifier());

        // optString never returns null, so this reduces to whether a response arrived.
        return result != null && result.optString("id") != null;
    }

    /** Builds a post and saves it to the server */
    public static boolean SaveBlog(ApiCommonDataClient api, String collectionId, String optId, String optTitle,
                                   String optUrlId, Date optAddedOn, List<String> categories, String optAuthorId,
                                   boolean allowComments, boolean published, String body, List<String> tags,
                                   String recordType, boolean unsaved, String url, Date optPublishOn) {
        if (optAddedOn == null) {
            // A missing creation time defaults to now, since SaveItem needs a non-null date.
            optAddedOn = Calendar.getInstance().getTime();
        }

        AppUtils.logD("Raw Body: " + body);

        return api.SaveItem(
                collectionId, //collectionId
                optUrlId, //urlId
                recordType, //recordType
                optAddedOn, //added on time (now if missing)
                categories, //categories
                !published, //should be saved as draft
                optId, //optional: blog OID
                optTitle, //optional: title
                allowComments, //allowComments
                body, //optionalContent
                null, //excerpt
                null, //getSourceUrl
                null, //geLocation
                null, //getMediaFocalPoint
                optAuthorId, //optAuthorId
                null, //optCustomContent
                tags, //optTags
                unsaved, //unsaved
                url, //url
                optPublishOn //publish time (may be in future)
        );
    }

    /** Saves an empty post to the server */
    public static boolean SaveEmptyBlog(ApiCommonDataClient api, String collectionId, String accountId) {
        // Record type "1" is passed through the string mapping in SaveItem.
        String recordType = "1";
        Date addedOn = Calendar.getInstance().getTime();

        return api.SaveItem(
                collectionId, //collectionId
                null, //urlId
                recordType, //recordType
                addedOn, //added on time
                null, //categories
                false, //should be saved as draft
                null, //optional: blog OID
                null, //optional: title
                false, //allowComments
                "", //optionalContent
                null, //excerpt
                null, //getSourceUrl
                null, //geLocation
                null, //getMediaFocalPoint
                accountId, //optAuthorId
                null, //optCustomContent
                null, //optTags
                true, //unsaved
                null, //url
                null //publish time
        );
    }

    /**
     * Spaces become hyphens and the epoch seconds are appended before encoding; for example "My
     * Post" at 1700000000 seconds gives "My-Post1700000000". A null title yields just the seconds,
     * and any encoding failure yields null.
     */
    public static String generateUrlId(String title) throws UnsupportedEncodingException {
        String urlId = null;

        if (title != null) {
            try {
                title = title.replace(' ', '-');
                title += System.currentTimeMillis() / 1000;
                urlId = URLEncoder.encode(title, "UTF-8");
            } catch (Exception e) {
                urlId = null;
            }
        } else {
            urlId = String.valueOf(System.currentTimeMillis() / 1000);
        }

        return urlId;
    }

    public String getItemId() {
        String itemId = null;

        if (result != null) {
            try {
                // A missing "id" is logged and null is returned.
                itemId = result.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return itemId;
    }
}
