/*
 * Gives FragmentActivity subclasses the same portrait, no-title setup and title bar helpers,
 * without the alert field and listeners. Its logger is a static final read once from App.getLogger
 * when the class is initialised, so it keeps whatever App.logger held at that moment.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseFragmentActivity extends FragmentActivity
{
	// global context logger
	protected static final App.Logger logger = App.getLogger();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // portrait only, remove title
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    protected void updateTitleOnBar(int titleId) {
    	try {
    		// Probe: an id that is not a drawable throws and is shown as text.
    		getResources().getDrawable(titleId);

    		ImageView image = (ImageView)findViewById(R.id.bar_title_image);
    		image.setImageResource(titleId);
    	} catch(Exception e) {
    		// a simple string
        	TextView title = (TextView)findViewById(R.id.bar_title);
        	title.setText(titleId);    		
    	}
    }
           
    protected void setupTitleBar(int titleId) {
    	setupTitleBar(titleId, -1);
    }
      
    protected void setupTitleBar(int titleId, int rightBtnId) {
    	updateTitleOnBar(titleId);
    	    	
    	ImageButton btn = (ImageButton)findViewById(R.id.bar_right_btn);
    	if(rightBtnId != -1) {
    		btn.setImageResource(rightBtnId);
    	} else {
    		// Unlike the three-argument form, this form uses GONE, so a missing right button also
    		// gives up its space.
    		btn.setVisibility(View.GONE);
    	}
    }
    
    protected void setupTitleBar(int titleId, int leftBtnId, int rightBtnId) {
    	updateTitleOnBar(titleId);
    	    	
    	ImageButton btn = (ImageButton)findViewById(R.id.bar_right_btn);
    	if(rightBtnId != -1) {
    		btn.setImageResource(rightBtnId);
    	} else {
    		btn.setVisibility(View.INVISIBLE);
    	}
    	
    	ImageButton btnL = (ImageButton)findViewById(R.id.bar_left_btn);
    	if(leftBtnId != -1) {
    		btnL.setImageResource(leftBtnId);
    	} else {
    		btnL.setVisibility(View.INVISIBLE);
    	}
    }

	protected Activity thisActivity() {
		return this;
	}
}
