/*
 * Loads stats for the active account and shows them as seven-day bar charts (views, uniques,
 * robots, and RSS for non-V6 accounts) and as search and referrer lists with a selectable period.
 * initContent rebuilds the stats_sub layout and wires the tab buttons, then starts a background
 * process. runProcess fetches StatsData through AccountManager and records any error text, and
 * updateUi then either swaps in an error layout or fills each PeriodicDisplay and adds a
 * SegmentedDisplay per list. The refresh button and an account change both call initContent again,
 * which redoes the whole build and fetch.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.stats.StatsData;
import org.apache.commons.lang3.StringUtils;
import com.lorroza.android.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Displays stats data.
 *
 */
public class StatsActivity extends AbstractActiveAccountSquareSpaceActivity {
  
  /**
   * Id passed to showDialog by switchListener and matched in onCreateDialog to build the account
   * chooser; it only has to differ from other dialog ids used by this activity.
   */
  private static final int DIALOG_CHOOSE_ACCOUNT = 39837;
  /**
   * updateUi compares the resolved string of this resource with errorLoading to pick the
   * internet-error panel, so runProcess must set the message from this same resource.
   */
  private static final int NO_DATA_CONNECTION = R.string.no_data_connection;
  
  /**
   * Groups thousands for every count shown, for example 1234567 formats as "1,234,567".
   */
  private DecimalFormat dc = new DecimalFormat("#,###");
  
  /**
   * Created while the activity is constructed, so it posts to that thread's looper; it is handed
   * to the refresh button setup.
   */
  Handler h = new Handler();
  
  // opens the account chooser
  private Runnable switchListener = new Runnable() {
    @Override
    public void run() {
      showDialog(DIALOG_CHOOSE_ACCOUNT);
    }
  };
  
  /**
   * Stays null until a fetch returns data; the tab click listeners check it before calling reinit.
   */
  private StatsData statsData; 
  
  private CustomTabButtons segmentedTabButtons;
  private CustomTabButtons tabButtons;
  
  /**
   * Set by handleSelect just before the period dialog opens, so setSegmentPeriod reloads the list
   * whose header was tapped; only the most recent one is remembered.
   */
  private SegmentedDisplay callingSegmentDisplay;
  /**
   * Created only for non-V6 accounts; updateUi guards its reinit with the same isV6 check.
   */
  private PeriodicDisplay periodicDisplayRss;
  
  /**
   * One list of per-site counts for a chosen period; init must run first because it binds the
   * views that showSegment writes to.
   */
  private class SegmentedDisplay {
    private StatsData.Segmented segmentedData;
    private View view;
    
    /**
     * Every display starts on TODAY; only setSegmentPeriod changes it.
     */
    private StatsData.SegmentedPeriod segmentedPeriod = StatsData.SegmentedPeriod.TODAY;
    
    private TextView statsDayText;
    private TextView statsDayCount;
    private ListView statsValuesList;
    private TextView noData;
    private View periodContainer;
    
    /**
     * Inflates the list layout, binds its views, renders once with the current period, and makes
     * the period header open the chooser with title as the dialog heading.
     */
    View init(StatsData.Segmented s, final String title) {
      this.segmentedData = s;
      
      LayoutInflater vi = (LayoutInflater)StatsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = vi.inflate(R.layout.stats_segmented, null);
      
      statsDayText = (TextView)view.findViewById(R.id.statsDayText);
      statsDayCount = (TextView)view.findViewById(R.id.statsDayCount);
      statsValuesList = (ListView)view.findViewById(R.id.statsValuesList);
      noData = (TextView)view.findViewById(R.id.noData);
      // A zero cache hint makes the list's scrolling cache transparent, so the layout background
      // shows through while scrolling.
      statsValuesList.setCacheColorHint(0);
      
      showSegment();
      
      periodContainer = view.findViewById(R.id.periodContainer); 
      
      periodContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          handleSelect(segmentedPeriod, title);
        }
      });
      
      return view;
    }
    
    /**
     * The tapped index is mapped by position into the choices array, so the labels and choices
     * must stay in the same order; for example index 2, "Three days", maps to THREE_DAYS.
     */
    public void handleSelect(StatsData.SegmentedPeriod period, String title) {
      StatsActivity.this.callingSegmentDisplay = this;
      String [] actions = new String[] {"Today","Two days","Three days","One week"};
      
      AlertDialog alert = new AlertDialog.Builder(StatsActivity.this)
       .setTitle(title)
       .setItems(actions, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
           StatsData.SegmentedPeriod [] choices = new StatsData.SegmentedPeriod[] {
               StatsData.SegmentedPeriod.TODAY,
               StatsData.SegmentedPeriod.TWO_DAYS,
               StatsData.SegmentedPeriod.THREE_DAYS,
               StatsData.SegmentedPeriod.WEEK
           };
           
           StatsActivity.this.setSegmentPeriod(choices[i]);
         }
       })
       .create();
      
      // The dialog is built first and then adjusted, because the list view and outside-touch
      // cancel are set on the created dialog rather than the builder.
      alert.getListView().setSelector(R.drawable.list_item_selector);
      alert.setCanceledOnTouchOutside(true);
      alert.show();
    }
    
    /**
     * A missing value set shows a count of "0", an empty list and the noData label; otherwise the
     * formatted total and the site values are shown. A new adapter is set on each call, so a
     * period change replaces the whole list.
     */
    void showSegment() {
      statsDayText.setText(segmentedPeriod.getDisplayName());
      StatsData.Segmented.SegmentedValueSet valSet =
          segmentedData.getSegmentPeriodData(segmentedPeriod); 
      
      List<StatsData.Segmented.SegmentedValue> allVals = null;
      if (valSet == null) {
        statsDayCount.setText("0");
        allVals = new ArrayList<StatsData.Segmented.SegmentedValue>();
        noData.setVisibility(View.VISIBLE);
      } else {
        statsDayCount.setText(dc.format(valSet.getCount()));
        allVals = valSet.getSiteVals();
        noData.setVisibility(View.GONE);
      }
      statsValuesList.setAdapter(new SegmentedAdapter(StatsActivity.this,
           R.layout.stats_segmented_row, allVals));
    }
    
    /**
     * Reuses convertView when the list supplies one and inflates a row otherwise, then writes the
     * upper-cased site name and its formatted count.
     */
    class SegmentedAdapter extends ArrayAdapter<StatsData.Segmented.SegmentedValue> {
      public SegmentedAdapter(Context context, int textViewResourceId, List<StatsData.Segmented.SegmentedValue> objects) {
        super(context, textViewResourceId, objects);
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
          LayoutInflater vi = (LayoutInflater)StatsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.stats_segmented_row, null);
        }
        StatsData.Segmented.SegmentedValue p = getItem(position);
        TextView siteName = (TextView)v.findViewById(R.id.statSiteName);
        siteName.setText(p.getSite().toUpperCase());
        TextView siteCount = (TextView)v.findViewById(R.id.statSiteCount);
        siteCount.setText(dc.format(p.getCount()));
        return v;
      }
    }
  }
  
  /**
   * Seven-day bar chart: one DayEntry per day column plus a header showing the selected day's name
   * and count.
   */
  private class PeriodicDisplay {

    private View view;
    private TextView statsDayText;
    private TextView statsDayCount;
    /**
     * reinit appends seven entries on each call and the loop reads them by index from the start,
     * so index i always refers to the entry first bound to statsDay<i>; clearBackgrounds walks
     * every entry in the list.
     */
    private List<DayEntry> days = new ArrayList<DayEntry>(7);
    /**
     * valueOf(0) with alpha set to 255 gives opaque black for the selected label; 0xb9b9b9 with
     * alpha 255 gives opaque light gray for the others.
     */
    private ColorStateList textHoverColor = ColorStateList.valueOf(0).withAlpha(255);
    private ColorStateList textColor = ColorStateList.valueOf(0xb9b9b9).withAlpha(255);

    /**
     * Binds one day column's container, bar and label, and holds the full day name and count that
     * the header shows when the column is selected.
     */
    private class DayEntry {
      ViewGroup statsDayContainer;
      View dayBar;
      TextView dayText;
      
      DayEntry(View parent) {
        statsDayContainer = (ViewGroup)parent.findViewById(R.id.statsDayContainer);
        dayBar = parent.findViewById(R.id.statDayBar);
        dayText = (TextView)parent.findViewById(R.id.statDayText);
      }
      
      void initOnClick() {
        statsDayContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setDayDisplay();
          }
        });
      }
      
      /**
       * Resets every column to gray first so only this one stays highlighted, then copies its name
       * and count into the shared header.
       */
      private void setDayDisplay() {
        clearBackgrounds();
        statsDayText.setText(dayOfWeek);
        statsDayCount.setText(dc.format(count));
        dayBar.setBackgroundResource(R.color.stats_black);
        dayText.setTextColor(textHoverColor);
      }
      
      /**
       * Bars are a fixed 20dp wide; the height arrives in dp and reinit scales it to at most 40.
       */
      void setBarHeight(int height) {
        // size the bar, then animate it in
        dayBar.setLayoutParams(new LinearLayout.LayoutParams(
            ViewUtils.dipToPixels(StatsActivity.this, 20),
            ViewUtils.dipToPixels(StatsActivity.this, height)));
        Animation animation = AnimationUtils.loadAnimation(StatsActivity.this,
            R.anim.stats_bars);
        dayBar.startAnimation(animation);
      }
      
      void setDayText(String t) {
        dayText.setText(t);
      }
      
      /**
       * Both are set by reinit before initOnClick can lead to setDayDisplay reading them.
       */
      String dayOfWeek;
      Integer count;
      
      public Integer getCount() {
        return count;
      }
      
      public void setCount(Integer count) {
        this.count = count;
      }
      
      public String getDayOfWeek() {
        return dayOfWeek;
      }
      
      public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
      }
    }
    
    /**
     * Inflates the chart once; later reinit calls reuse this view and rebind the same layout.
     */
    View init(StatsData.Periodic p) {
      LayoutInflater vi = (LayoutInflater)StatsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = vi.inflate(R.layout.stats_daily, null);
      return reinit(p);
    }
    
    View reinit(StatsData.Periodic p) {
      
      statsDayText = (TextView)view.findViewById(R.id.statsDayText);
      statsDayCount = (TextView)view.findViewById(R.id.statsDayCount);
      days.add(new DayEntry(view.findViewById(R.id.statsDay0)));
      days.add(new DayEntry(view.findViewById(R.id.statsDay1)));
      days.add(new DayEntry(view.findViewById(R.id.statsDay2)));
      days.add(new DayEntry(view.findViewById(R.id.statsDay3)));
      days.add(new DayEntry(view.findViewById(R.id.statsDay4)));
      days.add(new DayEntry(view.findViewById(R.id.statsDay5)));
      days.add(new DayEntry(view.findViewById(R.id.statsDay6)));
      
      // Each date fills the column at the same index; columns past the number of dates keep
      // whatever they showed before.
      List<Date> dates = p.dateKeys();
      Calendar cal = Calendar.getInstance();
      // Today is matched by weekday number only, so any date falling on the current weekday is
      // labelled "Today".
      int today = cal.get(Calendar.DAY_OF_WEEK);
      
      // Largest value in the data, used as the denominator so the tallest bar reaches the full
      // 40dp.
      int max = p.getMaxVal();
      
      for (int i=0; i<dates.size(); i++) {
        cal.setTime(dates.get(i));
        DayEntry dayEntry = days.get(i);
        dayEntry.setDayText(dayOfWeekShort(cal.get(Calendar.DAY_OF_WEEK)));
        Integer rawHeight = p.getDateValue(dates.get(i));
        // Example: a value of 30 with a max of 120 gives 30 / 120 * 40 = 10, so a 10dp bar.
        double barHeight = (rawHeight / (double)max) * 40;
        dayEntry.setBarHeight((int)barHeight);
        dayEntry.initOnClick();

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        dayEntry.setDayOfWeek((dayOfWeek == today) ? "Today" : dayOfWeek(dayOfWeek));
        dayEntry.setCount(rawHeight);

        // Preselects today's column so the header is filled as soon as the chart loads.
        if (dayOfWeek == today) {
          dayEntry.setDayDisplay();
        }
      }

      return view;
    }
    
    public View getView() {
      return view;
    }
    
    /**
     * Returns every bar to gray and every label to the light gray textColor before one column is
     * highlighted.
     */
    void clearBackgrounds() {
      for (DayEntry day : days) {
        day.dayBar.setBackgroundResource(R.color.stats_gray);
        day.dayText.setTextColor(textColor);
      }
    }
    
    /**
     * First letter of the full name, for example Calendar.TUESDAY gives "T"; Tuesday and Thursday
     * share that letter, as do Saturday and Sunday.
     */
    String dayOfWeekShort(int d) {
      return dayOfWeek(d).substring(0,1);
    }
    
    /**
     * Maps the Calendar constants SUNDAY (1) through SATURDAY (7) to English names; any other
     * value throws.
     */
    String dayOfWeek(int d) {
      String s = null;
      switch (d) {
        case Calendar.SUNDAY:
          s = "Sunday";
          break;
        case Calendar.MONDAY:
          s = "Monday";
          break;
        case Calendar.TUESDAY:
          s = "Tuesday";
          break;
        case Calendar.WEDNESDAY:
          s = "Wednesday";
          break;
        case Calendar.THURSDAY:
          s = "Thursday";
          break;
        case Calendar.FRIDAY:
          s = "Friday";
          break;
        case Calendar.SATURDAY:
          s = "Saturday";
          break;
        default:
          throw new RuntimeException("Day of week not found. Alternate universe?");
      }
      return s;
    }
    
  }
  
  /**
   * Tells the shared tab bar to mark the stats icon as active.
   */
  @Override
  protected Integer getActiveTab() {
    return SquareSpaceActivityHelper.ICO_BAR_STATS;
  }
  
  /**
   * Inflates the stats layout, adds it filling the window, then builds the content. A one-shot
   * layout listener broadcasts ACTION_FIRST_SCREEN_LOADED after the first layout pass.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = vi.inflate(R.layout.stats, null);
    RelativeLayoutWithDrawListener rlwdl = (RelativeLayoutWithDrawListener) view.findViewById(R.id.gallerylayout);
    rlwdl.setOnLayoutListener(new Runnable() {
      // Kept per runnable, so the broadcast fires once even if the listener runs on every layout
      // pass.
      private boolean doneOnce = false;

      @Override
      public void run() {
        if (!doneOnce) {
          doneOnce = true;
          Intent intent = new Intent("ACTION_FIRST_SCREEN_LOADED");
          sendBroadcast(intent);
        }
      }
    });

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    addContentView(view, params);
    initContent();
  }
  
  /**
   * Refreshing is a full rebuild: new tabs, new displays and a new fetch.
   */
  @Override
  public void refresh() {
    initContent();
  }
  
  /**
   * The refresh button checks the network first and shows a toast instead of reloading when there
   * is no connection.
   */
  public void initContent() {
    SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
        R.drawable.action_bar_logo_stats, switchListener, "Stats");
    SquareSpaceActivityHelper.setupActionBarRefreshButton(this, new Runnable() {
      @Override
      public void run() {
        if (! hasNetworkAccess()) {
          Toast.makeText(StatsActivity.this, "Failed. No data connection.", Toast.LENGTH_LONG).show();
        } else {
          refresh();
        }
      }
    }, h);


    // topLevel is hidden, emptied and given a fresh stats_sub, so repeated calls replace the
    // layout instead of stacking copies.
    findViewById(R.id.topLevel).setVisibility(View.GONE);
    ((ViewGroup)findViewById(R.id.topLevel)).removeAllViews();
    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = vi.inflate(R.layout.stats_sub, null);
    ((ViewGroup)findViewById(R.id.topLevel)).addView(v);
    findViewById(R.id.topLevel).setVisibility(View.VISIBLE);
    findViewById(R.id.fullLayout).setVisibility(View.VISIBLE);

      // Maps each tab title to the content group it shows.
      CustomTabButtons.ViewBasedTabContainer tabContainer =
          new CustomTabButtons.ViewBasedTabContainer();
      
      ViewGroup statsViews = (ViewGroup)findViewById(R.id.statsViews);
      tabContainer.addTab("Views", statsViews);
      
      ViewGroup statsUniques = (ViewGroup)findViewById(R.id.statsUniques);
      tabContainer.addTab("Uniques", statsUniques);
      
      ViewGroup statsRobots = (ViewGroup)findViewById(R.id.statsRobots);
      tabContainer.addTab("Robots", statsRobots);
      
      // Declared final so the tab listeners and updateUi can reuse the same three displays after
      // loading.
      final PeriodicDisplay periodicDisplayViews = new PeriodicDisplay();
      final PeriodicDisplay periodicDisplayUniques = new PeriodicDisplay();
      final PeriodicDisplay periodicDisplayRobots = new PeriodicDisplay();
      
      tabButtons = new CustomTabButtons(tabContainer, (ViewGroup)findViewById(R.id.tabMenu), 50);
      
      // tab indexes start at 0
      tabButtons.addTab(0, "Views",  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (statsData != null) {
            periodicDisplayViews.reinit(statsData.getPageViews());
          }
        }
      });
      tabButtons.addTab(1, "Uniques", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (statsData != null) {
            periodicDisplayUniques.reinit(statsData.getUniques());
          }
        }
      });
      tabButtons.addTab(2, "Robots", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (statsData != null) {
            periodicDisplayRobots.reinit(statsData.getRobots());
          }
        }
      });
      
      // Starts on the Views tab.
      tabContainer.initWithTab(0);
      
      // Each chart is first built from an empty StatsData.Periodic, so its columns exist before
      // the fetch completes.
      statsViews.addView(periodicDisplayViews.init(new StatsData.Periodic()));
      statsUniques.addView(periodicDisplayUniques.init(new StatsData.Periodic()));
      statsRobots.addView(periodicDisplayRobots.init(new StatsData.Periodic()));
      
      // RSS is added as tab index 3 only for non-V6 accounts.
      if (! getActiveUser().isV6()) {
        ViewGroup statsRss = (ViewGroup)findViewById(R.id.statsRss);
        tabContainer.addTab("RSS", statsRss);
        periodicDisplayRss = new PeriodicDisplay();
        tabButtons.addTab(3, "RSS", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (statsData != null) {
              periodicDisplayRss.reinit(statsData.getSubscribers());
            }          
          }
        });
        statsRss.addView(periodicDisplayRss.init(new StatsData.Periodic()));
      }
      
      CustomTabButtons.ViewBasedTabContainer segmentedTabContainer =
          new CustomTabButtons.ViewBasedTabContainer();
      
      ViewGroup searchSegmented = (ViewGroup)findViewById(R.id.searchSegmented);
      segmentedTabContainer.addTab("Search", searchSegmented);
      
      ViewGroup referrersSegmented = (ViewGroup)findViewById(R.id.referrersSegmented);
      segmentedTabContainer.addTab("Referrers", referrersSegmented);
      
      // This tab set passes null where the main tabs pass 50.
      segmentedTabButtons = new CustomTabButtons(segmentedTabContainer, (ViewGroup)findViewById(R.id.segmentedTabMenu), null);
      segmentedTabButtons.addTab(0, "Search");
      segmentedTabButtons.addTab(1, "Referrers");      
      
      segmentedTabContainer.initWithTab(0);
      
      // Called after all tabs, including the optional RSS tab, have been added.
      tabButtons.init();
      segmentedTabButtons.init();

      startLongRunningProcess(new LongRunningActivityProcess(true, true, null) {
        
        // Left null on success; updateUi branches on whether it holds text.
        String errorLoading;
        
        @Override
        public void runProcess() {
          
          // Checks run in order: connection, then administrator rights, then the fetch. Only the
          // last one sets statsData.
          if (!hasNetworkAccess()) {
            errorLoading = getString(NO_DATA_CONNECTION);
          } else if (! getActiveUser().isAdministrator()) {
            errorLoading = "No access";
          } else {
            try {
              statsData = AccountManager.getInstance().getStats(StatsActivity.this, getActiveUser());
              
              // A null result with any other error is a failed load.
              if (statsData == null) {
                // a null result may mean the authorization failed
                if ("authorizationFail".equals(AccountManager.getInstance().getError())) {
                  errorLoading = "No access";
                } else {
                  errorLoading = "Stats cannot be loaded at this time.\nPlease try again later.";
                }
              }
            } catch (TransientException e) {
              errorLoading = "Stats cannot be loaded at this time.\nPlease try again later.";
              
            }
          }
        }
        
        @Override 
        public void updateUi() {
          LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // Null or empty means runProcess got data; in that case statsData is non-null, so the
          // branch below can read it.
          if (StringUtils.isNotEmpty(errorLoading)) {
            findViewById(R.id.topLevel).setVisibility(View.GONE);
            ((ViewGroup)findViewById(R.id.topLevel)).removeAllViews();
            View v = vi.inflate(R.layout.stats_error, null);
            // The no-connection case gets its own panel; every other message goes into the generic
            // error text box.
            if (getString(NO_DATA_CONNECTION).equals(errorLoading)) {
              v.findViewById(R.id.errorInternet).setVisibility(View.VISIBLE);
            } else {
              v.findViewById(R.id.error).setVisibility(View.VISIBLE);
              TextView errorMessageBox = ((TextView)v.findViewById(R.id.errorMessage));
              errorMessageBox.setText(errorLoading);
            }
            ((ViewGroup)findViewById(R.id.topLevel)).addView(v);
            findViewById(R.id.topLevel).setVisibility(View.VISIBLE);
          } else {
            // On success, the stats_sub added in initContent is filled.
            findViewById(R.id.topLevel).setVisibility(View.VISIBLE);
            findViewById(R.id.fullLayout).setVisibility(View.VISIBLE);

            CustomTabButtons.ViewBasedTabContainer tabContainer =
                new CustomTabButtons.ViewBasedTabContainer();
            
            ViewGroup statsViews = (ViewGroup)findViewById(R.id.statsViews);
            tabContainer.addTab("Views", statsViews);
            
            ViewGroup statsUniques = (ViewGroup)findViewById(R.id.statsUniques);
            tabContainer.addTab("Uniques", statsUniques);
            
            ViewGroup statsRobots = (ViewGroup)findViewById(R.id.statsRobots);
            tabContainer.addTab("Robots", statsRobots);

            ViewGroup statsRss = (ViewGroup)findViewById(R.id.statsRss);
            tabContainer.addTab("RSS", statsRss);
            
            tabButtons = new CustomTabButtons(tabContainer, (ViewGroup)findViewById(R.id.tabMenu), 50);
            
            periodicDisplayViews.reinit(statsData.getPageViews());
            periodicDisplayUniques.reinit(statsData.getUniques());
            periodicDisplayRobots.reinit(statsData.getRobots());
            // Same isV6 guard as when periodicDisplayRss was created, so it is never read while
            // null.
            if (! getActiveUser().isV6()) {
              periodicDisplayRss.reinit(statsData.getSubscribers());
            }
            
            CustomTabButtons.ViewBasedTabContainer segmentedTabContainer =
                new CustomTabButtons.ViewBasedTabContainer();
            
            ViewGroup searchSegmented = (ViewGroup)findViewById(R.id.searchSegmented);
            segmentedTabContainer.addTab("Search", searchSegmented);
            
            ViewGroup referrersSegmented = (ViewGroup)findViewById(R.id.referrersSegmented);
            segmentedTabContainer.addTab("Referrers", referrersSegmented);
  
            // Each list gets a new SegmentedDisplay; the title string becomes its period dialog's
            // heading.
            searchSegmented.addView(new SegmentedDisplay().init(statsData.getSearchQueries(), "Search Query"));
            referrersSegmented.addView(new SegmentedDisplay().init(statsData.getReferrers(), "Referrers"));
            
            segmentedTabButtons = new CustomTabButtons(segmentedTabContainer, (ViewGroup)findViewById(R.id.segmentedTabMenu), null);
          }
        }
      });
  }
  
  /**
   * Relies on handleSelect having set callingSegmentDisplay first. It updates that display's
   * period and redraws its list.
   */
  public void setSegmentPeriod(StatsData.SegmentedPeriod period) {
    this.callingSegmentDisplay.segmentedPeriod = period;
    this.callingSegmentDisplay.showSegment();
  }
  
  /**
   * Results from started activities are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
  
  @Override
  protected void notifyEvent(Intent intent, String action) {
    
  }
  /**
   * Starts the stats screen with no transition animation.
   */
  public static void callMe(Activity a) {
    final Intent i = new Intent(a, StatsActivity.class);
    a.startActivity(i);
    a.overridePendingTransition(0, 0);
  }
  
  /**
   * The account chooser rebuilds the screen through initContent when an account is picked; other
   * ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (DIALOG_CHOOSE_ACCOUNT == id) {
      return SquareSpaceActivityHelper.createAccountsDialog(this, this, DIALOG_CHOOSE_ACCOUNT, new SquareSpaceActivityHelper.AccountChangeListener() {
        @Override
        public void onAccountChanged(WebAccount account) {
          initContent();
        }
      });
    }
    return super.onCreateDialog(id);
  }
}
