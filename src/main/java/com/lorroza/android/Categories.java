/*
 * Lets the user pick categories for a post and hands the picks back to the caller as an activity
 * result. callMe starts the screen for a result with the current category names. onCreate builds a
 * HolderNode for each default category of the active blog and, for v6 users, for each remote
 * category too, checking a node when it matches a passed-in name. Row clicks flip the node's flag,
 * and the add dialog appends a checked node and saves it as a default category. OK returns the
 * checked names as a String array under "cats"; Cancel returns RESULT_CANCELED.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DefaultCategory;
import com.lorroza.android.protoapp.AccountManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Categories extends AbstractActiveAccountSquareSpaceActivity {
    /**
     * One node per row, in row order; the adapter shares this list, so any change to it must be
     * followed by notifyDataSetChanged.
     */
    private List<HolderNode> cats = new ArrayList<HolderNode>();
    /**
     * Names sent by the caller, or null when no "cats" extra was given; used only to set the
     * initial checks.
     */
    private List<String> catsL;
    private ListView uiList;
    /**
     * Created on the main thread at the end of onCreate, and used to post list changes from the
     * add dialog.
     */
    private Handler uiUpdate;
    private CatAdapter myAdap = null;
    private Button okCat = null;
    private Button addCat = null;
    private Button cancelCat = null;
    private Blog blog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories);

        SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
            R.drawable.action_bar_logo_compose,  // Icon
            null,  // No call-to-action
            "Categories");  // Title

        Bundle extras = this.getIntent().getExtras();
        // The cast is unchecked; callMe stores the caller's List as a Serializable extra.
        if (extras != null && extras.get("cats") != null) catsL = (List<String>) extras.get("cats");

        boolean isChecked;

        // A v6 collection has no Blog row until its posts are fetched: its stored categories alone
        // are listed, under the collection the app shows.
        blog = getActiveBlog();
        if (blog == null) {
            blog = new Blog();
            blog.setBlogId(AccountManager.getInstance().shownCollectionId(this));
        }

        // A name is checked if any passed-in name matches it ignoring case, so "news" checks a
        // category titled "News". A title that is both a default and a remote category becomes two
        // rows, and both get checked.
        for (DefaultCategory dc : blog.getDefaultCategories(this)) {
            isChecked = false;
            if (catsL != null && catsL.size() > 0) {
                for (String sCat : catsL) {
                    if (dc.getTitle().equalsIgnoreCase(sCat)) isChecked = true;
                }
            }
            cats.add(new HolderNode(dc.getTitle(), isChecked));
        }

        if (getActiveUser().isV6()) { // add the remote blog categories

            for (String c : blog.getCategories()) {
                isChecked = false;
                if (catsL != null && catsL.size() > 0) {
                    for (String sCat : catsL) {
                        if (c.equalsIgnoreCase(sCat)) isChecked = true;
                    }
                }
                cats.add(new HolderNode(c, isChecked));
            }

        }

        uiList = (ListView) this.findViewById(android.R.id.list);
        uiList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        myAdap = new CatAdapter(this, R.layout.category_row, cats);
        uiList.setAdapter(myAdap);

        uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {    

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The checkbox and the node are flipped together: the checkbox gives feedback at
                // once, while the node is what handleOK reads and what getView uses when it
                // redraws a recycled row.
                CheckBox rowCheck = (CheckBox) view.findViewById(R.id.rowCheck);
                if (rowCheck.isChecked()) {
                    rowCheck.setChecked(false);
                    cats.get(i).checked = false;
                } else {
                    rowCheck.setChecked(true);
                    cats.get(i).checked = true;   
                }

            }

        });

        okCat = (Button) this.findViewById(R.id.okCat);

        okCat.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleOK();
            }

        });

        addCat = (Button) this.findViewById(R.id.addCat);

        addCat.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                addCat();
            }

        });

        cancelCat = (Button) this.findViewById(R.id.cancelCat);

        cancelCat.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                Categories.this.setResult(Activity.RESULT_CANCELED, null);
                Categories.this.finish();   
            }

        });

        uiUpdate = new Handler();

    }

    /**
     * Copies the checked values into an array in list order; with nothing checked the caller gets
     * an empty array, not null.
     */
    public void handleOK() {
        String[] data;
        ArrayList<String> temp = new ArrayList<String>();
        for (HolderNode mynode : cats) {
            if (mynode.checked) {
                temp.add(mynode.value);
            }
        }
        data = new String[temp.size()];
        for (int w = 0; w < temp.size(); w++) {
            data[w] = temp.get(w);
        }
        Intent myresult = new Intent();
        myresult.putExtra("cats", data);
        this.setResult(Activity.RESULT_OK, myresult);
        this.finish();
    }

    /**
     * The EditText is read when the posted runnable runs, after the dialog has closed, so the
     * added name is whatever the field holds then; an empty field adds an empty name.
     */
    private void addCat() {
        final EditText catName;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Add Category");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View catView = inflater.inflate(R.layout.category_list, null);
        alert.setView(catView);
        catName = (EditText) catView.findViewById(R.id.addCategoryName);

        alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                uiUpdate.post(new Runnable() {

                    @Override
                    public void run() {
                        // The new row starts checked, so OK returns it without another click.
                        cats.add(new HolderNode(catName.getText().toString(), true));
                        ((ArrayAdapter<HolderNode>) uiList.getAdapter()).notifyDataSetChanged();
                        // Saved as a default category for the blog (v6: collection) listed here, so
                        // it is listed on the next visit too.
                        blog.addDefaultCategory(Categories.this,
                            catName.getText().toString(), blog.getBlogId());

                    }

                });
                dialogInterface.dismiss();
            }

        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

        });

        AlertDialog myalert = alert.create();
        myalert.setCanceledOnTouchOutside(true);
        myalert.show();

        // getButton returns the buttons only once the dialog exists, so this styling must come
        // after show(); BUTTON1 is the positive "Add" button and BUTTON2 the negative one.
        Button yes = myalert.getButton(DialogInterface.BUTTON1);
        yes.setBackgroundResource(R.drawable.button_light_default);
        yes.setTextColor(Color.BLACK);

        Button no = myalert.getButton(DialogInterface.BUTTON2);
        no.setBackgroundResource(R.drawable.button_light_default);
        no.setTextColor(Color.BLACK);

    }

    public class HolderNode {
        public String value = null;
        public boolean checked = false;

        public HolderNode(String value, boolean checked) {
            this.value = value;
            this.checked = checked;
        }
    }

    public class CatAdapter extends ArrayAdapter<HolderNode> {
        private List<HolderNode> items;

        public CatAdapter(Context context, int textViewResourceId, List<HolderNode> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Reuses convertView when one is given, but always rebinds the text and checkbox from the
         * node at this position, so a recycled row never keeps another row's check state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) Categories.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.category_row, null);
            }

            TextView item = (TextView) v.findViewById(R.id.catItem);
            item.setText(items.get(position).value);

            CheckBox cb = (CheckBox) v.findViewById(R.id.rowCheck);
            if (items.get(position).checked) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

            return v;

        }

    }

    @Override
    protected Integer getActiveTab() {
        // Reports the post icon's constant as this screen's active tab.
        return SquareSpaceActivityHelper.ICO_BAR_POST;
    }

    @Override
    protected void notifyEvent(Intent binderIntent, String event) {}

    /**
     * The list is passed as a Serializable extra, so its runtime type must be serializable; the
     * picks come back through onActivityResult with the given request code.
     */
    public static void callMe(Activity sourceActivity, List<String> cats, int code) {
        Intent editPost = new Intent(sourceActivity, Categories.class);
        editPost.putExtra("cats", (Serializable) cats);
        editPost.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        sourceActivity.startActivityForResult(editPost, code);
    }

}
