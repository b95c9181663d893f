/*
 * Wraps a post body JSON object whose layout nests rows, columns, sub-rows, sub-columns and then
 * blocks, and gives a getter and a setter for each level. Each getter asks the getter one level up
 * for its parent and returns null when an index is past the end or a key is missing. Each setter
 * fetches its parent the same way, puts the new value in it and hands the parent to the setter
 * above, so every edit climbs to setLayoutRows and then setLayout. The no-index accessors, down to
 * getContent and setContent, use index 0 at every level and so reach the first block's html.
 */
package com.lorroza.android.v6;

import com.lorroza.android.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Body {

	public final static String INVALID = "This post is to complex to edit on your phone. View and delete are allowed.";

    /**
     * The whole post object, or null when makeBody failed to build one; toString serializes it.
     */
    private JSONObject body;
    /**
     * Parsed layout tree; edits keep going into this object even after setLayout has stored its
     * text form in body.
     */
    private JSONObject layout;
    /**
     * Top-level rows array and root of every indexed lookup; null when the layout or its rows key
     * is missing, which makes every indexed getter return null and every indexed setter write
     * nothing.
     */
    private JSONArray layout_rows;

    /**
     * Empty-content body of the same shape the two-argument overload builds.
     */
    public static Body makeBody(){
        return makeBody("", true);
    }
    /**
     * Builds the smallest tree the accessors can reach,
     * layout.rows[0].columns[0].rows[0].columns[0].blocks[0], with span 12 at both column levels
     * and one block of type 2 whose value.html holds the content and whose id has four groups from
     * getBlockId.
     */
    public static Body makeBody(String content, boolean content_is_html) {

        // Returned as is, with no backing object, if any put below throws.
        Body new_body = new Body(null);
        try {
            JSONObject value = new JSONObject();
            value.put("html", content);
            
            JSONObject block = new JSONObject();
            block.put("value", value);
            block.put("type", 2);
            block.put("id", Body.getBlockId(null, 4));

            JSONArray blocks = new JSONArray();
            blocks.put(block);

            JSONObject column = new JSONObject();
            column.put("span", 12);
            column.put("blocks", blocks);

            JSONArray json_columns = new JSONArray();
            json_columns.put(column);

            JSONObject row = new JSONObject();
            row.put("columns", json_columns);

            JSONArray columns_rows = new JSONArray();
            columns_rows.put(row);

            JSONObject columns_section = new JSONObject();
            columns_section.put("span", 12);
            columns_section.put("rows", columns_rows);

            JSONArray columns_section_rows = new JSONArray();
            columns_section_rows.put(columns_section);

            JSONObject section_columns_object = new JSONObject();
            section_columns_object.put("columns", columns_section_rows);

            JSONArray section_columns = new JSONArray();
            section_columns.put(section_columns_object);

            JSONObject layout_rows_object = new JSONObject();
            layout_rows_object.put("columns", 12);
            layout_rows_object.put("rows", section_columns);

            JSONObject new_body_object = new JSONObject();
            // The layout is put as an object here, while setLayout stores a string; the
            // constructor accepts both forms.
            new_body_object.put("layout", layout_rows_object);

            // Same html and raw values the constructor sets on any body that has a usable layout.
            new_body_object.put("html", "");
            new_body_object.put("raw", true);

            // Goes through the constructor so layout and layout_rows are read from the tree just
            // built.
            new_body = new Body(new_body_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new_body;
    }

    /**
     * Reads the layout and its rows out of the given object; null input leaves all three fields
     * null.
     */
    private Body(JSONObject body_object){
        this.body = body_object;
        if (body != null){
            layout = body.optJSONObject("layout");

            // layout isn't always an object, so check for its existence as a string
            if (layout == null){
                // When this text does not parse as a JSON object, the exception is only logged and
                // layout stays null, so the body gets no rows.
                String layout_string = body.optString("layout");
                if (layout_string != null){
                    try {
                        layout = new JSONObject(layout_string);
                    } catch (Exception e){
                        AppUtils.logI(
                                "expected error if getting post: "+e.getMessage()
                        );
                    }
                }
            }
        }

        if (layout != null){
            try {
                // If rows is absent, the exception also skips the two puts, so html and raw are
                // changed only when the rows array exists.
                this.layout_rows = layout.getJSONArray("rows");
                body.put("html", "");
                body.put("raw", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the current layout field into body.layout as a string, so after any setter the body
     * holds text rather than the object; edits made to the live tree later reach toString only
     * when this runs again.
     */
    public void setLayout(){
        if (body != null){
            try {
                body.put("layout", layout.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the given object's text in body but leaves the layout field as it was, so any later
     * indexed setter, which ends in setLayout(), writes the old field's text back over it.
     */
    public void setLayout(JSONObject layout) {
        if (body != null){
            try {
                body.put("layout", layout.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reattaches layout_rows under layout.rows and reserializes; every indexed setter chain ends
     * here.
     */
    public void setLayoutRows(){
        if (layout != null) {
            try {
                layout.put("rows", layout_rows);
                setLayout();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLayoutRows(JSONArray rows){
        if (layout != null) {
            try {
                // the rows read and edited from now on
                layout_rows = rows;
                layout.put("rows", rows);
                setLayout();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the row object held in the tree at that index, or null when there are no rows or the
     * index is at or past the end.
     */
    public JSONObject getLayoutRowsRow(int row_index){
        JSONObject row = null;

        if ((layout_rows != null) && (row_index < layout_rows.length())){
            try {
                row = layout_rows.getJSONObject(row_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return row;
    }

    public void setLayoutRowsRow(int row_index, JSONObject row){
        if (layout_rows != null) {
            try {
                // With org.json, a put past the end pads the array with nulls up to the index.
                layout_rows.put(row_index, row);
                setLayoutRows();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each getter from here down adds one index: it fetches the parent through the getter above,
     * then reads one key, and a missing key throws inside the try and yields null.
     */
    public JSONArray getLayoutRowsRowColumns(int row_index){
        JSONArray columns =  null;
        JSONObject row = getLayoutRowsRow(row_index);
        if (row != null){
            try {
                columns = row.getJSONArray("columns");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return columns;
    }

    /**
     * Each setter from here down replaces one key in the parent fetched by the matching getter and
     * passes that parent to the setter one level up, so a call makes one put per level before
     * setLayoutRows. When the parent does not exist, nothing is written.
     */
    public void setLayoutRowsRowColumns(int row_index,
                                        JSONArray columns){
        JSONObject row = getLayoutRowsRow(row_index);
        if (row != null){
            try {
                row.put("columns", columns);
                setLayoutRowsRow(row_index, row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getLayoutRowsRowColumnsColumn(int row_index, int column_index){
        JSONObject column = null;

        JSONArray columns = getLayoutRowsRowColumns(row_index);
        if ((columns != null) && (columns.length() > column_index)) {
            try {
                column = columns.getJSONObject(column_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return column;
    }

    public void setLayoutRowsRowColumnsColumn(int row_index,
                                              int column_index,
                                              JSONObject column){
        JSONArray columns = getLayoutRowsRowColumns(row_index);
        if (columns != null){
            try {
                columns.put(column_index, column);
                setLayoutRowsRowColumns(row_index, columns);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public JSONArray getLayoutRowsRowColumnsColumnRows(int row_index,
                                                       int column_index){
        JSONArray rows = null;
        JSONObject column = getLayoutRowsRowColumnsColumn(
                row_index, column_index);
        if (column != null){
            try {
                rows = column.getJSONArray("rows");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rows;
    }

    public void setLayoutRowsRowColumnsColumnRows(int row_index,
                                                  int column_index,
                                                  JSONArray rows){
        JSONObject column = getLayoutRowsRowColumnsColumn(
                row_index, column_index);
        if (column != null){
            try {
                column.put("rows", rows);
                setLayoutRowsRowColumnsColumn(row_index,
                        column_index, column);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getLayoutRowsRowColumnsColumnRowsRow(int row_index,
                                                           int column_index,
                                                           int sub_row_index){
        JSONObject row = null;

        JSONArray rows = getLayoutRowsRowColumnsColumnRows(row_index,
                column_index);
        if ((rows != null) && (rows.length() > sub_row_index)) {
            try {
                row = rows.getJSONObject(sub_row_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return row;
    }

    public void setLayoutRowsRowColumnsColumnRowsRow(int row_index,
                                                     int column_index,
                                                     int sub_row_index,
                                                     JSONObject row){
        JSONArray rows = getLayoutRowsRowColumnsColumnRows(row_index,
                column_index);
        if (rows != null){
            try {
                rows.put(sub_row_index, row);
                setLayoutRowsRowColumnsColumnRows(row_index,
                        column_index, rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONArray getLayoutRowsRowColumnsColumnRowsRowColumns(
            int row_index,
            int column_index,
            int sub_row_index){
        JSONArray columns = null;
        JSONObject row = getLayoutRowsRowColumnsColumnRowsRow(row_index,
                column_index, sub_row_index);
        if (row != null){
            try {
                columns = row.getJSONArray("columns");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return columns;
    }

    public void setLayoutRowsRowColumnsColumnRowsRowColumns(
            int row_index,
            int column_index,
            int sub_row_index,
            JSONArray columns){
        JSONObject row = getLayoutRowsRowColumnsColumnRowsRow(row_index,
                column_index, sub_row_index);
        if (row != null){
            try {
                row.put("columns", columns);
                setLayoutRowsRowColumnsColumnRowsRow(row_index,
                        column_index, sub_row_index, row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getLayoutRowsRowColumnsColumnRowsRowColumnsColumn(
            int row_index,
            int column_index,
            int sub_row_index,
            int sub_column_index){
        JSONObject column = null;

        JSONArray columns = getLayoutRowsRowColumnsColumnRowsRowColumns(
                row_index, column_index, sub_row_index);
        if ((columns != null) && (columns.length() > sub_column_index)) {
            try {
                column = columns.getJSONObject(sub_column_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return column;
    }

    public void setLayoutRowsRowColumnsColumnRowsRowColumnsColumn(
            int row_index,
            int column_index,
            int sub_row_index,
            int sub_column_index,
            JSONObject column ){
        JSONArray columns = getLayoutRowsRowColumnsColumnRowsRowColumns(
                row_index, column_index, sub_row_index);
        if (columns != null){
            try {
                columns.put(sub_column_index, column);
                setLayoutRowsRowColumnsColumnRowsRowColumns(
                        row_index, column_index, sub_row_index, columns);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks array of the column at the fourth level, the deepest container in the layout tree.
     */
    public JSONArray getBlocks(
            int row_index,
            int column_index,
            int sub_row_index,
            int sub_column_index){
        JSONArray blocks = null;
        JSONObject column = getLayoutRowsRowColumnsColumnRowsRowColumnsColumn(
                row_index, column_index, sub_row_index, sub_column_index);
        if (column != null){
            try {
                blocks = column.getJSONArray("blocks");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return blocks;
    }

    public void setBlocks(
            int row_index,
            int column_index,
            int sub_row_index,
            int sub_column_index,
            JSONArray blocks){
        JSONObject column = getLayoutRowsRowColumnsColumnRowsRowColumnsColumn(
                row_index, column_index, sub_row_index, sub_column_index);
        if (column != null){
            try {
                column.put("blocks", blocks);
                setLayoutRowsRowColumnsColumnRowsRowColumnsColumn(
                        row_index, column_index, sub_row_index,
                        sub_column_index, column);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getBlock(int row_index,
                               int column_index,
                               int sub_row_index,
                               int sub_column_index,
                               int block_index){
        JSONObject block = null;
        JSONArray blocks = getBlocks(row_index, column_index,
                sub_row_index, sub_column_index);
        if ((blocks != null) && (block_index < blocks.length())){
            try {
                block = blocks.getJSONObject(block_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return block;
    }

    public void setBlock(int row_index,
                               int column_index,
                               int sub_row_index,
                               int sub_column_index,
                               int block_index,
                         JSONObject block){
        JSONArray blocks = getBlocks(row_index, column_index,
                sub_row_index, sub_column_index);
        if (blocks != null){
            try {
                // Refuses to write when the column holds more than one block: the exception is
                // thrown and caught right here, so the call returns with nothing changed. With
                // zero or one block it passes, and put at index 0 on an empty array appends.
                if (blocks.length() > 1) {
                    throw new JSONException("Size mismatch, cannot parse multiple blocks.");
                }
                blocks.put(block_index, block);
                setBlocks(row_index, column_index,
                        sub_row_index, sub_column_index, blocks);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //assumes only 1 block
    public JSONObject getValue(){
        JSONObject value = null;

        // Block 0 at index 0 of every level, through getBlock().
        JSONObject block = getBlock();
        if (block != null){
            try {
                value = block.getJSONObject("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Reads value.html of the first block; returns null when any level is missing, and on a
     * missing html key it also logs the value object.
     */
    public String getContent(){
        String content_html = null;

        JSONObject value = getValue();
        if (value != null){
            try {
                content_html = value.getString("html");
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.logD(value.toString());
            }
        }
        return content_html;
    }

    /**
     * Puts the html into the value object in the tree, then pushes it back through setValue,
     * setBlock and the whole setter chain so the layout text is rewritten. If the column holds
     * several blocks, setBlock writes nothing, yet the html is already in the live layout and
     * shows up in toString only after a later setLayout.
     */
    public void setContent(String content_html){
        JSONObject value = getValue();
        if (value != null){
            try {
                value.put("html", content_html);
                setValue(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setValue(JSONObject value){
        JSONObject block = getBlock();
        if (block != null){
            try {
                block.put("value", value);
                setBlock(block);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes the whole body, with the layout in whichever form, object or string, it holds at
     * that moment.
     */
    @Override
    public String toString(){
        return this.body.toString();
    }

    /**
     * Shortcut for index 0 at all five levels; getValue, setValue and setBlock(JSONObject) go
     * through this.
     */
    public JSONObject getBlock(){
        return getBlock(0,
                0,
                0,
                0,
                0);
    }

    public void setBlock(JSONObject new_block){
        setBlock(0,
                0,
                0,
                0,
                0,
                new_block);
    }

    /**
     * Builds an id of depth groups of four lowercase hex digits by recursion, appending one group
     * per level until depth reaches 0. For example, depth 4 gives 16 digits, and depth 0 returns
     * the prefix unchanged. A null prefix starts from the empty string.
     */
    public static String getBlockId(String id_sofar,
                                    int depth){
        if (id_sofar == null) {
            id_sofar = "";
        }
        
        if (depth != 0) {
            // (1 + random) * 65536 lies between 65536 and 131072, so its hex form has five digits
            // starting with 1, which substring(1) drops. For example, random 0.5 gives 98304,
            // which is hex 18000, so the group is 8000. A round up to exactly 131072 gives 20000
            // and the group 0000.
            String new_dec = Long.toHexString(
                    Math.round((1.0 + Math.random()) * 65536)
                            | 0L);
            
            id_sofar = Body.getBlockId(
                    id_sofar + new_dec.substring(1), 
                    depth - 1);
        }
        
        return id_sofar;
    }
}
