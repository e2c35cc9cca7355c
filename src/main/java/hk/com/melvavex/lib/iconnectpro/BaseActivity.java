/*
 * Common base for the library's activities: each is locked to portrait with the window title
 * removed, shares one static logger, and gets helpers that fill a custom title bar. An alert
 * stored in the alert field is dismissed when the activity stops, and both stock listeners clear
 * that field, the second also finishing the activity.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * All activities within iConnectPRO derive from this class,
 * where common functionality is implemented
 */
public abstract class BaseActivity extends Activity 
{
	// specifies a global context loger
	protected static App.Logger logger = null;
			
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // portrait only, remove title
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before setContentView, which subclasses call after super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        // The logger is static and shared by all subclasses; it is copied from App once, and
        // copied again on a later onCreate if App.logger was still null.
        if(logger == null) {
        	logger = App.getLogger();
        }
	}
	
	// cached alert dialog
    protected AlertDialog alert = null;
    
    @Override 
    protected void onStop() {
    	super.onStop();
    	
		// Dismissing here keeps a shown dialog from outliving the stopped activity.
		if(alert != null) {
			alert.dismiss();
			alert = null;
		}		
    }

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    protected void updateTitleOnBar(int titleId) {
    	try {
    		// Used only as a probe: if the id is not a drawable the call throws and the id is set
    		// as title text instead; any other exception in the image path also falls back to
    		// text.
    		getResources().getDrawable(titleId);

    		ImageView image = (ImageView)findViewById(R.id.bar_title_image);
    		image.setImageResource(titleId);
    	} catch(Exception e) {
    		// a simple string
        	TextView title = (TextView)findViewById(R.id.bar_title);
        	title.setText(titleId);    		
    	}
    }
    
    protected void updateTitleStringOnBar(String titleS) {
    	TextView title = (TextView)findViewById(R.id.bar_title);
    	title.setText(titleS);
    }
       
    protected void setupTitleBar(int titleId) {
    	setupTitleBar(titleId, -1);
    }
      
    protected void setupTitleBar(int titleId, int rightBtnId) {
    	updateTitleOnBar(titleId);
    	    	
    	ImageButton btn = (ImageButton)findViewById(R.id.bar_right_btn);
    	// -1 means no button; INVISIBLE hides it but keeps its space in the bar.
    	if(rightBtnId != -1) {
    		btn.setImageResource(rightBtnId);
    	} else {
    		btn.setVisibility(View.INVISIBLE);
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
	
	// be default cancels the alert dialog
    protected Common.OnReturnListener alert_empty_cb = new Common.OnReturnListener() {	
		@Override
		public void onReturn(Object object) {
			// Clearing the field stops onStop from dismissing a dialog the user has already
			// closed.
			alert = null;
		}		
	};
	
	// by default cancels the alert dialog and finishes corresponded activity
    protected Common.OnReturnListener alert_finish_cb = new Common.OnReturnListener() {	
		@Override
		public void onReturn(Object object) {
			alert = null; finish();
		}		
	};    
}
