/*
 * Converts post content between the app's text form and the record strings exchanged with the
 * server. On the way out, getSquarespaceDataRecord builds either HTML-paragraph text or a
 * header-prefixed JSON object, depending on post type and account. On the way in, parseDataRecord
 * spots that header and parses the JSON into a map, or falls back to a plain text map. The
 * remaining static helpers add or remove paragraph and break tags, and cut markup spans by
 * scanning for start and end markers.
 */
package com.lorroza.android.protoapp;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CoreDataManager {

    /**
     * Equals the length of kSQSPDataRecordHeader (27 characters), so substring at this index
     * leaves only the JSON that follows the header.
     */
    public static final int kSQSPDataRecordHeaderCharsLength = 27;
    public static final String kSQSPDataRecordHeader = "__SQUARESPACE__DATARECORD__";

    /**
     * A value that begins with the header and has at least one more character is parsed as JSON,
     * and each top-level key is copied into the map. Any other value goes to parseDataRecordText.
     * A JSON parse error returns null rather than an empty map.
     */
    public static Map parseDataRecord(Map dict, String key) {

        String dataRecordValue = (String)dict.get(key);


        Map<String, Object> retVals = new HashMap<String, Object>();


        if (dataRecordValue.length() > kSQSPDataRecordHeaderCharsLength && dataRecordValue.startsWith(kSQSPDataRecordHeader) == true) {

            try {
                String jsonData = dataRecordValue.substring(kSQSPDataRecordHeaderCharsLength);
                AppUtils.logI(jsonData);
                // nextValue reads only the first JSON value and casts it to JSONObject, so the
                // body after the header must be an object such as {"type":"link"}.
                JSONObject jsonObject = (JSONObject) new JSONTokener(jsonData).nextValue();

                Iterator<String> jsonIterator = jsonObject.keys();
                while(jsonIterator.hasNext()) {
                    String s = jsonIterator.next();
                    retVals.put(s, jsonObject.get(s));
                }

                return retVals;
            } catch (JSONException e) {
                AppUtils.logE("Json parsing error", e);
                retVals = null;
            }
        } else {
            retVals = parseDataRecordText(dict, key);
        }


        return retVals;
    }

    /**
     * Wraps a plain value as a text record: the title is taken from the same source map, the value
     * stays under the caller's key, and type is fixed to "text".
     */
    private static Map parseDataRecordText(Map dict, String key) {
        Map postDataRecord = new HashMap();
        postDataRecord.put("title", dict.get("title"));
        postDataRecord.put(key, dict.get(key));
        postDataRecord.put("type", "text");

        return postDataRecord;
    }

    /**
     * Copies content but drops each span from startMatch through the next endMatch, putting
     * replace in its place, or nothing when replace is null. For example, stripBlocks("a<b>c",
     * "<", ">", " ") gives "a c". A start with no later end stops the scan, and that start and all
     * text after it are kept. Null, empty or start-free input is returned unchanged.
     */
    public static String stripBlocks(String content, String startMatch, String endMatch, String replace ) {

        if (StringUtils.isEmpty(content) || (content.indexOf(startMatch)<0)) {
            return content;
        }

        int currentPos = 0;
        StringBuilder sb = new StringBuilder(content.length());

        while (true) {
            int startPos = content.indexOf(startMatch, currentPos);
            if (startPos<0) break;
            int endPos = content.indexOf(endMatch, startPos);
            if (endPos<0) break;

            sb.append(content.substring(currentPos, startPos));

            if (replace != null)
                sb.append(replace);

            currentPos = endPos + endMatch.length();
        }

        if (currentPos < content.length()) {
            sb.append(content.substring(currentPos));
        }
        content = sb.toString();

        return content;
    }

    /**
     * Replaces tags first and then entities with a space each, so "a&amp;<i>b</i>" becomes "a  b
     * ". Null input returns "" rather than null.
     */
    public static String stripHTML(String html) {


        html = stripBlocks(html, "<",">", " ");
        html = stripBlocks(html, "&",";", " ");


        return html == null ? "" : html;
    }
    public static String convertLineBreaks(String text) {

        // Order matters: the paired "</p><p>" forms must be replaced before the lone "<p>" and
        // "</p>", or paragraph breaks would be lost. "&amp;" is decoded last so that "&amp;nbsp;"
        // comes out as the literal text "&nbsp;".
        return   text
                .replace("<br/>","\n")
                .replace("<br />","\n")
                .replace("</p>\n<p>","\n\n")
                .replace("</p><p>","\n\n")
                .replace("<p>","")
                .replace("</p>","")
                .replace("&nbsp;"," ")
                .replace("&amp;","&");
    }

    /**
     * Values are written as JSON strings, so a quote or backslash in val is escaped; null is
     * written as "null".
     */
    private static void fillVal(StringBuilder sb, String name, String val, boolean includeComma) {
        sb.append("\"").append(name).append("\":").append(JSONObject.quote(String.valueOf(val)));
        // Callers pass false for the last field so the object ends without a trailing comma.
        if (includeComma) sb.append(",");
    }

    /**
     * Text posts, and any post on an account where isV6 is true, give the description as plain
     * text with no header. Image, link, quote and chat posts give the header followed by a JSON
     * object, audio gives an empty string, and any other type gives null. When raw is false, text
     * goes through convertDataRecordLineBreaks, and the image and link branches then use the
     * HTML-free description. descriptionHtmlString goes before the link description and chat
     * dialogue, after the quote source, and is unused for text and image.
     */
    private static String getSquarespaceDataRecord(Post post, String descriptionHtmlString,
                                                   SquareSpaceContext  c, boolean raw, WebAccount account) {

        String datarecord = null;

        if (post.getType() == Post.Type.text || account.isV6()) {
            AppUtils.logI("Getting Text Description for " + ((raw==true) ? "Raw" : "") + post.getDescription());
            datarecord = raw ? post.getDescription() : convertDataRecordLineBreaks(post.getDescription());
        } else if (post.getType() == Post.Type.image) {
            StringBuilder sb = new StringBuilder();

            sb.append("__SQUARESPACE__DATARECORD__");
            sb.append("{");

            fillVal(sb, "originalUrl", post.getOriginalUrl(), true);
            fillVal(sb, "type", "image", true);
            fillVal(sb, "file", ActivityUtils.fixRemoteUri(post.getFile(), account), true);
            fillVal(sb, "title", post.getTitle(), true);

            fillVal(sb, "url", ActivityUtils.fixRemoteUri(post.getFile(), account), true);
            fillVal(sb, "description", raw ? post.getDescription() : convertDataRecordLineBreaks(post.getDescNoHtml()), false);


            sb.append("}");

            datarecord = sb.toString();


        } else if (post.getType() == Post.Type.link) {

            StringBuilder sb = new StringBuilder();

            sb.append("__SQUARESPACE__DATARECORD__");
            sb.append("{");

            fillVal(sb, "type", "link", true);
            fillVal(sb, "title", post.getTitle(), true);
            fillVal(sb, "url", post.getUrl(), true);
            fillVal(sb, "description", descriptionHtmlString + (raw ? post.getDescription() : convertDataRecordLineBreaks(post.getDescNoHtml())), false);
            sb.append("}");
            datarecord = sb.toString();

        } else if (post.getType() == Post.Type.quote) {

            // Side effect: the quote becomes the post's title and the post is saved through the
            // database helper before the record is built.
            post.setTitle(post.getQuote());
            c.getDatabaseHelper().addPost(post);

            StringBuilder sb = new StringBuilder();

            sb.append("__SQUARESPACE__DATARECORD__");
            sb.append("{");
            fillVal(sb, "type", "quote", true);
            fillVal(sb, "quote", post.getQuote(), true);
            fillVal(sb, "source", (raw ? post.getSource() : convertDataRecordLineBreaks(post.getSource())) + descriptionHtmlString, false);
            sb.append("}");
            datarecord = sb.toString();


        } else if (post.getType() == Post.Type.chat) {

            StringBuilder sb = new StringBuilder();

            sb.append("__SQUARESPACE__DATARECORD__");
            sb.append("{");
            fillVal(sb, "type", "chat", true);
            fillVal(sb, "title", post.getTitle(), true);
            fillVal(sb, "dialogue", descriptionHtmlString + (raw ? post.getDialogue() : convertDataRecordLineBreaks(post.getDialogue())), false);

            sb.append("}");
            datarecord = sb.toString();


        } else if (post.getType() == Post.Type.audio) {
            datarecord = "";

        }


        return datarecord;

    }

    /**
     * Builds the data record with line breaks in the post text converted to HTML.
     */
    public static String getSquarespaceDataRecord(Post post, String descriptionHtmlString, WebAccount account, SquareSpaceContext c) {
        return getSquarespaceDataRecord(post, descriptionHtmlString, c, false, account);
    }

    /**
     * Builds the data record from the post text as stored, without converting line breaks.
     */
    public static String getRawSquarespaceDataRecord(Post post, String descriptionHtmlString,WebAccount account, SquareSpaceContext c) {
        return getSquarespaceDataRecord(post, descriptionHtmlString, c, true, account);
    }

    /**
     * Turns blank lines into paragraph breaks and single newlines into <br />, then wraps the
     * whole in one paragraph. For example, "a\n\nb\nc" becomes "<p>a</p><p>b<br />c</p>", which
     * convertLineBreaks turns back into "a\n\nb\nc". Double newlines are replaced first, or they
     * would become two <br /> tags.
     */
    public static String convertDataRecordLineBreaks(String text) {
        String secondPass = text
                .replace("\n\n","</p><p>")
                .replace("\n","<br />");

        return "<p>" + secondPass + "</p>";

    }

    public static final String STRIP_END_WITH_BREAK = "/></p>\n";
    public static final String STRIP_END_WITHOUT_BREAK = "/></p>";

    /**
     * Removes each "<p><img ... /></p>" paragraph together with one newline after it if present,
     * so "x<p><img src='a'/></p>\ny" becomes "xy". An opening with no closing stops the scan, and
     * the rest of the text is kept as is.
     */
    public static String stripIMG(String html) {
        if (StringUtils.isEmpty(html) || (html.indexOf("<")<0)) {
            return html;
        }

        int currentPos = 0;
        StringBuilder sb = new StringBuilder(html.length());

        while (true) {
            int startPos = html.indexOf("<p><img", currentPos);
            if (startPos<0) break;

            int posWithBreak = html.indexOf(STRIP_END_WITH_BREAK, startPos);
            int posWithoutBreak = html.indexOf(STRIP_END_WITHOUT_BREAK, startPos);
            if (posWithoutBreak<0) break;

            sb.append(html.substring(currentPos, startPos));

            // The with-newline match is used only when it starts where the plain match does, so a
            // later "/></p>\n" cannot make the cut longer.
            currentPos = (posWithBreak > -1) && (posWithBreak <= posWithoutBreak) ?
                posWithBreak + STRIP_END_WITH_BREAK.length() :
                posWithoutBreak + STRIP_END_WITHOUT_BREAK.length();
        }

        if (currentPos < html.length()) {
            sb.append(html.substring(currentPos));
        }
        html = sb.toString();

        return html;
    }
}
