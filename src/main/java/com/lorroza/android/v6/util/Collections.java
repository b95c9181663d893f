/*
 * Models site collections parsed from JSON and flattens maps of them into two-row string arrays
 * for pick lists. Collection.Create and CollectionConfig.Create read fields with defaults for
 * missing keys. A config is attached later through setConfig, and CollectionConfig.filter narrows
 * its accept types to those that Constants reports as supported. The dialog helpers walk a map's
 * keys and keep an id row and a title row with entries in matching positions; MapDialogStructuresD
 * and getEnabaledCollectionNameIds keep only supported collections.
 */
package com.lorroza.android.v6.util;

import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.Describable;
import com.lorroza.android.v6.Identifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Collections {

    /**
     * Fields hold the JSON values or the opt defaults of empty string, false or 0; tags and
     * categories are null when absent from the JSON.
     */
    public static class Collection implements Identifiable, Describable {
        public String id;
        public boolean enabled;
        public boolean starred;
        public int type;
        public int ordering;
        public String title;
        public String urlId;
        public long updatedOn;
        public String typeName;
        public String[] tags;
        public String[] categories;
        public String fullUrl;
        public String typeLabel;

        public CollectionConfig config;
        
        /**
         * The opt getters return defaults for missing keys, so the catch matters mainly for a null
         * argument, which yields a Collection with every field left at its default.
         */
        public static Collection Create(JSONObject jsonCollection) {
            Collection collection = new Collection();
            try{
                collection.id = jsonCollection.optString("id");
                collection.enabled = jsonCollection.optBoolean("enabled");
                collection.starred = jsonCollection.optBoolean("starred");
                collection.type = jsonCollection.optInt("type");
                collection.ordering = jsonCollection.optInt("ordering");
                collection.title = jsonCollection.optString("title");
                collection.urlId = jsonCollection.optString("urlId");
                collection.updatedOn = jsonCollection.optLong("updatedOn");
                collection.typeName = jsonCollection.optString("typeName");

                collection.tags = JSONUtils.toStringArray(jsonCollection.optJSONArray("tags"));
                collection.categories = JSONUtils.toStringArray(jsonCollection.optJSONArray("categories"));
            
                collection.fullUrl = jsonCollection.optString("fullUrl");
                collection.typeLabel = jsonCollection.optString("typeLabel");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return collection;
        }
        
        /**
         * Returns this so the call can be chained after Create.
         */
        public Collection setConfig(CollectionConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Needs a config set through setConfig first; a type passes only if the config accepts it
         * and it is also among the supported types.
         */
        public boolean isSupported(String cell) {
            return this.config.acceptTypes.contains(cell) 
                    && Constants.getSupportedTypes().contains(cell);
        }
        
        /**
         * Only chronological ordering combined with the generic collection type counts as
         * supported; the dialog helpers use this check to filter.
         */
        public boolean isSupported() {
        return ordering == Constants.CollectionOrdering.CHRONOLOGICAL.value() 
                && type == Constants.CollectionType.COLLECTION_TYPE_GENERIC.value();
        }
        
        @Override
        public String getIdentification() {
            return this.id;
        }

        @Override
        public String getAdjective() {
            return this.title;
        }
    }

    public static class CollectionConfig {
        public String name;
        
        public String title;
        public int pageSize;
        public String addText;
        public HashSet<String> acceptTypes;
        public String[] validAcceptTypes;
        public int ordering;
        public String view;
        public String icon;
        
        /**
         * If acceptTypes is absent it stays null, so filter throws inside the try, the error is
         * printed and validAcceptTypes stays null.
         */
        public static CollectionConfig Create(String name, JSONObject jsonConfig) {
            CollectionConfig config = new CollectionConfig();
            config.name = name; 
            try{
                config.title = jsonConfig.optString("title");
                config.pageSize = jsonConfig.optInt("pageSize");
                config.addText = jsonConfig.optString("addText");
            
                config.acceptTypes = JSONUtils.toStringSet(jsonConfig.optJSONArray("acceptTypes"));
                config.ordering = jsonConfig.optInt("ordering");
                config.view = jsonConfig.optString("view");
                config.icon = jsonConfig.optString("icon");
                config.filter();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return config;
        }
        
        public CollectionConfig setName(String name) {
            this.name = name;
            return this;
        }
        
        /**
         * Rebuilds validAcceptTypes from acceptTypes, keeping only supported types. The order
         * follows HashSet iteration, not the JSON order; for example, accept types a, b and c with
         * only b supported give an array holding just b.
         */
        public void filter() {
            ArrayList<String> acceptTypes = new ArrayList<String>();
            HashSet<String> filterTypes = Constants.getSupportedTypes();
            for (String cell : this.acceptTypes) {
                if (filterTypes.contains(cell)) {
                    acceptTypes.add(cell);
                }
            }
            this.validAcceptTypes = new String[acceptTypes.size()];
            acceptTypes.toArray(this.validAcceptTypes);
        }
    }
    
    /**
     * Row 0 holds titles and row 1 holds keys here, the reverse of MapDialogStructuresD. Two
     * passes are needed because the arrays are sized by the count of supported collections before
     * they are filled.
     */
    public String[][] getEnabaledCollectionNameIds(Map<String, Collection> collections) {
        int length  =0;
        Set<String> collectionList = collections.keySet();
        for(String key : collectionList) {
            if(collections.get(key).isSupported()) {
                length ++;
            }
        }
        
        String[][] results = new String[2][length];
        results[0] = new String[length];
        results[1] = new String[length];
        int index = 0;
        for(String key : collectionList) {
            if(collections.get(key).isSupported()) {
                results[1][index] = key;
                results[0][index] = collections.get(key).title;
                index++;
            }       
        }
        
        return results;
    }
    
    /** 
     * 将collections 转为 数组，
     * titles 和 urlids 一一对应
     * @param collections Map
     * @param allCollectionName title of an extra first entry with an empty id, or null
     */
    public static String[][] MapDialogStructuresD(Map<String, Collection> collections, String allCollectionName) {
        // Row 0 holds ids and row 1 holds titles, and a null map gives two empty rows. For
        // example, five keys with three supported plus an all-entry name give rows sized 6 that
        // are filled up to index 4, then cut to length 4 with the all entry first.
        String[][] results = new String[2][];

        if (collections == null) {
            results[0] = new String[0];
            results[1] = new String[0];
        }
        else {
            Set<String> keys = collections.keySet();
            int size = keys.size();
            int indexOffset = 0;
            
            if (allCollectionName != null) {
                indexOffset++;
                size++;
            }
            
            // Sized for every key, but only supported collections are filled in; the rows are cut
            // to the entries filled.
            results[0] = new String[size];
            results[1] = new String[size];
            
            if (allCollectionName != null) {
                results[1][0] = allCollectionName;
                results[0][0] = "";
            }
                    
            int index = indexOffset;
            for(String id : keys) {
                if(collections.get(id).isSupported()) { 
                    results[0][index] = id;
                    results[1][index] = collections.get(id).getAdjective(); 
                    index++;
                }
            }
            results[0] = Arrays.copyOf(results[0], index);
            results[1] = Arrays.copyOf(results[1], index);
        }
        
        return results;
    }    

    /**
     * Keeps every collection, supported or not; row 0 is the map key and row 1 is the collection's
     * own id, so the two rows differ only where a map key is not the id.
     */
    public static String[][] MapDialogStructuresI(Map<String, Collection> collections) {
        String[][] results = new String[2][];

        if (collections == null) {
            results[0] = new String[0];
            results[1] = new String[0];
        }
        else {
            Set<String> keys = collections.keySet();
            int size = keys.size();
            int indexOffset = 0;
                        
            results[0] = new String[size];
            results[1] = new String[size];
                    
            int index = indexOffset;
            for(String id : keys) {
                results[0][index] = id;
                results[1][index] = collections.get(id).getIdentification(); 
                index++;
            }
        }
        
        return results;
    }    

}
