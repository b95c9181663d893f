/*
 * Fetches site statistics from the server in one batched request and turns the replies into chart
 * and panel data. GetReports builds sixteen report requests, posts them as a single form field,
 * and stores each returned report in reportsByName under its name plus its day count.
 * fillStatsSegment then copies those keyed reports into a StatsData, so it must follow a
 * successful GetReports on the same instance. getV5Stats is a separate call that clears the crumb
 * flag and sends the account's login and password.
 */
package com.lorroza.android.v6.api;

import android.content.Context;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.stats.StatsData;
import com.lorroza.android.v6.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStatisticsClient extends ApiBaseClient {
    public static final String NAME_TRAFFIC = "traffic";
    public static final String NAME_REFERRER = "referrer";
    public static final String NAME_SEARCHENGINE = "searchEngine";
    public static final String NAME_SUBSCRIBER = "subscriber";
    public static final String NAME_DETAILS = "details";
    public static final String AUTHORIZATION_FAIL = "authorizationFail";
    
    /**
     * DateRange defines no equals or hashCode, so a map keyed by it matches only these exact
     * instances, not a new range with the same day count.
     */
    public static final DateRange TODAY = new DateRange(1);
    public static final DateRange TWO_DAYS = new DateRange(2);
    public static final DateRange THREE_DAYS = new DateRange(3);
    public static final DateRange A_WEEK = new DateRange(7);
    
    /**
     * Filled once when the class loads, and details is not among the names; the list is public and
     * mutable, so every caller sees any change made to it.
     */
    public static List<String> NAMES = new ArrayList<String>();
    static {
        NAMES.add(NAME_TRAFFIC);
        NAMES.add(NAME_REFERRER);
        NAMES.add(NAME_SEARCHENGINE);
        NAMES.add(NAME_SUBSCRIBER);
    }
    
    private JSONArray requests;
    public HashMap<DateRange, JSONObject> reportsByRange;
    /**
     * Filled by GetReports, keyed by report name plus day count, or by the bare name for the
     * traffic report.
     */
    public HashMap<String, JSONObject> reportsByName;
    public HashMap<Report, JSONObject> reportsByReport;
    public HashMap<String, JSONObject> results;
    
    public static class Report {
        DateRange range;
        String name;
        Integer numberOfDays;
        
        public Report(String name, DateRange range) {
            this.name = name;
            this.range = range;
        }
        
        public Report(String name, Date start, Date end) {
            this.name = name;
            this.range = new DateRange(start, end);
        }
        
        /**
         * start and end are epoch milliseconds; only this constructor sets numberOfDays.
         */
        public Report(String name, long start, long end, Integer numberOfDays) {
            this.name = name;
            this.range = new DateRange(new Date(start), new Date(end));
            this.numberOfDays = numberOfDays;
        }
    }
    
    /**
     * Holds either a start and end date or a day count; the fields that the chosen constructor
     * skips stay null.
     */
    public static class DateRange {
        Date start;
        Date end;
        Integer numberOfDays;

        public DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
        
        public DateRange(Integer numberOfDays) {
            this.numberOfDays = numberOfDays;
        }
        
    }
    
    /**
     * Returns new instances for 1 through 7 days on each call; these drive the seven subscriber
     * requests.
     */
    public static List<DateRange> getAllRanges() {
        List<DateRange> result = new ArrayList<DateRange>();
        for(int i = 1; i <= 7; i++) {
            result.add(new DateRange(i));
        }
        return result;
    }
    
    /**
     * Returns new instances for 1, 2, 3 and 7 days, the spans that fillStatsPanel reads back.
     */
    public static List<DateRange> getFourRanges() {
        List<DateRange> result = new ArrayList<DateRange>();
        result.add(new DateRange(1));
        result.add(new DateRange(2));
        result.add(new DateRange(3));
        result.add(new DateRange(7));
        return result;
    }
    
    public ApiStatisticsClient(Context context, WebAccount account) {
        super(context);
        this.account = account;
    }
    
    /**
     * Posts a fixed API version, the JSON reply format, the method name and the account's login
     * and password as form fields; the crumb flag is cleared before the call.
     */
    public JSONObject getV5Stats() {
        setNeedsCrumb(false);
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("version", "20100220"));
        postData.add(new BasicNameValuePair("responseFormat", "json"));
        postData.add(new BasicNameValuePair("method", "squarespace.stats.getFeed"));
        postData.add(new BasicNameValuePair("login", account.getUsername()));
        postData.add(new BasicNameValuePair("password", account.getPassword()));
        return restCall("https://www.lorroza.com/api/rest", postData);
    }

    /**
     * New maps on every fetch keep reports from an earlier call out of the new results.
     */
    private void init() {
        reportsByRange = new HashMap<DateRange, JSONObject>();
        reportsByName = new HashMap<String, JSONObject>();
        reportsByReport = new HashMap<Report, JSONObject>();
    }
    
    /**
     * Returns false on no reply, on an authorization failure, or on a reply without a reports
     * array. A JSONException while keying reports is printed and the method still returns true,
     * leaving reportsByName only partly filled.
     */
    public boolean GetReports() {
        init();
        // Cleared first so that a failure before the call leaves result null and the method
        // returns false.
        result = null;
        requests = new JSONArray();
        
        JSONObject request = new JSONObject();
        try {
            request.put("name", NAME_TRAFFIC);
            // The traffic request carries no numberOfDays, so its reply is stored under the bare
            // name that fillStatsSegment looks up.
            request.put("segmentName", "month");
            request.put("verbose", false);
            request.put("periodChange", false);
            requests.put(request);
            
            for(DateRange range : ApiStatisticsClient.getAllRanges()) {
                request = new JSONObject();
                request.put("name", NAME_SUBSCRIBER);
                request.put("numberOfDays", String.valueOf(range.numberOfDays));
                request.put("verbose", false);
                request.put("periodChange", false);
                requests.put(request);
            }
            
            // Each range adds two requests, so these four ranges add eight; with one traffic
            // request and seven subscriber requests, the batch holds sixteen.
            for(DateRange range : ApiStatisticsClient.getFourRanges()) {
                request = new JSONObject();
                request.put("name", NAME_SEARCHENGINE);
                request.put("numberOfDays", String.valueOf(range.numberOfDays));
                request.put("verbose", false);
                request.put("periodChange", false);
                requests.put(request);
                
                request = new JSONObject();
                request.put("name", NAME_REFERRER);
                request.put("numberOfDays", String.valueOf(range.numberOfDays));
                request.put("verbose", false);
                request.put("periodChange", false);
                requests.put(request);
            }
    
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("multipleReports", requests.toString()));
            
            final String webId = account.getWebsiteIdentifier();
            final String endpoint = Constants.Endpoint.getURL(context, "/api/statistics/GetReport", webId);
            result = restCall(endpoint, postData, webId);
            
            // No reply at all (an expired session or a failed call) is a failed call.
            if (result == null || isAuthorizationFailed())
                return false;
                
            // The requests array is reused to hold the returned reports; each report is expected
            // to carry the request it answers under request.
            requests = getFetchedReports();
            if (requests == null) 
                return false;
                
            // Reports are keyed by name followed by the number of days, e.g. "referrer7"
            for(int i = 0; i < requests.length(); i++) {
                request = requests.getJSONObject(i).getJSONObject("request");
                
                String reportName = request.getString("name");
                
                // optString gives an empty string when numberOfDays is absent; otherwise the key
                // becomes, for example, subscriber3, and a repeated key replaces the earlier
                // report.
                reportsByName.put(reportName + request.optString("numberOfDays"), requests.getJSONObject(i));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        
        return result != null;
    }
        
        
    /**
     * Returns false when there was no reply, or the field is absent or is not a boolean.
     */
    public boolean isAuthorizationFailed() {
        boolean result = false;
        try {
            // this.result is named explicitly because the local variable result shadows the field.
            result = this.result != null && this.result.getBoolean(AUTHORIZATION_FAIL);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Needs a reply in result; a reply without reports prints the error and returns null.
     */
    public JSONArray getFetchedReports() {
        JSONArray result = null;
        try {
            result = this.result.getJSONArray("reports");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Matches by identity, since Report defines no equals or hashCode.
     */
    public JSONObject findByReport(Report report) {
        return reportsByReport.get(report);
    }
    
    public JSONObject findByRange(DateRange range) {
        return reportsByRange.get(range);
    }
    
    public JSONObject findByName(String name) {
        return reportsByName.get(name);
    }
    
    
    
    /**
     * Needs a successful GetReports first; any missing report or field throws, the error is
     * printed, and statsData keeps whatever was added before the failure.
     */
    public void fillStatsSegment(StatsData statsData) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
            
            JSONObject json = reportsByName.get(NAME_TRAFFIC);
            json = json.getJSONObject("report");
            JSONArray ar = json.getJSONArray("trafficBySegment");
        
            // Last 14 segments (or all, when fewer), newest first
            for(int i = ar.length(); i > Math.max(ar.length() - 14, 0) ;i--) {
                json = ar.getJSONObject(i-1) ;
                // The server sends English day and month names.
                Date date = df.parse(json.getString("timePeriodLong"));
                int unique = json.getInt("uniqueCount");    
                int robot = json.getInt("botCount");
                int pageViews = json.getInt("count");
            
                statsData.getUniques().addVal(date, unique);
                statsData.getRobots().addVal(date, robot);
                statsData.getPageViews().addVal(date, pageViews);
            }
            
            Date today = Calendar.getInstance().getTime();
            for(int i = 1; i <= 7; i++) {
                json = reportsByName.get(NAME_SUBSCRIBER + i);
                json = json.getJSONObject("report");
                // The i-day subscriber total is dated i-1 days before now, so subscriber1 falls on
                // today and subscriber7 six days back; 86400000 ms is one day, and six days of
                // milliseconds still fits in an int.
                statsData.getSubscribers().addVal(new Date(today.getTime() - 86400000 * (i-1)), json.getInt("totalCount"));
            }
            
        
            fillStatsPanel(NAME_SEARCHENGINE, statsData, "searchQuery");
            fillStatsPanel(NAME_REFERRER, statsData, "domain");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The last argument names the summary field to read. Appending 1, 2, 3 and 7 to the report
     * name picks the reports for TODAY, TWO_DAYS, THREE_DAYS and WEEK, and those enum names label
     * the entries.
     */
    private void fillStatsPanel(String reportName, StatsData statsData, String searchQuery) throws JSONException {
        JSONObject json;
        StatsData.SegmentedPeriod day = StatsData.SegmentedPeriod.TODAY;
        json = reportsByName.get(reportName + 1);
        json = json.getJSONObject("report");
        fillStatsPanel(json, day.name(), statsData, searchQuery);
        
        day = StatsData.SegmentedPeriod.TWO_DAYS;
        json = reportsByName.get(reportName + 2);
        json = json.getJSONObject("report");
        fillStatsPanel(json, day.name() , statsData, searchQuery);
        
        day = StatsData.SegmentedPeriod.THREE_DAYS;
        json = reportsByName.get(reportName + 3);
        json = json.getJSONObject("report");
        fillStatsPanel(json, day.name(), statsData, searchQuery);
        
        day = StatsData.SegmentedPeriod.WEEK;
        json = reportsByName.get(reportName + 7);
        json = json.getJSONObject("report");
        fillStatsPanel(json, day.name(), statsData, searchQuery);
    }
    
    /**
     * Each summary adds its key field and its count under the period name; the key domain sends
     * entries to the referrers, and any other key sends them to the search queries.
     */
    private void fillStatsPanel(JSONObject report, String segmentedPeriod, StatsData statsData, String key) throws JSONException {
        JSONArray ar;
        ar = report.getJSONArray("summaries");
        for(int i = 0; i < ar.length(); i++) {
            JSONObject json = ar.getJSONObject(i);
            ("domain".equals(key) ? statsData.getReferrers() : statsData.getSearchQueries())
                    .add(segmentedPeriod, json.getString(key), json.getInt("count"));
        }
    }
}
