/*
 * Holds one statistics response: a timestamp, a status code, a success flag, four Periodic series
 * of per-date values and two Segmented breakdowns of per-site counts. Periodic keeps one value per
 * date, a lazily computed maximum, and date keys in ascending order. Segmented groups entries by
 * SegmentedPeriod. Each period holds site counts with a running total, and the counts are read
 * back sorted from highest to lowest.
 */
package com.lorroza.android.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatsData {

    
    
    private String timestamp;

    private Integer statusCode;

    private Boolean success;

    private Segmented searchQueries = new Segmented();

    private Segmented referrers = new Segmented();

    private Periodic uniques = new Periodic();

    private Periodic subscribers = new Periodic();

    private Periodic robots =  new Periodic();

    private Periodic pageViews = new Periodic();

    public StatsData() {

    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Periodic getPageViews() {
        return pageViews;
    }

    public Segmented getReferrers() {
        return referrers;
    }

    public Periodic getRobots() {
        return robots;
    }

    public Segmented getSearchQueries() {
        return searchQueries;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public Periodic getSubscribers() {
        return subscribers;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Periodic getUniques() {
        return uniques;
    }
    
    
    /**
     * Segmented.add expects the constant names, not the display names, as its segment string.
     */
    public enum SegmentedPeriod {
        
        TODAY("Today"), 
        TWO_DAYS("Two days"), 
        THREE_DAYS("Three days"), 
        WEEK("One week");
        
        String displayName;
        SegmentedPeriod(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
    }

    public static class Periodic {
        
        public static final String PAGE_VIEWS = "Page Views";
        public static final String ROBOTS = "Robots";
        public static final String FEED_SUBSCRIBERS = "Feed Subscribers";
        public static final String UNIQUES = "Uniques";
        
        /**
         * Cache for getMaxVal; it stays null until that method finds a value.
         */
        Integer max;

        /**
         * Holds one value per date, so adding the same date again replaces the earlier value.
         */
        Map<Date, Integer> dateVals = new HashMap<Date, Integer>();

        public void addVal(Date date, Integer value) {
            dateVals.put(date, value);
        }

        public int getMaxVal() {
            // The maximum is computed on the first call only, and later addVal calls leave the
            // cached result unchanged. For values 3, 7 and 5 it returns 7; with no values, max
            // stays null and 0 is returned.
            if (max == null) {
                for (Integer i : dateVals.values()) {
                    if (max == null || i > max) {
                        max = i;
                    }
                }
            }
            return max == null ? 0 : max;
        }

        public Integer getDateValue(Date date) {
            return dateVals.get(date);
        }

        public List<Date> dateKeys() {
            Set<Date> dates = dateVals.keySet();
            List<Date> l = new ArrayList<Date>(dates);
            Collections.sort(l);
            return l;
        }

    }

    public class Segmented {

        Map<SegmentedPeriod, SegmentedValueSet> valSets = new HashMap<SegmentedPeriod, SegmentedValueSet>();

        public void add(String segment, String site, Integer count) {
            // The segment must exactly match a constant name such as TODAY or WEEK. Any other
            // string makes valueOf throw IllegalArgumentException, and null throws
            // NullPointerException.
            SegmentedPeriod key = SegmentedPeriod.valueOf(segment);
            SegmentedValueSet set = valSets.get(key);
            // A period's set is created with its first entry, so getSegmentPeriodData returns null
            // for periods that never received one.
            if (set == null) {
                set = new SegmentedValueSet();
                valSets.put(key, set);
            }
            set.add(site, count);
        }
        
        
        
        
        public SegmentedValueSet getSegmentPeriodData(SegmentedPeriod sp) {
            return valSets.get(sp);
        }

        public class SegmentedValueSet {
            List<SegmentedValue> siteVals = new ArrayList<SegmentedValue>();
            int count;

            /**
             * Entries for the same site are kept separately, and each count is added to the period
             * total.
             */
            public void add(String site, Integer count) {
                siteVals.add(new SegmentedValue(count, site));
                this.count += count;
            }

            
            public int getCount() {
                return count;
            }
            
            
            public List<SegmentedValue> getSiteVals() {
                // Sorts the stored list in place and returns it, so callers see and can change the
                // live list.
                Collections.sort(siteVals);
                return siteVals;
            }
        }

        public class SegmentedValue implements Comparable {
            Integer count;
            String site;

            public SegmentedValue(Integer count, String site) {
                this.count = count;
                this.site = site;
            }

            @Override
            public int compareTo(Object another) {
                SegmentedValue comp = (SegmentedValue) another;
                // The reversed subtraction puts higher counts first. Comparing 5 with 9 gives 9 -
                // 5 = 4, so the entry with 5 sorts after the one with 9.
                return comp.count - count;
            }
            public Integer getCount() {
                return count;
            }
            public String getSite() {
                return site;
            }
        }
    }

}
