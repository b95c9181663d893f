/*
 * Builds and drives a row of custom tab buttons on top of a pluggable tab switcher. Callers
 * register tabs with addTab and then call init, which creates a RelativeLayout and TextView for
 * each tab inside the host ViewGroup, with ImageView buffers between and around them, and applies
 * the selected and unselected images. A click goes through the TabInfo listener to setTab, which
 * redraws the row and then tells the TabContainer to switch. The TabContainer can wrap a TabHost,
 * call a method per tab, or toggle view visibility, and it holds the current index that init and
 * clicks read.
 */
package com.lorroza.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CustomTabButtons {
    /**
     * Tabs in display order. showSelectedTab highlights by list position, while a click passes the
     * TabInfo's own stored index to setTab, so the two agree only when each tab is added with its
     * position as index.
     */
    LinkedList<TabInfo> tabs = new LinkedList();
    /**
     * Set by the first init so the views are built only once; later init calls only refresh the
     * selection.
     */
    boolean tabsAdded = false;
    private ColorStateList selectedColor;
    private ColorStateList unselectedColor;
    TabContainer tabContainer;
    ViewGroup buttonHost;
    /**
     * Cap image before the first tab. It is created in init, so showSelectedTab and setTab need
     * init to have run first.
     */
    ImageView leftTabBuffer;
    /**
     * Static, so it is shared by all instances and advanced once per built tab, which keeps the
     * TextView ids distinct within the process.
     */
    private static int baseId = 46732;
    /**
     * Width of each tab in dip, or null to let each tab wrap its content.
     */
    private Integer tabWidth;

    
    public CustomTabButtons(TabContainer tabContainer, ViewGroup tabButtonHost, Integer tabWidth){
        this.tabContainer = tabContainer;
        this.buttonHost = tabButtonHost;
        this.tabWidth =tabWidth;
    }
    /**
     * Wraps the TabHost so it is driven through the same TabContainer calls as the other
     * containers.
     */
    public CustomTabButtons(TabHost tabHost, ViewGroup tabButtonHost, Integer tabWidth){
        this.tabContainer =new TabHostTabContainer(tabHost);
        this.buttonHost = tabButtonHost;
        this.tabWidth =tabWidth;
    }
    /**
     * Looks up by list position, not by the index given to addTab; LinkedList.get throws
     * IndexOutOfBoundsException when the position is out of range.
     */
    public TabInfo getTab(int tabIndex){
        return tabs.get(tabIndex);
    }
    public void addTab(int index, String title){
        this.addTab(index,title, null);
    }
    /**
     * Appends the tab; the index is stored for clicks and does not set its place. The optional
     * listener runs only after a click that actually changes the tab.
     */
    public void addTab(int index, String title, View.OnClickListener onClickListener){
        tabs.add(new TabInfo(index,title, onClickListener));
    }
    /**
     * A textSize of 0 counts as no custom size, so init falls back to 13 dip.
     */
    public void addTab(int index, String title, float textSize){
        tabs.add(new TabInfo(index,title,textSize));
    }
    
    /**
     * Tabs added after the first call never get views, because the build loop is guarded by
     * tabsAdded.
     */
    public void init(){
        // Read before building so the row opens on the container's current tab.
        int index = tabContainer.getCurrentTab();
        AppUtils.logI("Current tab: "+index);
        // withAlpha(255) makes both text colors fully opaque.
        selectedColor= ColorStateList.valueOf(0x00000000).withAlpha(255);
        unselectedColor= ColorStateList.valueOf(0x666666).withAlpha(255);
        if(!tabsAdded){// add tabs for the first time
            tabsAdded=true;
            leftTabBuffer = new ImageView(buttonHost.getContext());
            buttonHost.addView(leftTabBuffer);
            ListIterator<TabInfo> listIterator = tabs.listIterator();
            while(listIterator.hasNext()){
                TabInfo tabInfo = listIterator.next();
                // Weight 1 lets the tabs share spare width. With tabWidth set, for example to 80,
                // dipToPixels converts that dip value to pixels for the screen density.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tabWidth==null?LinearLayout.LayoutParams.WRAP_CONTENT:ViewUtils.dipToPixels(buttonHost.getContext(), tabWidth),LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                tabInfo.myTabLayout = new RelativeLayout(buttonHost.getContext());
                tabInfo.myTabLayout.setLayoutParams(layoutParams);
                tabInfo.myTabLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                tabInfo.myTab= new TextView(buttonHost.getContext());
                tabInfo.myTab.setLayoutParams(layoutParams);
                // style
                tabInfo.myTab.setTextColor(selectedColor);
                tabInfo.myTab.setId(baseId++);
                if(tabInfo.useCustomSize()){
                	tabInfo.myTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tabInfo.textSize);
                }else{
                	tabInfo.myTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                }
                tabInfo.myTab.setSingleLine(true);
                tabInfo.myTab.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                tabInfo.myTab.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // add to layout
                tabInfo.myTabLayout.addView(tabInfo.myTab);
                // attach trigger to layout
                tabInfo.initTabTrigger();
                // add to host container
                buttonHost.addView(tabInfo.myTabLayout);
                tabInfo.myTab.setText(tabInfo.title);
                // Every tab gets a right buffer, the last one included, and that last buffer
                // becomes the right end cap.
                tabInfo.rightTabBuffer = new ImageView(buttonHost.getContext());
                buttonHost.addView(tabInfo.rightTabBuffer);
            }
        }
        // Runs on every init call, repeats included.
        showSelectedTab(index);
    }
    /**
     * Highlights by list position. For three tabs with selectedIndex 1, the left cap is off. Tab 0
     * is off, and its buffer shows between_right_on because the next tab is selected. Tab 1 is on
     * with 17 dip bottom padding, and its buffer shows between_left_on. Tab 2 is off with 11 dip
     * padding, and as the last tab it gets rightend_off.
     */
    private void showSelectedTab(int selectedIndex){
        leftTabBuffer.setImageResource(selectedIndex==0?R.drawable.tabs_leftend_on:R.drawable.tabs_leftend_off);
        ListIterator<TabInfo> listIter = tabs.listIterator();
        int listCount = 0;
        boolean thisPostHeaderSelected;
        boolean nextPostHeaderSelected;
        while(listIter.hasNext()){
        	thisPostHeaderSelected = selectedIndex==listCount;
        	nextPostHeaderSelected = selectedIndex==listCount+1;
            TabInfo tabInfo = listIter.next();
            tabInfo.myTabLayout.setBackgroundResource(thisPostHeaderSelected?R.drawable.tabs_on:R.drawable.tabs_off);
            tabInfo.myTab.setPadding(0, 0, 0, thisPostHeaderSelected?ViewUtils.dipToPixels(this.buttonHost.getContext(), 17):ViewUtils.dipToPixels(this.buttonHost.getContext(), 11));
            tabInfo.myTab.setTextColor(thisPostHeaderSelected?selectedColor:unselectedColor);
            // hasNext is checked after next(), so it is false only for the last tab.
            if(listIter.hasNext()){
                if(thisPostHeaderSelected){
                    tabInfo.rightTabBuffer.setImageResource(R.drawable.tabs_between_left_on);
                } else{
                    if(nextPostHeaderSelected){
                        tabInfo.rightTabBuffer.setImageResource(R.drawable.tabs_between_right_on);
                    } else {
                        tabInfo.rightTabBuffer.setImageResource(R.drawable.tabs_between_off);
                    }
                }
            } else {
                tabInfo.rightTabBuffer.setImageResource((thisPostHeaderSelected?R.drawable.tabs_rightend_on:R.drawable.tabs_rightend_off));
            }
            ++listCount;
            
        } 
    }
    
    /**
     * Does nothing when the container already reports this index. Otherwise it redraws the row
     * first and then switches the container.
     */
    public void setTab(int index){
        if(tabContainer.getCurrentTab()!=index){
            showSelectedTab(index);
            tabContainer.setCurrentTab(index);
        }
    }
    
    
    /**
     * Holds the current index. Both init and the click handler ask it instead of keeping their own
     * copy.
     */
    public interface TabContainer {
        public int getCurrentTab();
        public void setCurrentTab(int index);
    }
    
    private class TabHostTabContainer implements TabContainer {

        TabHost tabHost;
        
        private TabHostTabContainer(TabHost tabHost){
            this.tabHost = tabHost;
        }
        
        @Override
        public int getCurrentTab() {
            return this.tabHost.getCurrentTab();
        }

        @Override
        public void setCurrentTab(int index) {
            this.tabHost.setCurrentTab(index);            
        }
        
    }
    
    /**
     * Keeps its own current index and, on each switch, calls the MethodTab at that list position
     * with the index. Tabs must therefore be added in the order of their indexes.
     */
    public static class MethodBasedTabContainer implements TabContainer {

        private List<MethodTab> tabs;
        
        private int currentTab = 0;
        
        public MethodBasedTabContainer(){
            this.tabs = new ArrayList<MethodTab>();
        }
        
        @Override
        public int getCurrentTab() {
            return currentTab;
        }       

        @Override
        public void setCurrentTab(int index) {
            currentTab = index;
            // currentTab is updated before the call, so inside callMe getCurrentTab already
            // returns the new index.
            tabs.get(index).callMe(index);
        }
        
        public void addTab(MethodTab methodTab){
            this.tabs.add(methodTab);
        }
        
        public static abstract class MethodTab {
            protected abstract void callMe(int index);
        }
        
    }
    
    /**
     * Shows one registered view at a time and sets every other view to GONE. It starts at index 0
     * but changes no visibility until setCurrentTab or initWithTab runs.
     */
    public static class ViewBasedTabContainer implements TabContainer {

        private List<ViewTab> tabs;
        
        private int currentTab = 0;
        
        public ViewBasedTabContainer(){
            this.tabs = new ArrayList<ViewTab>();
        }
        
        /**
         * Views are matched to indexes by the order in which they are added.
         */
        public void addTab(String label, View view){
            tabs.add(new ViewTab(view));
        }

        @Override
        public int getCurrentTab() {
            return currentTab;
        }

        @Override
        public void setCurrentTab(int index) {
            currentTab = index;
            for(int i=0; i<tabs.size(); i++){
                // GONE rather than INVISIBLE, so hidden views take no layout space.
                tabs.get(i).view.setVisibility(i==index?View.VISIBLE:View.GONE);
            } 
        }
        
        public void initWithTab(int startingTab){
            this.setCurrentTab(startingTab);
        }
        
        private class ViewTab {
            private View view; 
            private ViewTab(View view) {
                super();
                this.view = view;
            }
        }
        
    }
 
    /**
     * Per-tab data plus the views init creates for it; myTab, myTabLayout and rightTabBuffer stay
     * null until init runs.
     */
    public class TabInfo{
        int tab;
        float textSize = 0;
        String title;
        TextView myTab;
        ImageView rightTabBuffer ;  
        RelativeLayout myTabLayout;
        View.OnClickListener clickListener;
        private TabInfo(int tab, String title, View.OnClickListener clickListener){
            this.tab = tab;
            this.title = title;
            this.clickListener = clickListener;
        }
        /**
         * The Float is unboxed into textSize; this constructor sets no click listener.
         */
        private TabInfo(int tab, String title, Float textSize){
        	this.textSize=textSize;
            this.tab = tab;
            this.title = title;
        }
        public boolean useCustomSize(){
        	return textSize!=0;
        }
        /**
         * Ignores a click on the tab that is already current. On a real change it calls setTab
         * first, so the caller's listener runs after the container has switched.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener(){
            public void onClick(View v){
                boolean alreadyHere = false;
                if(tabContainer.getCurrentTab() == tab){
                    alreadyHere = true;
                }
                if(!alreadyHere){
                    setTab(tab);
                    if(clickListener!=null){
                        clickListener.onClick(v);
                    }
                }
            }
        };
        /**
         * The listener goes on the layout rather than the TextView, so the whole tab area is
         * clickable. It must be called after myTabLayout is created.
         */
        public void initTabTrigger(){
            myTabLayout.setOnClickListener(onClickListener);
        }
        public RelativeLayout getTabViewContainer(){
            return this.myTabLayout;
        }
    }
    
}
