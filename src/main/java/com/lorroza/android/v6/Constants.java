/*
 * Holds the app's shared numeric codes (record types, collection types and orderings, job states
 * and types, social services, comment sorting, status and targets, workflow and image-batch
 * states) and helpers that convert record types to and from their string names. The nested
 * Endpoint class builds request URLs from a host, chosen by an optional site identifier, and one
 * of the API path constants it defines. The switch in mapRecordTypeToString and the map in
 * mapStringToRecordType must agree, so a new RECORD_TYPE_ constant needs an entry in both to
 * round-trip.
 */
package com.lorroza.android.v6;

import android.content.Context;

import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.FlurryUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Constants {

    // Record types
    public static final int RECORD_TYPE_TEXT = 1;
    /**
     * The values are not contiguous: 3 and 17 to 49 are unassigned here, and mapRecordTypeToString
     * gives an empty string for any such value.
     */
    public static final int RECORD_TYPE_IMAGE = 2;
    public static final int RECORD_TYPE_QUOTE = 4;
    public static final int RECORD_TYPE_LINK = 5;
    public static final int RECORD_TYPE_CHAT = 6;
    public static final int RECORD_TYPE_AUDIO = 7;
    public static final int RECORD_TYPE_EXTERNAL_VIDEO = 8;
    public static final int RECORD_TYPE_VIDEO = 9;
    public static final int RECORD_TYPE_EVENT = 12;
    public static final int RECORD_TYPE_STORE_ITEM = 11;
    public static final int RECORD_TYPE_REVIEW = 10;
    public static final int RECORD_TYPE_TWEET = 50;
    public static final int RECORD_TYPE_RSS = 51;
    public static final int RECORD_TYPE_GEO = 52;
    public static final int RECORD_TYPE_DELICIOUS = 53;
    public static final int RECORD_TYPE_THREAD = 13;
    public static final int RECORD_TYPE_GALLERY = 14;
    public static final int RECORD_TYPE_BINARY = 15;
    public static final int RECORD_TYPE_CSSASSET = 16; 

    // Collection types
    public static enum CollectionType {
        /**
         * Each constant carries an integer code and a string name. TEMPLATE_PAGE and
         * COLLECTION_TYPE_PAGE both use "page", so the string alone cannot tell those two apart,
         * and code 9 is not used.
         */
        COLLECTION_TYPE_GENERIC(1, "generic"), COLLECTION_TYPE_SUBSCRIPTION(2, "subscription"), TWITTER(3, "twitter"), FOURSQUARE(4,
                        "foursquare"), INSTAGRAM(5, "instagram"), GALLERY_BLOCK(6, "gallery-block"), TEMPLATE_PAGE(7, "page"), SPLASH_PAGE(8,
                        "splash-page"), COLLECTION_TYPE_PAGE(10, "page");

        private final int code;
        private final String name;

        CollectionType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public Integer value() {
            return this.code;
        }

        public String stringValue() {
            return this.name;
        }
    }

    // Collection ordering
    public static enum CollectionOrdering {
        /**
         * CUSTOM has no string form, so stringValue() returns null for it, and callers that send
         * or compare the string must handle that case.
         */
        USER(1, "user-orderable"), CHRONOLOGICAL(2, "chronological"), CUSTOM(3, null), CALENDAR(4, "calendar");

        private final int code;
        private final String name;

        CollectionOrdering(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public Integer value() {
            return this.code;
        }

        public String stringValue() {
            return this.name;
        }
    }

    // JobStatus
    public static enum JobStatus {
        /**
         * Here each constant's ordinal happens to equal its code. Even so, value() is what carries
         * the code, so reordering these constants must not be taken to change it.
         */
        IOERROR(0), WAITING(1), PROCESSING(2), SUCCESS(3), FAILURE(4), CANCELLED(5);

        private final int code;

        JobStatus(int code) {
            this.code = code;
        }

        public Integer value() {
            return this.code;
        }
    }

    // JobType
    public static enum JobType {
        /**
         * The codes are explicit, not ordinals (TEST is 50), so code lookups must go through
         * value().
         */
        SYNC(1), IMAGE_PROCESSING_BATCH(2), IMPORTING(3), PUSH(4), TEST(50);

        private final int code;

        JobType(int code) {
            this.code = code;
        }

        public Integer value() {
            return this.code;
        }
    }

    // Social services
    public static final int SOCIAL_SERVICE_TWITTER = 1;

    public static final int SOCIAL_SERVICE_FACEBOOK = 2;

    public static final int SOCIAL_SERVICE_GOOGLE = 3;

    public static final int SOCIAL_SERVICE_LINKEDIN = 4;

    /**
     * The codes 5 to 7 do not follow declaration order: STUMBLE is 5, REDDIT 6 and PINTEREST 7.
     */
    public static final int SOCIAL_SERVICE_PINTEREST = 7;

    public static final int SOCIAL_SERVICE_REDDIT = 6;

    public static final int SOCIAL_SERVICE_STUMBLE = 5;

    // Comment sort orders
    public static final int COMMENT_SORT_OLDEST_FIRST = 1;
    public static final int COMMENT_SORT_NEWEST_FIRST = 2;
    public static final int COMMENT_SORT_MOST_LIKED = 3;
    public static final int COMMENT_SORT_LEAST_LIKED = 4;
    public static final int COMMENT_SORT_MOST_FLAGGED = 5;

    // Comment Status
    public static final int COMMENT_STATUS_APPROVED = 1;
    public static final int COMMENT_STATUS_AWAITING_MODERATION = 2;
    public static final int COMMENT_STATUS_DELETED = 3;
    public static final int COMMENT_STATUS_SPAM = 4;
    public static final int COMMENT_STATUS_POSSIBLY_SPAM = 5;

    // Comment allowed status
    public static final int COMMENT_DISABLE = 2;
    public static final int COMMENT_ALLOWED = 1;

    public static final int COMMENT_DEFAULT_FLAG_THRESHOLD = 0;

    // Comment target type
    public static final int COMMENT_TARGET_CONTENTITEM = 1;
    public static final int COMMENT_TARGET_CONTENTCOLLECTION = 2;

    // Workflow types
    public static final int WORKFLOW_STATE_PUBLISHED = 1;
    public static final int WORKFLOW_STATE_SCHEDULED= 2;
    public static final int WORKFLOW_STATE_NEEDS_REVIEW = 3;
    public static final int WORKFLOW_STATE_DRAFT = 4;

    // Image processing batch job
    public static final int BATCH_PENDING = 1;
    public static final int BATCH_IN_PROGRESS = 2;
    public static final int BATCH_DONE = 3;
    public static final int BATCH_FAILED = 4;

    /**
     * Built lazily by getSupportedTypes and reused afterwards; it is null until the first call.
     */
    private static HashSet<String> SUPPORTED_TYPES = null;

    /**
     * Returns the same mutable set on every call, so an add or remove by one caller is seen by all
     * later callers. The set holds four of the names produced by mapRecordTypeToString: image,
     * text, quote and link.
     */
    public static HashSet<String> getSupportedTypes() {
        if (SUPPORTED_TYPES == null) {
            SUPPORTED_TYPES = new HashSet<String>();

            SUPPORTED_TYPES.add("image");
            SUPPORTED_TYPES.add("text");
            SUPPORTED_TYPES.add("quote");
            SUPPORTED_TYPES.add("link");
        }

        return SUPPORTED_TYPES;
    }

    /**
     * Gives "body" whatever the record type; the argument is not read.
     */
    public static String mapRecordTypeToContentKey(int recordType) {
        String contentType = "body";

        return contentType;
    }

    /**
     * Quote records use the key "quote"; every other type, including unknown codes, uses "title".
     */
    public static String mapRecordTypeToTitletKey(int recordType) {
        String key = "title";

        switch (recordType) {
            case RECORD_TYPE_QUOTE:
                key = "quote";
                break;
            default:
                break;
        }

        return key;
    }

    /**
     * This is the inverse of mapStringToRecordType for all nineteen RECORD_TYPE_ constants. An
     * unassigned code such as 3 gives an empty string, not null, and mapStringToRecordType("") in
     * turn gives null.
     */
    public static String mapRecordTypeToString(int recordType) {
        String type = "";

        switch (recordType) {
            case RECORD_TYPE_AUDIO:
                type = "audio";
                break;
            case RECORD_TYPE_CHAT:
                type = "chat";
                break;
            case RECORD_TYPE_EVENT:
                type = "event";
                break;
            case RECORD_TYPE_EXTERNAL_VIDEO:
                type = "external-video";
                break;
            case RECORD_TYPE_REVIEW:
                type = "review";
                break;
            case RECORD_TYPE_GEO:
                type = "geo";
                break;
            case RECORD_TYPE_IMAGE:
                type = "image";
                break;
            case RECORD_TYPE_LINK:
                type = "link";
                break;
            case RECORD_TYPE_QUOTE:
                type = "quote";
                break;
            case RECORD_TYPE_RSS:
                type = "rss";
                break;
            case RECORD_TYPE_STORE_ITEM:
                type = "store-item";
                break;
            case RECORD_TYPE_TEXT:
                type = "text";
                break;
            case RECORD_TYPE_TWEET:
                type = "tweet";
                break;
            case RECORD_TYPE_VIDEO:
                type = "video";
                break;
            case RECORD_TYPE_DELICIOUS:
                type = "delicious";
                break;
            case RECORD_TYPE_THREAD:
                type = "thread";
                break;
            case RECORD_TYPE_GALLERY:
                type = "gallery";
                break;
            case RECORD_TYPE_BINARY:
                type = "binary";
                break;
            case RECORD_TYPE_CSSASSET:
                type = "css-asset";
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * The map is rebuilt on every call. A string not in it, or null, gives null.
     */
    public static Integer mapStringToRecordType(String recordType) {
        Map<String, Integer> types = new HashMap<String, Integer>();
        types.put("text", RECORD_TYPE_TEXT);
        types.put("image", RECORD_TYPE_IMAGE);
        types.put("quote", RECORD_TYPE_QUOTE);
        types.put("link", RECORD_TYPE_LINK);
        types.put("chat", RECORD_TYPE_CHAT);
        types.put("audio", RECORD_TYPE_AUDIO);
        types.put("external-video", RECORD_TYPE_EXTERNAL_VIDEO);
        types.put("video", RECORD_TYPE_VIDEO);
        types.put("event", RECORD_TYPE_EVENT);
        types.put("store-item", RECORD_TYPE_STORE_ITEM);
        types.put("review", RECORD_TYPE_REVIEW);
        types.put("tweet", RECORD_TYPE_TWEET);
        types.put("rss", RECORD_TYPE_RSS);
        types.put("geo", RECORD_TYPE_GEO);
        types.put("delicious", RECORD_TYPE_DELICIOUS);
        types.put("thread", RECORD_TYPE_THREAD);
        types.put("gallery", RECORD_TYPE_GALLERY);
        types.put("binary", RECORD_TYPE_BINARY);
        types.put("css-asset", RECORD_TYPE_CSSASSET);

        // Keys match case-sensitively. Example: "css-asset" gives 16, while "CSS-Asset" gives
        // null.
        return types.get(recordType);
    }

    /**
     * Builds request URLs from a host and a path constant. With a site identifier, the host is the
     * identifier followed by IDENTIFIED_BASE; without one, it is BASE.
     */
    public static class Endpoint {

        private static final String BASE = "oauth.sitehost.example";
        private static final String IDENTIFIED_BASE = ".sitehost.example";

        public static final boolean USE_SSL = true;
        public static final boolean LOCAL = false;

        // last identifier passed to getDomain
        public static String last_id = null;

        public static final String getBase(String identifier) {
            String base = "https://" + BASE;
            if (identifier != null) {
                base = "https://" + identifier + IDENTIFIED_BASE;
            }

            return base;
        }

        /**
         * Makes the same host choice as getBase but adds no scheme. It also stores the identifier
         * in last_id, a shared static that each call overwrites, including with null.
         */
        public static final String getDomain(String identifier) {
            last_id = identifier;
            String base = BASE;
            if (identifier != null) {
                base = identifier + IDENTIFIED_BASE;
            }

            return base;
        }

        /**
         * Passes the endpoint to trackAPI, then returns BASE followed by the endpoint as given.
         * Unlike the three-argument form, it adds no scheme and no leading slash.
         */
        public static final String getURL(Context context, String endpoint) {
            FlurryUtils.trackAPI(context, endpoint);
            return BASE + endpoint;
        }

        /**
         * Logs the identifier and passes the endpoint to trackAPI before building the URL. A path
         * without a leading slash gets one, so "api/x" and "/api/x" give the same result. The
         * endpoint must not be null, because startsWith is called on it.
         */
        public static final String getURL(Context context, String endpoint, String identifier) {
            AppUtils.logI("Identifier: " + identifier);
            FlurryUtils.trackAPI(context, endpoint);
            if (!endpoint.startsWith("/")) {
                endpoint = "/" + endpoint;
            }

            return getBase(identifier) + endpoint;
        }

        /**
         * Paths are built from these two prefixes. REST_BASE is "/api/rest", so GetCollections
         * becomes "/api/rest/commondata/GetCollections", while GetCollection stays under
         * "/api/commondata".
         */
        private static final String API_BASE = "/api";
        private static final String REST_BASE = API_BASE + "/rest";

        public static final String Login = API_BASE + "/auth/Login";

        // Comment endpoints
        public static final String CreateComment = API_BASE + "/comment/CreateComment";
        public static final String GetAllComments = API_BASE + "/comment/admin/GetAllComments";
        public static final String ApproveComments = API_BASE + "/comment/admin/ApproveComments";
        public static final String GetUnmoderatedComments = API_BASE + "/comment/admin/GetUnmoderatedComments";
        public static final String DeleteComments = API_BASE + "/comment/admin/DeleteComments";

        // Sites endpoints
        public static final String GetCollections = REST_BASE + "/commondata/GetCollections";
        public static final String GetCollection = API_BASE + "/commondata/GetCollection";
        public static final String GetItems = API_BASE + "/commondata/GetItems";
        public static final String SaveMedia = API_BASE + "/commondata/SaveMedia";
        public static final String SaveItem = API_BASE + "/commondata/SaveItem";
        public static final String SaveTransientItem = API_BASE + "/commondata/SaveTransientItem";
        public static final String RemoveItems = API_BASE + "/commondata/RemoveItems";
        public static final String AddCategory = API_BASE + "/commondata/AddCategory";
        public static final String GetCollectionCategories = API_BASE + "/commondata/GetCollectionCategories";
        public static final String GetCollectionTags = API_BASE + "/commondata/GetCollectionTags";
        /**
         * Like GetCollections, this path sits under REST_BASE rather than API_BASE.
         */
        public static final String GetEnabledSites = REST_BASE + "/commondata/GetEnabledSites";

        // JobService endpoints
        public static final String CheckJobs = API_BASE + "/job/CheckJobs";
        /**
         * This constant is grouped with the job endpoints, but its path is under /statistics, not
         * /job.
         */
        public static final String GetReport = API_BASE + "/statistics/GetReport";
    }

}
