/*
 * Shows a pull-to-refresh list of content rows inside a tab container, lets one row at a time be
 * selected to show its links, and reloads data locally or from the server. onStartDataReady and
 * refreshAllContent start a ContentDisplayer, whose runProcess fills contentArray from the
 * subclass's getData and whose updateUi binds it to BaseContentAdapter. refresh starts the
 * subclass's server fetch, and notifyEvent then ends the pull spinner and reloads the list.
 * Selection lives in selectIndexCurr and selectIndexPrev plus two animation flags;
 * changeSelectedItem sets them and getView reads them to animate the new row in and the old one
 * out.
 */
package com.lorroza.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.markupartist.android.widget.PullToRefreshListView;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.BaseContent;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Base activity for the tabbed lists of content.
 */
public abstract class AbstractTabbedHostActivity extends
        AbstractActiveAccountSquareSpaceActivity implements ListExtremity.ListDataProvider {

    /**
     * Row holder kept in each body row's tag so a recycled row skips its findViewById lookups;
     * subclasses can supply a larger holder through getViewObjectsInstance.
     */
    protected class ViewObjects {

        TextView contentTop;
        TextView contentMain;
        TextView contentSummary;
        ImageView typeIcon;

    }

    /**
     * Reads its rows from its own items field, which refreshListView reassigns directly, so what
     * the list shows follows that field rather than the list handed to the ArrayAdapter
     * constructor.
     */
    public class BaseContentAdapter extends ArrayAdapter<BaseContent> {

        /**
         * May be null, since refreshListView copies contentArray into it; getItems stands in an
         * empty list in that case.
         */
        private List<BaseContent> items;

        public BaseContentAdapter(Context context, int textViewResourceId,
                                  List<BaseContent> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * With items null this gives 0, because ensureItems first replaces the null with an empty
         * list.
         */
        public int getCount() {
            return getItems().size();
        }

        private List<BaseContent> getItems() {
            ensureItems();
            return items;
        }

        private void ensureItems() {
            if (items == null) {
                items = new ArrayList<BaseContent>();
            }
        }

        /**
         * The selected row, and a previously selected row still fading out, get a fresh links view
         * from fillRowLinks on every call; all other rows get a recycled or new body row filled
         * from the item.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;
            ViewObjects vo = null;

            BaseContent item = getItems().get(position);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // the selected row (or the one being deselected) shows its links instead of the body
            if (selectIndexCurr != null && position == selectIndexCurr
                    || selectIndexPrev != null && position == selectIndexPrev
                    && unloadingSelectedRowPrev) {

                AppUtils.logI("filling row links");
                v = fillRowLinks(vi, item);

                final ViewGroup group = (ViewGroup) v;

                // Only the newly selected row plays the move-up animation, and only while
                // loadingSelectedRowCurr is set, so rebinding the row later shows the links
                // without replaying it.
                if (selectIndexCurr != null && position == selectIndexCurr
                        && loadingSelectedRowCurr) {

                    final LayoutAnimationController layoutAni = AnimationUtils
                            .loadLayoutAnimation(AbstractTabbedHostActivity.this,
                                    R.anim.moveup_layout);

                    layoutAni.getAnimation().setAnimationListener(
                            new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation arg0) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    AppUtils.logI("onAnimationEnd");
                                    loadingSelectedRowCurr = false;
                                    // Swapping in an empty layout animation stops the move-up from
                                    // running again when the same view group lays out its children
                                    // once more.
                                    group.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(AbstractTabbedHostActivity.this, R.anim.nothing_layout));
                                }
                            });

                    group.setLayoutAnimation(layoutAni);
                } else if (selectIndexPrev != null && position == selectIndexPrev
                        && unloadingSelectedRowPrev) {

                    // The row that lost the selection keeps showing its links until this fade-out
                    // ends; only then does it turn back into a normal body row.
                    Animation.AnimationListener listener = new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // The flag must be cleared before the refresh, or getView would take
                            // the links path again for this row and start a new fade-out on every
                            // pass.
                            unloadingSelectedRowPrev = false;
                            refreshListView();
                        }
                    };

                    Animation out = AnimationUtils.loadAnimation(
                            AbstractTabbedHostActivity.this, R.anim.fade_out_fast);
                    out.setAnimationListener(listener);
                    v.startAnimation(out);
                }
            } else {
                // Only a view with a contentTop child is treated as a body row whose tag holds
                // ViewObjects; any other recycled view, such as a links view, leads to a fresh
                // inflate.
                if (convertView != null
                        && convertView.findViewById(R.id.contentTop) != null) {
                    v = convertView;
                    vo = (ViewObjects) v.getTag();
                } else {
                    v = vi.inflate(R.layout.base_content_row, null);
                    vo = getViewObjectsInstance();
                    populateViewObjects(v, vo);
                    v.setTag(vo);
                }

                String top = null;
                String main = null;
                String summary = null;
                boolean draft = false;

                // A null item leaves all three texts null and draft false, so the row still
                // renders with the normal colours.
                if (item != null) {
                    top = item.getContentTop();
                    main = item.getContentMain();
                    summary = item.getContentSummary1();
                    draft = item.isDisplayDraft();
                }

                // images in the summary HTML are replaced by an empty drawable
                Html.ImageGetter imgGetter = new Html.ImageGetter() {

					// Zero bounds make each image in the summary take no space, so only its text
					// remains.
					public Drawable getDrawable(String arg0) {
						Drawable d = getResources().getDrawable(
								R.drawable.transparent_background);
						d.setBounds(0, 0, 0, 0);

						return d;
					}
                };

                // Tags that Html does not know reach this handler and are ignored; the text inside
                // them is kept.
                Html.TagHandler tagHandler = new Html.TagHandler() {

                    @Override
                    public void handleTag(boolean arg0, String arg1,
                                          Editable arg2, XMLReader arg3) {
                    }
                };

                ActivityUtils.fillFieldText(vo.contentTop, top);
                ActivityUtils.fillFieldText(vo.contentMain, main);
                // An empty string rather than null is passed when there is no summary.
                CharSequence sqmCs = "";
                if (summary != null) {
                    sqmCs = Html.fromHtml(summary, imgGetter, tagHandler);

                }
                ActivityUtils.fillFieldText(vo.contentSummary, sqmCs);
                // Draft items use the draft variants of the same medium and dark colours on all
                // three fields.
                vo.contentTop.setTextColor(getResources().getColor(
                        draft ? R.color.ss_row_text_med_draft
                                : R.color.ss_row_text_med));
                vo.contentMain.setTextColor(getResources().getColor(
                        draft ? R.color.ss_row_text_dark_draft
                                : R.color.ss_row_text_dark));
                vo.contentSummary.setTextColor(getResources().getColor(
                        draft ? R.color.ss_row_text_med_draft
                                : R.color.ss_row_text_med));

                // Runs after the shared fields are filled, so a subclass can override any of them
                // or fill extra views in the row.
                fillRowBodyCustom(v, item);
            }

            return v;
        }


    }

    /**
     * On its first successful run it creates the adapter and wires the click handlers; every later
     * run only swaps the new data into the existing adapter.
     */
    private class ContentDisplayer extends LongRunningActivityProcess {

        public ContentDisplayer(boolean showBusyIndicator,
                                boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
            super(showBusyIndicator, autoCloseBusyIndicator,
                    busyIndicatorMessage);

        }

        @Override
        public void runProcess() {
            // Replaces contentArray with whatever getData returns, null included.
            contentArray = getData();
        }

        @Override
        public void updateUi() {
            // A null result skips binding and the footer, leaving showHideNoContent to show the
            // noJournals view.
            if (contentArray != null) {
                if (contentAdapter == null) {
                    contentAdapter = new BaseContentAdapter(AbstractTabbedHostActivity.this,
                            R.layout.base_content_row, contentArray);

                    contentListView.setAdapter(contentAdapter);
                    contentListView
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    // the pull-to-refresh header takes the first position
                                    position = position - 1;
                                    // Positions outside the data clear the selection: with 3 items
                                    // the header arrives as 0 and becomes -1, and the footer
                                    // arrives as 4 and becomes 3, which equals the size.
                                    if (position < 0
                                            || position >= contentArray.size()) {
                                        clearSelected();
                                    } else {
                                        onListItemClicked(position);
                                    }
                                }
                            });

                    contentListView
                            .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                @Override
                                public boolean onItemLongClick(
                                        AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                                    // Same header offset and bounds as the click handler;
                                    // returning false for the header or footer leaves the long
                                    // press unconsumed.
                                    position = position - 1;
                                    if (position < 0
                                            || position >= contentArray.size()) {
                                        clearSelected();
                                        return false;
                                    } else {
                                        showMenuInListItem(position);
                                        return true;
                                    }

                                }
                            });
                } else {
                    refreshListView();
                }

                // Subclass hooks run after the adapter holds the new data; setupFooter then
                // rebinds the footer so it can read the current canGetMore.
                dataLoaded();
                resetLoadFlags();
                setupFooter(listFooter);
            }
            showHideNoContent();

        }
    }

    // **********************************************************************************************
    // Database helper, standard ormlite pattern
    // **********************************************************************************************
    private DatabaseHelper dh = null;

    /**
     * Releases only a helper this activity actually acquired, keeping OpenHelperManager's acquire
     * and release calls paired.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dh != null) {
            OpenHelperManager.releaseHelper();
            dh = null;
        }
    }

    /**
     * Acquired on first use and kept until onDestroy.
     */
    @Override
    public DatabaseHelper getDatabaseHelper() {
        if (dh == null) {
            dh = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dh;
    }

    /**
     * Bundle key for the selected row index; a missing key is read back as -1.
     */
    private static final String STATE_SELECTED_INDEX = "selectedIndex";

    // **********************************************************************************************
    // Instance vars
    // **********************************************************************************************
    private BaseContentAdapter contentAdapter;
    /**
     * Null means nothing was loaded, while an empty list means loading worked but found no
     * content; showHideNoContent shows a different view for each.
     */
    protected List<BaseContent> contentArray;
    private ListView contentListView;
    protected ListExtremity listFooter;
    /**
     * Read by the footer through canGetMore; subclasses set it when more content can be fetched.
     */
    protected boolean canGetMore = false;
    protected Integer lastSelectedIndex;
    /**
     * Index that held the selection before the last changeSelectedItem; its row keeps its links
     * while unloadingSelectedRowPrev is true.
     */
    protected Integer selectIndexPrev;
    protected Integer selectIndexCurr;
    /**
     * True from selecting a row until its move-up animation ends.
     */
    protected boolean loadingSelectedRowCurr;
    /**
     * True from deselecting a row until its fade-out ends.
     */
    protected boolean unloadingSelectedRowPrev;
    protected SharedPreferences prefsRead;

    // **********************************************************************************************
    // Overrides
    // **********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentListView = (ListView) findViewById(R.id.contentListView);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer is inflated without a parent and added below the rows, so it takes the
        // position after the last content item.
        listFooter = (ListExtremity) inflater.inflate(R.layout.list_footer, null);
        setupFooter(listFooter);
        contentListView.addFooterView(listFooter);
        prefsRead = PreferenceManager
                .getDefaultSharedPreferences(AbstractTabbedHostActivity.this);

        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position recorded while a row is selected, used as the baseline for
            // deciding that the user scrolled away; null when nothing is selected.
            private Integer lastFirstVis = null;

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView arg0, int firstVis, int arg2,
                                 int arg3) {

                // scrolling away deselects the current row
                if (lastFirstVis != null) {
                    if (selectIndexCurr != null) {
                        // Example: the baseline is 5 and a scroll makes 6 the first visible
                        // position; the difference of 1 clears the selection.
                        if (Math.abs(lastFirstVis - firstVis) >= 1) {
                            changeSelectedItem(null);
                            refreshListView();
                        }
                    }
                }
                // The first scroll callback after a selection sets the baseline, so a selection
                // does not react to the scroll already in progress.
                if (selectIndexCurr != null && lastFirstVis == null) {
                    lastFirstVis = firstVis;
                }
                // Resetting here gives the next selection a fresh baseline.
                if (selectIndexCurr == null) {
                    lastFirstVis = null;
                }
            }
        });

        ((PullToRefreshListView) contentListView)
                .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull refresh passes false, so no progress dialog appears on top of the
                        // list header's own indicator.
                        refresh(false);
                    }
                });

        // The -1 default marks a missing key, so a saved index of 0 is still restored.
        if (savedInstanceState != null
                && savedInstanceState.getInt(STATE_SELECTED_INDEX, -1) > -1) {
            changeSelectedItem(savedInstanceState.getInt(STATE_SELECTED_INDEX,
                    -1));
        }
    }

    /**
     * The callbacks are handed to the parent on every resume; the parent has to be a
     * PostCommentTabContainer or the cast throws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((PostCommentTabContainer) getParent())
                .setDataListener(new Runnable() {

                    public void run() {
                        onStartDataReady();
                    }
                });

        ((PostCommentTabContainer) getParent())
                .setRefreshListener(new Runnable() {

                    public void run() {
                        // Without network access the user only sees a toast and no fetch starts.
                        if (!hasNetworkAccess()) {
                            Toast.makeText(
                                    AbstractTabbedHostActivity.this,
                                    "Failed. No data connection.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            refresh();
                        }
                    }
                });

    }

    public boolean canGetMore() {
        return canGetMore;
    }

    /**
     * The footer asks this activity whether more can be loaded and calls beginLoadMore on its
     * action; a TransientException from that call is caught here and goes no further.
     */
    protected void setupFooter(ListExtremity view) {
        view.setListDataProvider(this);
        view.setActionListener(new Runnable() {
            @Override
            public void run() {
                try {
                    beginLoadMore();
                } catch (TransientException e) {
                }
            }
        });
    }

    protected abstract void beginLoadMore() throws TransientException;

    /**
     * An index is saved only when a row is selected, which onCreate restores through
     * changeSelectedItem.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectIndexCurr != null) {
            outState.putInt(STATE_SELECTED_INDEX, selectIndexCurr);
        }
    }

    /**
     * Example: row 2 is selected and row 5 is chosen; prev becomes 2 with unloading set, curr
     * becomes 5 with loading set, and the refresh makes row 5 animate in while row 2 fades out.
     * Passing null clears the selection and only sets the unloading flag.
     */
    protected void changeSelectedItem(Integer newItemIndex) {
        selectIndexPrev = selectIndexCurr;
        selectIndexCurr = newItemIndex;

        if (selectIndexCurr != null) {
            loadingSelectedRowCurr = true;
        }
        if (selectIndexPrev != null) {
            unloadingSelectedRowPrev = true;
        }

        refreshListView();
    }

    /**
     * With no blogs on the account no load starts, and the empty views are chosen from whatever
     * contentArray holds.
     */
    @Override
    protected void onStartDataReady() {
        AccountManager am = AccountManager.getInstance();
        if (am.hasBlogs(this)) {
            startLongRunningProcess(new ContentDisplayer(false, true,
                    "Refreshing..."));
        } else {
            showHideNoContent();
        }
    }

    protected abstract List<BaseContent> getData();

    /**
     * Default click and long press both select the row; subclasses can override either.
     */
    protected void onListItemClicked(int position) {
        showMenuInListItem(position);
    }

    protected void showMenuInListItem(int position) {
        changeSelectedItem(position);
    }

    protected abstract int getAvailableContentCount(SquareSpaceContext ssc);

    protected void dataLoaded() {
    }

    /**
     * Before the first ContentDisplayer run contentAdapter is null, so the assignment throws and
     * the catch leaves the list untouched; any other failure resets the adapter to an empty list.
     */
    void refreshListView() {

        try {
            contentAdapter.items = contentArray;
            contentAdapter.notifyDataSetChanged();
            showHideNoContent();
        } catch (Exception e) {
            if (contentAdapter != null) {
                contentAdapter.items = new ArrayList<BaseContent>();
            }
        }
    }

    /**
     * Exactly one of the three views is visible: noJournals for null data, noEntities for an empty
     * list, the list itself otherwise.
     */
    private void showHideNoContent() {
        if (contentArray == null) {
            findViewById(R.id.contentListView).setVisibility(View.GONE);
            findViewById(R.id.noEntities).setVisibility(View.GONE);
            findViewById(R.id.noJournals).setVisibility(View.VISIBLE);
        } else if (contentArray.size() == 0) {
            findViewById(R.id.contentListView).setVisibility(View.GONE);
            findViewById(R.id.noEntities).setVisibility(View.VISIBLE);
            findViewById(R.id.noJournals).setVisibility(View.GONE);
        } else {
            findViewById(R.id.contentListView).setVisibility(View.VISIBLE);
            findViewById(R.id.noEntities).setVisibility(View.GONE);
            findViewById(R.id.noJournals).setVisibility(View.GONE);
        }
    }

    /**
     * Called once a server fetch is done, or by refresh when it could not start; it stops both
     * loading indicators and then reloads the list from local data.
     */
    @Override
    protected void notifyEvent(Intent intent, String eventKey) {
        ((PullToRefreshListView) contentListView).onRefreshComplete();
        listFooter.setIsFetching(false);
        refreshAllContent();
    }

    /**
     * Back is handled by the parent tab container instead of closing only this tab.
     */
    @Override
    public void onBackPressed() {
        getParent().onBackPressed();
    }

    protected void clearSelected() {
        changeSelectedItem(null);
    }

    @Override
    public void refresh() {
        refresh(true);
    }

    public void refresh(boolean showDialog) {
        // Only starts the server fetch. The list is reloaded once notifyEvent fires, which
        // updateUi does itself when the fetch could not start.
        startLongRunningProcess(new LongRunningActivityProcess(showDialog, false,
                "Refreshing from server...") {

            // Set in runProcess and read in updateUi of the same process.
            boolean failed;

            @Override
            public void runProcess() {
                try {
                    beginRefreshFromServer();
                } catch (TransientException e) {
                    AppUtils.logI("", e);
                    failed = true;
                }
            }

            @Override
            public void updateUi() {
                if (failed) {
                    notifyEvent(null, null);
                }
            }
        });
    }

    protected abstract void beginRefreshFromServer() throws TransientException;

    /**
     * Reloads from local data with no busy indicator shown.
     */
    protected void refreshAllContent() {
        startLongRunningProcess(new ContentDisplayer(false, true,
                "Refreshing..."));
        AppUtils.logI("refreshAllContent");
    }

    protected void resetLoadFlags() {
    }

    /**
     * Called for every body row after its shared fields are filled.
     */
    protected abstract void fillRowBodyCustom(View bodyContainer,
                                              BaseContent item);

    /**
     * Called on every getView for a selected row or a row fading out; the returned view is cast to
     * ViewGroup, so it has to be one.
     */
    protected abstract View fillRowLinks(LayoutInflater vi, BaseContent item);

    protected ViewObjects getViewObjectsInstance() {
        return new ViewObjects();
    }

    /**
     * The summary is fixed at two lines with an ellipsis at the end; an override has to fill
     * contentTop, contentMain and contentSummary, since getView writes to all three.
     */
    protected void populateViewObjects(View viewBase, ViewObjects vos) {
        vos.contentTop = (TextView) viewBase.findViewById(R.id.contentTop);
        vos.contentSummary = (TextView) viewBase
                .findViewById(R.id.contentSummary);

        vos.contentSummary.setMinLines(2);
        vos.contentSummary.setMaxLines(2);
        vos.contentSummary.setEllipsize(TextUtils.TruncateAt.END);
        vos.contentMain = (TextView) viewBase.findViewById(R.id.contentMain);
        vos.typeIcon = (ImageView) viewBase.findViewById(R.id.typeIcon);
    }
}
