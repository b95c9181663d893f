/*
 * Wraps a stored post body whose layout is a list of rows. Each row holds exactly one column with
 * exactly one block of type 2 (text, with an html value) or type 5 (image, with an imageId). The
 * constructor checks every row and keeps the blocks in rows, in layout order. setTextBody edits or
 * prepends the first text block, and regen writes rows back into the layout before the body is
 * serialized. makeSimpleBodyFrom turns a post into a flat array of type, content and id entries,
 * using this class when the post has an original body.
 */
package com.lorroza.android.v6;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.data.ImageData;
import com.lorroza.android.data.Post;
import com.lorroza.android.util.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePostBody {

    private JSONObject body;
    private JSONObject layout;
    private JSONArray layout_rows;
    private List<JSONObject> rows;

    public MobilePostBody(JSONObject body) throws JSONException {
        this.body = body;

        if (this.body != null) {
            // The layout may be stored as an object or as a JSON string. optString returns an
            // empty string, not null, when the key is missing, so that case still reaches the
            // parse, fails and is only logged.
            this.layout = this.body.optJSONObject("layout");
            if (this.layout == null) {
                String layout_string = this.body.optString("layout");
                if (layout_string != null) {
                    try {
                        this.layout = new JSONObject(layout_string);
                    }
                    catch (Exception e) {
                        // expected when the layout is not JSON
                        AppUtils.logI("expected error if getting post: " + e.getMessage());   
                    }
                }
            }
        }

        if (this.layout != null) {
            try {
                this.layout_rows = this.layout.getJSONArray("rows");
                // Once a layout is found, the body's html is cleared and raw is set to false; this
                // changes the caller's object.
                this.body.put("html", "");
                this.body.put("raw", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A body without a usable layout or rows cannot be edited as rows.
        if (this.layout_rows == null) {
            throw new JSONException("No layout rows.");
        }
        int rowCount = this.layout_rows.length();
        // rows must exist before verifyRow runs, since each call adds one block to it. The first
        // invalid row throws and stops construction.
        this.rows = new ArrayList<JSONObject>();
        for (int i = 0; i < rowCount; i++) {
            verifyRow(this.layout_rows.getJSONObject(i));
        }
    }

    /**
     * Requires exactly one column holding exactly one block of type 2 or 5. A missing key or type
     * also throws JSONException, through the getters.
     */
    public void verifyRow(JSONObject row) throws JSONException {
        // check size of array
        JSONArray columns = row.getJSONArray("columns");
        if (columns.length() > 1) {
            throw new JSONException("Columns has too many items.");
        } else if (columns.length() == 0) {
            throw new JSONException("Columns has too little items.");
        }

        JSONArray blocks = columns.getJSONObject(0).getJSONArray("blocks");
        if (blocks.length() > 1) {
            throw new JSONException("Blocks has too many items.");
        } else if (blocks.length() == 0) {
            throw new JSONException("Blocks has too little items.");
        }

        JSONObject block = blocks.getJSONObject(0);

        if ((block.getInt("type") != 2) && (block.getInt("type") != 5)) {
            throw new JSONException("Cannot use custom blocks.");
        }

        this.rows.add(block);
    }

    public static JSONArray makeSimpleBodyFrom(SquareSpaceContext context, Post data, String content) {
        JSONArray body = new JSONArray();
        JSONObject temp = new JSONObject();

        List<ImageData> local = data.getImageData(context, false);
        List<ImageData> remote = data.getImageData(context, true);
        try {
            // Example: content "" with one remote image gives addText false, so no text entry is
            // made. Content "" with no images gives addText true and an empty text entry.
            boolean emptyBody = "".equals(content) || "<p></p>".equals(content);
            boolean hasRemoteImage = (remote != null) && (remote.size() != 0);
            boolean hasLocalImage = (local != null) && (local.size() != 0);

            boolean addText = !emptyBody || (!hasRemoteImage && !hasLocalImage);

            // With no original body, the result is a single text entry when addText holds, and
            // otherwise an empty array.
            if (addText && data.getOriginalBody() == null) {
                temp.put("content", content);
                temp.put("type", "text");
                body.put(temp);
                return body;
            } else if (data.getOriginalBody() != null) {
                // An original body that is not valid JSON, or that fails the row checks, throws
                // JSONException, which makes this method return null. setTextBody may prepend a
                // text block, so rows can end up one longer than the stored layout.
                MobilePostBody mpb = new MobilePostBody(new JSONObject(data.getOriginalBody()));
                if (content != null) {
                    mpb.setTextBody(content);
                }

                mpb.regen();

                int rows = mpb.rows.size();
                for (int i = 0; i < rows; i++) {
                    JSONObject tempB = mpb.rows.get(i);
                    JSONObject tempA = new JSONObject();
                    int type = tempB.getInt("type");
                    if (type == 2) {
                        // When only images were given, content is non-null, so setTextBody has
                        // made row 0 a text block holding the empty content; it is left out here.
                        if (!addText && i == 0) {
                            continue;
                        }

                        tempA.put("type", "text");
                        tempA.put("content", tempB.getJSONObject("value").getString("html"));
                        body.put(tempA);
                    } else if (type == 5) {
                        // addImageArrayBody builds remote paths of the form
                        // url_base/item/<imageId>?format=original, which the contains check below
                        // finds.
                        String t = tempB.getJSONObject("value").getString("imageId");

                        boolean exists = false;
                        String caption = null;
                        // An image row is kept only if some remote image path contains its id;
                        // remote must not be null here or the loop throws. Its caption is the
                        // image's own, which the editor may have changed.
                        for (ImageData d : remote) {
                            if (d.getFilePath().contains(t)) {
                                exists = true;
                                caption = d.getCaption();
                                break;
                            }
                        }

                        // Image rows with no matching remote image are dropped from the result.
                        if (exists) {
                            tempA.put("type", "image");
                            tempA.put("id", t);
                            tempA.put("content", caption);
                            body.put(tempA);
                        }
                    }
                }

                return body;
            }

            if (addText) {
                temp = new JSONObject();
                temp.put("type", "text");
                temp.put("content", content);
                body.put(temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return body;
    }

    /**
     * Puts the local rows back into the JSON structure.
     * 
     * @throws JSONException
     */
    public void regen() throws JSONException {
        // Rebuilds each block as a row with one column holding one block and writes it at the same
        // index. put at index i overwrites an existing entry, and an index equal to the length
        // appends.
        int rowCount = rows.size();
        for (int i = 0; i < rowCount; i++) {
            JSONObject block = new JSONObject();
            block.put("blocks", new JSONArray().put(rows.get(i)));

            JSONArray col_array = new JSONArray();
            col_array.put(0, block);

            JSONObject row = new JSONObject();
            row.put("columns", col_array);

            layout_rows.put(i, row);
        }

        // Storing the layout back matters when it was parsed from a string: the parsed object is
        // not yet part of body, so without this the edits would be lost.
        this.layout.put("rows", layout_rows);
        this.body.put("layout", layout);
    }

    @Override
    public String toString() {
        // Serializes after regen so that edits made through setTextBody are included; returns null
        // if regen fails.
        try {
            regen();
            return this.body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads only the first row, and an image there gives an empty string. With no rows at all,
     * rows.get(0) throws IndexOutOfBoundsException.
     */
    public String getTextBody() throws JSONException {
        JSONObject block = rows.get(0);
        if (block.getInt("type") == 2) {
            return block.getJSONObject("value").getString("html");
        } else if (block.getInt("type") == 5) {
            return "";
        }

        throw new JSONException("Type mismatch.");
    }

    /**
     * Adds a remote ImageData to the post for each image row, all sharing one creation time.
     * Example: url_base "U" and imageId "abc" give "U/item/abc?format=original". A row missing
     * imageId or description is skipped after its JSONException is printed.
     */
    public void addImageArrayBody(SquareSpaceContext context, Post data, String url_base) throws SQLException {
        int length = rows.size();
        Date date = Calendar.getInstance().getTime();
        for (int i = 0; i < length; i++) {
            try {
                if (rows.get(i).getInt("type") == 5) {
                    JSONObject obj = rows.get(i).getJSONObject("value");
                    ImageData image_data = new ImageData();

                    image_data.setFilePath(url_base + "/item/" + obj.getString("imageId") + "?format=original");
                    image_data.setCreatedOn(date);
                    image_data.setRemote(true);
                    image_data.setCaption(obj.getString("description"));

                    data.addImageDataObject(image_data, context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no rows, an empty text block is added first so the edit below has a target.
     */
    public void setTextBody(String text) throws JSONException {
        if (this.rows.isEmpty()) {
            JSONObject obj = new JSONObject();
            obj.put("type", 2);
            obj.put("value", new JSONObject());
            this.rows.add(obj);
        }

        JSONObject block = rows.get(0);
        // If the first row is an image, the html goes into that image's value object, and the same
        // object becomes the value of a new text block placed at the front, so both blocks share
        // it. Example: [image A, text B] becomes [text, image A, text B].
        if (block.getInt("type") == 2 || block.getInt("type") == 5) {
            JSONObject obj = block.getJSONObject("value");
            obj.put("html", text);
            if (block.getInt("type") == 5) {
                List<JSONObject> newArr = new ArrayList<JSONObject>();
                JSONObject val = new JSONObject();
                val.put("type", 2);
                val.put("value", obj);
                newArr.add(val);
                int length = this.rows.size();
                for (int i = 0; i < length; i++) {
                    newArr.add(this.rows.get(i));
                }

                this.rows = newArr;
            } else {
                this.rows.get(0).put("value", obj);
            }
        } else {
            throw new JSONException("Type mismatch.");
        }
    }
}
