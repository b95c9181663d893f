/*
 * Edits the active account's push-notification settings with a master switch and two switches for
 * approved and unapproved comments. Only the two comment flags are stored; the master switch is
 * derived from them when the screen loads and is on when either flag is set. Turning the master
 * switch on or off forces the comment switches and shows or hides slidingView, and every switch
 * change saves both flags.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.lorroza.android.data.WebAccount;

public class AccountPushNotificationController extends AbstractAccountEditActivity{
	private ToggleButton pushStatusSwitch;
	private ToggleButton commentsApprovedSwitch;
	private ToggleButton commentsUnapprovedSwitch;
	
	private View slidingView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_push_notifications);
        

        pushStatusSwitch = (ToggleButton) findViewById(R.id.pushStatusSwitch);
        pushStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			// The comment switches are adjusted before saving, so the stored flags match what the
			// master switch forced.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				pushStatusToggleAnimated();
				save();
			}
        });
        
        commentsApprovedSwitch = (ToggleButton) findViewById(R.id.commentsApprovedSwitch);
        commentsUnapprovedSwitch = (ToggleButton) findViewById(R.id.commentsUnapprovedSwitch);
        
        CompoundButton.OnCheckedChangeListener saveEvent = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				save();
			}
        };
        
        commentsApprovedSwitch.setOnCheckedChangeListener(saveEvent);
        commentsUnapprovedSwitch.setOnCheckedChangeListener(saveEvent);

        slidingView = findViewById(R.id.slidingView);

    }

    @Override
    protected void onStartDataReady() {
        startLongRunningProcess(new LongRunningActivityProcess(false, true, null) {

            @Override
            public void runProcess() {
                getData();
            }

            @Override
            public void updateUi() {

            }
        });
        getData();
    }
    
    /**
     * Writes both comment flags onto the active account, stores it with addUser, and then drops
     * its cached copy through ActiveAccountHelper.
     */
    private void save(){
    	WebAccount wu = getActiveUser();
    	wu.setPushApprovedComments(commentsApprovedSwitch.isChecked());
    	wu.setPushUnapprovedComments(commentsUnapprovedSwitch.isChecked());
    	getDatabaseHelper().addUser(wu);
    	ActiveAccountHelper.clearCachedUser(wu);
    }
    
	@Override
	protected void notifyEvent(Intent arg0, String arg1) {
		
	}

    void getData(){
    	WebAccount wu = getActiveUser();
    	
    	boolean apr = wu.isPushApprovedComments();
    	boolean unapr = wu.isPushUnapprovedComments();
    	
    	if(!apr && !unapr){
        	// Setting the master switch can fire its listener, which may check both comment
        	// switches and save; the two setChecked calls below then restore the stored values,
        	// saving again on each change.
        	pushStatusToggle(false);
    	} else {
        	pushStatusToggle(true);
    	}
    	
    	commentsApprovedSwitch.setChecked(apr);
    	commentsUnapprovedSwitch.setChecked(unapr);
    	
    }
    
    void pushStatusToggle(boolean b){
    	pushStatusSwitch.setChecked(b);
    	if(pushStatusSwitch.isChecked()){
    		slidingView.setVisibility(View.VISIBLE);
    	} else {
    		slidingView.setVisibility(View.INVISIBLE);
    	}
    }
    /**
     * Turning on with neither kind checked enables both, while turning off clears both; each
     * change fires saveEvent.
     */
    void pushStatusToggleAnimated(){
    	if(pushStatusSwitch.isChecked()){
    		slidingView.setVisibility(View.VISIBLE);
        	// turning push on with nothing selected enables both kinds
        	if(!commentsApprovedSwitch.isChecked() && !commentsUnapprovedSwitch.isChecked()){
        		commentsApprovedSwitch.setChecked(true);
        		commentsUnapprovedSwitch.setChecked(true);
        	}
    	} else {
    		commentsApprovedSwitch.setChecked(false);
    		commentsUnapprovedSwitch.setChecked(false);
    		slidingView.setVisibility(View.INVISIBLE);
    	}
    }	
	@Override
	public void setActiveUserId(String id) {
		
	}

	/**
	 * Opens this screen for the given account id through callMeParent.
	 */
	public static void callMe(Activity source, String userId){
		callMeParent(source, AccountPushNotificationController.class, userId);
	}
}
