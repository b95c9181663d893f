/*
 * Converts blog posts to and from a "data record" string: a fixed header followed by a JSON object
 * of post fields, or plain text for text posts. getSquarespaceDataRecord builds the record per
 * post type with fillVal, and parseDataRecord reads a header-prefixed value back into a map.
 * Helpers convert between newline text and paragraph/break HTML in both directions. Others strip
 * tag-like or entity-like spans, or image paragraphs, from HTML.
 */
package com.lorroza.android.protoapp_old;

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

	public static final String kSQSPDataRecordHeader = "__SQUARESPACE__DATARECORD__";
	/**
	 * Equals the character count of kSQSPDataRecordHeader, so substring at this index leaves only
	 * the JSON body.
	 */
	public static final int kSQSPDataRecordHeaderCharsLength = 27;

	/**
	 * Returns a map of record fields for dict.get(key), a header-free text map, or null when the
	 * JSON after the header fails to parse.
	 */
	public static Map parseDataRecord(Map dict, String key) {
		String dataRecordValue = (String) dict.get(key);
		Map<String, Object> retVals = new HashMap<String, Object>();
		// A value that is exactly the header, with nothing after it, fails the length test and is
		// handled as plain text.
		if (dataRecordValue.length() > kSQSPDataRecordHeaderCharsLength && dataRecordValue.startsWith(kSQSPDataRecordHeader)) {
			try {
				String jsonData = dataRecordValue.substring(kSQSPDataRecordHeaderCharsLength);
				AppUtils.logI(jsonData);
				// The cast expects the body to be a JSON object; its top-level keys are copied one
				// by one into retVals.
				JSONObject jsonObject = (JSONObject) new JSONTokener(jsonData).nextValue();
				Iterator<String> jsonIterator = jsonObject.keys();
				while (jsonIterator.hasNext()) {
					String name = jsonIterator.next();
					retVals.put(name, jsonObject.get(name));
				}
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
	 * Fallback shape for non-record values: the original title and value plus type "text",
	 * mirroring the header-free text posts built below.
	 */
	private static Map parseDataRecordText(Map dict, String key) {
		Map postDataRecord = new HashMap(3);
		postDataRecord.put("title", dict.get("title"));
		postDataRecord.put(key, dict.get(key));
		postDataRecord.put("type", "text");
		return postDataRecord;
	}

	/**
	 * Replaces every startMatch...endMatch span, both markers included, with replace (or drops it
	 * when replace is null). For example, "a<b>c" with "<", ">", " " becomes "a c". A start with
	 * no later end stops the loop, and the rest is copied unchanged.
	 */
	public static String stripBlocks(String content, String startMatch, String endMatch, String replace) {
		if (StringUtils.isEmpty(content) || content.indexOf(startMatch) < 0) {
			return content;
		}
		int startPos;
		int currentPos = 0;
		int endPos;
		StringBuilder sb = new StringBuilder(content.length());
		while ((startPos = content.indexOf(startMatch, currentPos)) >= 0 && (endPos = content.indexOf(endMatch, startPos)) >= 0) {
			sb.append(content.substring(currentPos, startPos));
			if (replace != null) {
				sb.append(replace);
			}
			// Resumes after the end marker, so spans never overlap and scanning moves forward each
			// pass.
			currentPos = endPos + endMatch.length();
		}
		if (currentPos < content.length()) {
			sb.append(content.substring(currentPos));
		}
		content = sb.toString();
		return content;
	}

	/**
	 * Tags and then entities each become a space. For example, "x&amp;<i>y</i>" gives "x  y ".
	 * Null input passes through stripBlocks as null and is returned as "".
	 */
	public static String stripHTML(String html) {
		String val;
		val = stripBlocks(html, "<", ">", " ");
		val = stripBlocks(val, "&", ";", " ");
		return (val == null) ? "" : val;
	}

	/**
	 * Order matters: the combined "</p><p>" forms become blank lines before any leftover single
	 * <p> or </p> is removed.
	 */
	public static String convertLineBreaks(String text) {
		text = text.replace("<br/>", "\n");
		text = text.replace("<br />", "\n");
		text = text.replace("</p>\n<p>", "\n\n");
		text = text.replace("</p><p>", "\n\n");
		text = text.replace("<p>", "");
		text = text.replace("</p>", "");
		text = text.replace("&nbsp;", " ");
		text = text.replace("&amp;", "&");
		return text;
	}

	/**
	 * Appends "name":"val" with val escaped as a JSON string; null is written as "null".
	 */
	private static void fillVal(StringBuilder sb, String name, String val, boolean includeComma) {
		sb.append("\"").append(name).append("\":").append(JSONObject.quote(String.valueOf(val)));
		if (includeComma) {
			sb.append(",");
		}
	}

	/**
	 * Text posts yield the bare description; image, link, quote and chat posts yield the header
	 * plus a JSON object; audio yields "". Any other type gives null. raw keeps the stored text as
	 * is, while the non-raw path wraps it in paragraph HTML.
	 */
	private static String getSquarespaceDataRecord(Post post, String descriptionHtmlString, SquareSpaceContext context, boolean raw, WebAccount account) {
		String result = null;
		if (post.getType() == Post.Type.text) {
			if (raw) {
				result = post.getDescription();
			} else {
				result = convertDataRecordLineBreaks(post.getDescription());
			}
		} else if (post.getType() == Post.Type.image) {
			StringBuilder sb = new StringBuilder();
			sb.append(kSQSPDataRecordHeader).append("{");
			fillVal(sb, "originalUrl", post.getOriginalUrl(), true);
			fillVal(sb, "type", "image", true);
			fillVal(sb, "file", ActivityUtils.fixRemoteUri(post.getFile(), account), true);
			fillVal(sb, "title", post.getTitle(), true);
			// url holds the same remote file address as file.
			fillVal(sb, "url", ActivityUtils.fixRemoteUri(post.getFile(), account), true);
			String desc;
			if (raw) {
				desc = post.getDescription();
			} else {
				desc = convertDataRecordLineBreaks(post.getDescNoHtml());
			}
			fillVal(sb, "description", desc, false);
			sb.append("}");
			result = sb.toString();
		} else if (post.getType() == Post.Type.link) {
			StringBuilder sb = new StringBuilder();
			sb.append(kSQSPDataRecordHeader).append("{");
			fillVal(sb, "type", "link", true);
			fillVal(sb, "title", post.getTitle(), true);
			fillVal(sb, "url", post.getUrl(), true);
			String desc;
			if (raw) {
				desc = (post.getDescription());
			} else {
				desc = convertDataRecordLineBreaks(post.getDescNoHtml());
			}
			// descriptionHtmlString is prepended here and in chat, but appended to the source for
			// quotes.
			desc = descriptionHtmlString + desc;
			fillVal(sb, "description", desc, false);
			sb.append("}");
			result = sb.toString();
		} else if (post.getType() == Post.Type.quote) {
			// Quote posts take the quote as their title and are saved through the database helper
			// before the record is built, so this call has a persistent side effect.
			post.setTitle(post.getQuote());
			context.getDatabaseHelper().addPost(post);
			StringBuilder sb = new StringBuilder();
			sb.append(kSQSPDataRecordHeader).append("{");
			fillVal(sb, "type", "quote", true);
			fillVal(sb, "quote", post.getQuote(), true);
			String sourceVal;
			if (raw) {
				sourceVal = post.getSource();
			} else {
				sourceVal = convertDataRecordLineBreaks(post.getSource());
			}
			sourceVal += descriptionHtmlString;
			fillVal(sb, "source", sourceVal, false);
			sb.append("}");
			result = sb.toString();
		} else if (post.getType() == Post.Type.chat) {
			StringBuilder sb = new StringBuilder();
			sb.append(kSQSPDataRecordHeader).append("{");
			fillVal(sb, "type", "chat", true);
			fillVal(sb, "title", post.getTitle(), true);
			String desc = null;
			if (raw) {
				desc = post.getDialogue();
			} else {
				desc = convertDataRecordLineBreaks(post.getDialogue());
			}
			desc = descriptionHtmlString + desc;
			fillVal(sb, "dialogue", desc, false);
			sb.append("}");
			result = sb.toString();
		} else if (post.getType() == Post.Type.audio) {
			result = "";
		}
		return result;
	}

	public static String getSquarespaceDataRecord(Post post, String descriptionHtmlString, WebAccount account, SquareSpaceContext context) {
		return getSquarespaceDataRecord(post, descriptionHtmlString, context, false, account);
	}

	public static String getRawSquarespaceDataRecord(Post post, String descriptionHtmlString, WebAccount account, SquareSpaceContext context) {
		return getSquarespaceDataRecord(post, descriptionHtmlString, context, true, account);
	}

	/**
	 * Double newlines become paragraph breaks before single ones become <br />; swapping the steps
	 * would make each newline a <br />. Example: "a\n\nb\nc" gives "<p>a</p><p>b<br />c</p>".
	 */
	public static String convertDataRecordLineBreaks(String text) {
		text = text.replace("\n\n", "</p><p>");
		text = text.replace("\n", "<br />");
		text = "<p>" + text + "</p>";
		return text;
	}

	public static final String STRIP_END_WITH_BREAK = "/></p>\n";
	public static final String STRIP_END_WITHOUT_BREAK = "/></p>";

	/**
	 * Drops each span from "<p><img" through the next "/></p>", plus one following newline if
	 * present. An opening with no closing ends the scan, and the rest is kept.
	 */
	public static String stripIMG(String html) {
		if (StringUtils.isEmpty(html) || html.indexOf("<") < 0) {
			return html;
		}
		int startPos;
		int currentPos = 0;
		StringBuilder sb = new StringBuilder(html.length());
		while ((startPos = html.indexOf("<p><img", currentPos)) >= 0) {
			int posWithBreak = html.indexOf(STRIP_END_WITH_BREAK, startPos);
			int posWithoutBreak = html.indexOf(STRIP_END_WITHOUT_BREAK, startPos);
			if (posWithoutBreak < 0) {
				break;
			}
			sb.append(html.substring(currentPos, startPos));
			// Also swallow the trailing line break when the image paragraph ends with one
			if (posWithBreak > -1 && posWithBreak <= posWithoutBreak) {
				currentPos = posWithBreak + STRIP_END_WITH_BREAK.length();
			} else {
				currentPos = posWithoutBreak + STRIP_END_WITHOUT_BREAK.length();
			}
		}
		if (currentPos < html.length()) {
			sb.append(html.substring(currentPos));
		}
		html = sb.toString();
		return html;
	}
}
