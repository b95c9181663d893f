/*
 * Holds one web account as a row that ORMLite persists, along with its cached collection data and
 * its login details. Collection and collection-config JSON are stored as strings. On first read
 * they are parsed into transient maps and lists, and building each collection looks up its config,
 * so config parsing can happen in the middle of collection parsing. The password column holds only
 * the value returned by AppUtils.SimpleCrypto, and the getter decrypts it again. Blog and
 * image-size reads go through the DatabaseHelper of a SquareSpaceContext, and LoginInfo splits a
 * "site/user" login into its two parts.
 */
package com.lorroza.android.data;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.util.AppUtils;
import org.apache.commons.lang3.StringUtils;
import com.lorroza.android.v6.util.Collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * POJO containing data single web account.
 */
@DatabaseTable
public class WebAccount implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes readObject
     * reject those older forms with InvalidClassException.
     */
    private static final long serialVersionUID = 6501054880473818386L;

    /** Guid ID */
    @DatabaseField(id = true)
    String webAccountId;

    /** Site ID of account */
    @DatabaseField
    String siteId;
    
    /** Site name */
    @DatabaseField
    String siteName;
    
    /** Site title*/
    @DatabaseField
    String siteTitle;
    
    /** Whether the site is a v6 site */
    @DatabaseField
    boolean isV6;

    /** Username of account */
    @DatabaseField
    String username;

    /** Auth token */
    @DatabaseField
    String token;

    /** Active blog ID */
    @DatabaseField
    String activeBlogId;

    /** Active editing mode */
    @DatabaseField
    EditingMode activeEditingMode;

    /** Created on time */
    @DatabaseField(dataType = DataType.DATE_LONG)
    Date createdOn;

    /** Default collection name */
    @DatabaseField
    String defaultCollectionName;
    
    /** Password */
    @DatabaseField
    String password;
    
    /** Website identifier */
    @DatabaseField
    String website_identifier;
    
    /** Current active image size for downloading images */
    @DatabaseField
    Integer activeImageSize;
    
    /** Url for the site */
    @DatabaseField
    String url;
    
    /** Login info */
    @DatabaseField
    String login;
    
    /** Push approved comments */
    @DatabaseField
    boolean pushApprovedComments;
    
    /** Push unapproved comments */
    @DatabaseField
    boolean pushUnapprovedComments;

    /** Administrator */
    @DatabaseField
    boolean administrator;

    /** Sort order */
    @DatabaseField(dataType = DataType.DATE_LONG)
    Date orderBy;
    
    /**
     * Persisted column that is read and written only through getV6AccountId and setV6AccountId.
     */
    @DatabaseField
    String v6Id;
    
    /** Json blob stored as string */
    @DatabaseField
    String collectionString;
    
    /**
     * JSON object text whose keys are config ids. setCollectionConfigs rewrites it, and the config
     * getters parse it into collectionConfigObjects.
     */
    @DatabaseField
    String collectionConfigString;

    /**
     * Neither persisted nor transient. It records which supportedOnly filter built the current
     * collectionObjects, so asking with the other flag forces a reparse.
     */
    boolean lastKnownSupportingType;
    
    // Parsed from the two strings above when first asked for, so they are not serialized.
    transient Map<String, Collections.CollectionConfig> collectionConfigObjects;
    /**
     * Keyed by the collection's key in collectionString. It holds only the entries that passed the
     * filter recorded in lastKnownSupportingType.
     */
    transient Map<String, Collections.Collection> collectionObjects;
    /**
     * Raw config objects in key-iteration order. They are filled only alongside
     * collectionConfigObjects.
     */
    transient List<JSONObject> collectionConfigs;
    /**
     * Raw collection objects that passed the filter. getActiveBlogCollections and
     * getActiveGalleryCollections read this list, so it stays null until setCollections has run.
     */
    transient List<JSONObject> collections;
    /**
     * Not a database column, but because it is not transient it travels with Java serialization.
     */
    Map<String, String> sites;
    
    /**
     * Reparses when nothing is cached yet or when the cached map was built with a different
     * filter. For example, a call with true after an earlier call with false rebuilds the map
     * without unsupported collections. On a JSONException the previous map, possibly null, is
     * returned.
     */
    public Map<String, Collections.Collection> getCollections(boolean supportedOnly){
        if(collectionObjects == null || lastKnownSupportingType !=  supportedOnly){
            try {
            	AppUtils.logI(collectionString);
                setCollections(new JSONObject(collectionString), supportedOnly);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }    
        return collectionObjects;
    }
    
    public String getV6AccountId(){
        return v6Id;
    }

    public void setV6AccountId(String guidId){
        this.v6Id = guidId;
    }
    
    /**
     * Returns null when there is no stored JSON or it fails to parse. Otherwise it reuses or
     * rebuilds the map with the same filter rule as getCollections.
     */
    public Collections.Collection getCollection(String id, boolean supportedOnly){
        if(collectionObjects == null || lastKnownSupportingType !=  supportedOnly){
            try {
            	if(collectionString == null){
            	    return null;
            	}
                setCollections(new JSONObject(collectionString), supportedOnly);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }    
        // An id that is absent, or that was filtered out as unsupported, yields null.
        Collections.Collection c = collectionObjects.get(id);
        if(c != null){
            // Reattaches the config on every lookup, so a later setCollectionConfigs is reflected
            // in collections that were parsed earlier.
            c.setConfig(getCollectionConfig(c.typeName));
        }
        return c;
    }
    
    /**
     * Parsed only once. After that, only setCollectionConfigs replaces the map, and edits to
     * collectionConfigString made any other way are not seen.
     */
    public Map<String, Collections.CollectionConfig> getCollectionConfigs(){
        if(collectionConfigObjects == null){
            try {
                setCollectionConfigs(new JSONObject(this.collectionConfigString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }    
        return collectionConfigObjects;
    }
    
    /**
     * Returns null on a parse failure or an unknown id. setCollections calls this for every
     * collection, which can trigger the first config parse.
     */
    public Collections.CollectionConfig getCollectionConfig(String id){
        if(collectionConfigObjects == null){
            try {
                setCollectionConfigs(new JSONObject(this.collectionConfigString));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }   
        return collectionConfigObjects.get(id);
    }
    
    /**
     * optBoolean gives false for a missing or non-boolean "enabled", and optString gives "" for a
     * missing "typeName". So only entries with enabled true and typeName exactly "blog" are kept,
     * and the result is a new list that is never null.
     */
    public List<JSONObject> getActiveBlogCollections(){
        List<JSONObject> c = new ArrayList<JSONObject>();
        if(collections != null){
            for(JSONObject obj : collections){
                if(obj.optBoolean("enabled") && "blog".equals(obj.optString("typeName"))){
                    c.add(obj);
                }
            }
        }
        return c;
    }
    
    /**
     * Same filter as the blog variant, but keyed on typeName "gallery". It is empty whenever
     * collections has not yet been built by setCollections.
     */
    public List<JSONObject> getActiveGalleryCollections(){
        List<JSONObject> c = new ArrayList<JSONObject>();
        if(collections != null){
            for(JSONObject obj : collections){
                if(obj.optBoolean("enabled") && "gallery".equals(obj.optString("typeName"))){
                    c.add(obj);
                }
            }
        }
        return c;
    }
    
    /**
     * Rebuilds both the raw list and the object map from scratch, and stores the JSON so the
     * getters can rebuild it later. A null argument leaves every field unchanged.
     */
    public void setCollections(JSONObject c, boolean supportedOnly){
        if(c != null){
            try {
                // Set before parsing, so a failure partway through still records the requested
                // filter against whatever was added so far.
                lastKnownSupportingType = supportedOnly;
                // Re-serializing keeps collectionString consistent with what was parsed, including
                // JSON passed in from callers.
                collectionString = c.toString();
                this.collections = new ArrayList<JSONObject>();
                this.collectionObjects = new HashMap<String, Collections.Collection>();
                Iterator<String> itr = c.keys();
                while(itr.hasNext()) {
                    String key = itr.next();
                    // getJSONObject throws when a value is not an object. That ends the loop and
                    // leaves the entries added so far in place.
                    Collections.Collection collection = Collections.Collection.Create(c.getJSONObject(key));
                    // The config is attached before the support check, since isSupported runs on
                    // the collection after its config is set.
                    collection.setConfig(getCollectionConfig(collection.typeName));
                    // With supportedOnly false every entry is kept. With true, a collection whose
                    // isSupported returns false is left out of both the list and the map.
                    if(!supportedOnly || collection.isSupported()){
                        collections.add(c.getJSONObject(key));
                        collectionObjects.put(key, collection);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Each key doubles as the config id passed to CollectionConfig.Create, and it is also the name
     * that getCollectionConfig looks up by a collection's typeName.
     */
    public void setCollectionConfigs(JSONObject c){
        if(c != null){
            try {
                this.collectionConfigString = c.toString();
                this.collectionConfigs = new ArrayList<JSONObject>();
                this.collectionConfigObjects = new HashMap<String, Collections.CollectionConfig>();
                Iterator<String> itr = c.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    this.collectionConfigs.add(c.getJSONObject(key));
                    this.collectionConfigObjects.put(key, Collections.CollectionConfig.Create(key, c.getJSONObject(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Always parses with supportedOnly false. A JSONException from malformed text is swallowed, so
     * the previously cached collections stay as they were.
     */
    public void setCollections(String jsonString){
        try {
            setCollections(new JSONObject(jsonString), false);
        } catch (JSONException e) {
        }
    }
    
    public String getDefaultCollectionName() {
        return this.defaultCollectionName;
    }

    public void setDefaultCollectionName(String collectionName){
        this.defaultCollectionName = collectionName;
    }
    
    /**
     * The default collection and the active blog share the activeBlogId column, so the
     * default-collection and active-blog getters and setters change the same value.
     */
    public String getDefaultCollectionId() {
        return this.activeBlogId;
    }
    
    /**
     * True as soon as any id is set, even an empty string.
     */
    public boolean hasDefaultCollection(){
        return this.activeBlogId != null;
    }

    public void setDefaultCollectionId(String collectionId){
        this.activeBlogId = collectionId;
    }
    
    /** Getter for the guid identifier of the web account */
    public String getWebAccountId() {
        return webAccountId;
    }

    /** Setter for the guid identifier of the web account */
    public void setWebAccountId(String webAccountId) {
        this.webAccountId = webAccountId;
    }

    /** Getter for the username */
    public String getUsername() {
        return username;
    }

    /** Setter for the username */
    public void setUsername(String username) {
        this.username = username;
    }

    /** Getter for the auth token */
    public String getToken() {
        return token;
    }

    /** Setter for the auth token */
    public void setToken(String token) {
        this.token = token;
    }

    /** Getter for the active editing mode */
    public EditingMode getActiveEditingMode() {
        return activeEditingMode;
    }

    /** Setter for the active editing mode */
    public void setActiveEditingMode(EditingMode activeEditingMode) {
        this.activeEditingMode = activeEditingMode;
    }
    
    /** Getter for the creation date */
    public Date getCreatedOn() {
        return createdOn;
    }

    /** Setter for the creation date */
    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    /** Getter for the password */
    public String getPassword() {
        // Returns the decrypted plain text, or null when decryption throws, for example because no
        // password was ever set.
        String s = null;
        try {
            s = AppUtils.SimpleCrypto.decrypt("PASSWORD_KEY_PLACEHOLDER", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
    
    /** Setter for the password */
    public void setPassword(String password) {
        try {
            // Only the encrypted form is stored. If encryption throws, the field keeps its
            // previous value and the caller gets no error.
            this.password = AppUtils.SimpleCrypto.encrypt("PASSWORD_KEY_PLACEHOLDER", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** Getter for the website identifier */
    public String getWebsiteIdentifier() {
        return website_identifier;
    }
    
    /** Setter for the website identifier */
    public void setWebsiteIdentifier(String identifier) {
        this.website_identifier = identifier;
    }
    
    /** Getter for the active image size */
    public Integer getActiveImageSize() {
        return activeImageSize;
    }
    
    public void setActiveImageSize(Integer activeImageSize){
        this.activeImageSize = activeImageSize;
    }

    /** Getter for the site name*/
    public String getSiteName() {
        return siteName;
    }

    /** Setter for the site name*/
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
    
    public String getSiteTitle() {
        return siteTitle;
    }

    public void setSiteTitle(String siteTitle) {
        this.siteTitle = siteTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getLogin(){
    	return login;
    }
    
    public void setLogin(String login){
    	this.login = login;
    }
    
    
    public boolean isPushApprovedComments() {
        return pushApprovedComments;
    }

    public void setPushApprovedComments(boolean pushApprovedComments) {
        this.pushApprovedComments = pushApprovedComments;
    }

    public boolean isPushUnapprovedComments() {
        return pushUnapprovedComments;
    }

    public void setPushUnapprovedComments(boolean pushUnapprovedComments) {
        this.pushUnapprovedComments = pushUnapprovedComments;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    public Date getOrderBy() {
        return orderBy;
    }
    
    public void setOrderBy(Date orderBy) {
        this.orderBy = orderBy;
    }

    
  /*------------------------------------------------------------------------------------------------------------------------*/
    /*                                                     Blog Dependencies                                                  */
    /*------------------------------------------------------------------------------------------------------------------------*/
    
    /** Site active blog id*/
    public String getActiveBlogId() {
    	return activeBlogId;
    }
    
    public void setActiveBlogId(String activeBlogId) {
    	this.activeBlogId = activeBlogId;
    }
    
    /**
     * Updates the field first and then writes the whole account through saveUserLocal, so any
     * other unsaved field changes are persisted too.
     */
    public void saveActiveBlogId(String blogId, DatabaseHelper dh, Context c){
    	setActiveBlogId(blogId);
    	dh.saveUserLocal(this);
    }
    
    
    
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*                                                     Site Dependencies                                                  */
    /*------------------------------------------------------------------------------------------------------------------------*/
    
    /** Site ID */
    public String getSiteId() {
        return siteId;
    }

    /** Site ID */
    public void setSiteId(String identifer) {
        this.siteId = identifer;
    }

    
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*                                                     Active Blog                                                        */
    /*------------------------------------------------------------------------------------------------------------------------*/
    
	public Blog getActiveBlog(SquareSpaceContext c){
		// Skips the database when no active blog is set. Otherwise it returns whatever getBlog
		// finds for that id.
		return (this.activeBlogId != null) ? c.getDatabaseHelper().getBlog(this.activeBlogId) : null;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------*/
    /*                                                     Blogs                                                              */
    /*------------------------------------------------------------------------------------------------------------------------*/
	
	public void clearBlogs(SquareSpaceContext c){
		// Deletes by webAccountId. Blogs cached in objects already handed out are not touched.
		c.getDatabaseHelper().deleteBlogsForUser(this.webAccountId);
	}
	
	/**
	 * Sorts the list returned by the helper in place, ascending by each blog's orderBy date, so
	 * the earliest date comes first.
	 */
	public List<Blog> getBlogs(SquareSpaceContext c){
		List<Blog> blogs = c.getDatabaseHelper().getBlogsForUser(getWebAccountId());
        java.util.Collections.sort(blogs, new Comparator<Blog>() {
            @Override
            public int compare(Blog a, Blog b) {
                return a.getOrderBy().compareTo(b.getOrderBy());
            }
        });
        return blogs;

	}
	
	/**
	 * Same ascending sort as getBlogs, applied to the sizes the helper returns for this account
	 * and using each size's getOrderby value.
	 */
	public List<ImageSize> getImageSizes(SquareSpaceContext c){
		List<ImageSize> sizes = c.getDatabaseHelper().getImageSizesForAccount(this);
	    java.util.Collections.sort(sizes, new Comparator<ImageSize>() {
	    	@Override
	        public int compare(ImageSize a, ImageSize b) {
	            return a.getOrderby().compareTo(b.getOrderby());
	        }
        });
        return sizes;
	}
	
	
	/*------------------------------------------------------------------------------------------------------------------------*/
    /*                                                     Login Info                                                        */
    /*------------------------------------------------------------------------------------------------------------------------*/

    public LoginInfo getLoginInfo(){
        // a v6 account logs in with its e-mail; its username is the display name
        return new LoginInfo(isV6 ? login : username, getPassword());
    }

    /**
     * Chooses whether getLoginInfo takes the login field or the username field as the user name.
     */
    public void setIsV6(boolean isV6) {
        this.isV6 =isV6;
    }
    
    public boolean isV6() {
        return this.isV6;
    }

    public void setSites(Map<String, String> identifier_id_map) {
    	this.sites = identifier_id_map;
    }
    
    public Map<String, String> getSites() {
    	return this.sites;
    }
    
    /**
     * Builds two parallel rows: row 0 holds the map's keys and row 1 the matching values in the
     * same order. For example {"a":"1","b":"2"} gives [["a","b"],["1","2"]], with the order set by
     * the map's iteration. An empty map gives two zero-length rows.
     */
    public static String[][] getSitesAsString(Map<String, String> sites) {
        
    	String[][] list = new String[][]{
            new String[sites.size()],
            new String[sites.size()]
        };
        
        int i = 0;
		Set<String> keys = sites.keySet();
        for(String key : keys){
            list[0][i] = key;
            list[1][i] = sites.get(key);
            i++;
        }
        
        return list;
    }
    
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*                                                Other                                                                   */
    /*------------------------------------------------------------------------------------------------------------------------*/
    
    public static class LoginInfo {
        
        /**
         * Stays null unless the user name contained a "/" separating two non-empty parts.
         */
        private String site;
        private String username;
        private String password;
        
        public LoginInfo(String username, String password){
        	this.password = password;
            // StringUtils.split drops empty tokens. So "mysite/jane" gives site "mysite" and user
            // "jane", and "a/b/c" gives site "a" and user "b", with "c" dropped. For "/jane" only
            // one token remains, so username keeps the whole string "/jane" and site stays null.
            String[] testArray = StringUtils.split(username, "/");
            if (testArray.length > 1) {
            	this.site = testArray[0];
            	this.username = testArray[1];
            } else {
            	this.username = username;
            }
        }
        
        /**
         * True only when no site prefix was split off, that is, when the login was a plain user
         * name.
         */
        public boolean isOwner() {
        	return this.site == null;
        }
        
        public String getPassword(){
            return password;
        }
        
        public String getSite() {
        	return site;
        }
        
        public String getUsername(){
        	return username;
        }
    }
}
