/*
 * Screen that shows the current gateway ID and, once the user confirms, removes the account from
 * the gateway and then from the server in a background DeactivateTask. buildAndUpdateViewWithData
 * runs on every onStart: with no gateway ID it shows an error, and otherwise it shows a warning
 * prompt before doOK starts the task. onStop cancels the task, and onPause dismisses any progress
 * dialog. The task and the activity share _dialog: onPreExecute creates it, and onCancelled or
 * onPostExecute dismiss and clear it.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;
import hk.com.melvavex.lib.iconnectpro.network.ServerManager;

public class RASettingDeactivate extends BaseActivity
{
	private static final String TAG = "RASettingDeactivate";
	
	private AsyncTask<Void, Void, Integer> _bgTask = null;
	private ProgressDialog _dialog = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_setting_deactivate);
        setupTitleBar(R.string.deactivate_remote_access);
    }
    
    @Override
	protected void onStart()
    {
		super.onStart();
        buildAndUpdateViewWithData();		
	}
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	if (_bgTask != null)
    	{
    		_bgTask.cancel(true);
    		_bgTask = null;
    	}
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // force to close dialog if any
        if (_dialog != null) { _dialog.dismiss(); }
    }
    
    private void buildAndUpdateViewWithData()
    {
        Gateway gateway = Gateway.getInstance();
        TextView text = (TextView) findViewById(R.id.gateway_id);
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        
        // With no gateway ID the ID text is cleared and the OK button is made INVISIBLE, so doOK
        // cannot be reached from this screen.
        if (gateway.getGatewayID() == Gateway.NO_GATEWAY_ID)
        {
        	text.setText("");
        	btnOK.setVisibility(View.INVISIBLE);
        	
        	alert = Common.alertUser(RASettingDeactivate.this, getString(R.string.error), getString(R.string.ra_msg4), getString(R.string.ok), alert_finish_cb);
        }
        else
        {
        	// The ID is shown in lowercase hex, so an ID of 255 appears as ff.
        	text.setText(String.format("%x", gateway.getGatewayID()));
        	btnOK.setVisibility(View.VISIBLE);
        	
    		Common.OnReturnListener cb = new Common.OnReturnListener()
    		{
    			public void onReturn(Object object)
    			{
    		    	alert = null;
    		    	
    				String btn = (String) object;
    				// The pressed button's label is compared with the string resources, so the
    				// labels passed to alertUser below must come from the same resources. Cancel
    				// closes the screen, and OK only closes the prompt.
    				if (btn.equals(getString(R.string.cancel)))
    				{
    					finish();
    				}
    				else if (btn.equals(getString(R.string.ok)))
    				{
    				}
    			}
    		};
        	
        	alert = Common.alertUser(RASettingDeactivate.this, getString(R.string.warning), getString(R.string.ra_msg5), getString(R.string.cancel), getString(R.string.ok), cb);
        }
    }
    
    public void doOK(View view)
    {
    	_bgTask = new DeactivateTask();
    	_bgTask.execute();
    }
    
    //----------------------------------
    // Sub Class DeactivateTask
    //----------------------------------
    private class DeactivateTask extends AsyncTask<Void, Void, Integer>
    {
        private final int STATE_DONE = 0;
        private final int STATE_USER_CANCELLED = 1;
        private final int STATE_ERROR_SERVER = 2;
        private final int STATE_ERROR_EXPECTED = 3;
        
        protected void onPreExecute()
        {
        	super.onPreExecute();
        	// The last two arguments make the spinner indeterminate and not cancelable by the
        	// user.
        	_dialog = ProgressDialog.show(RASettingDeactivate.this, getString(R.string.please_wait), getString(R.string.ra_msg14), true, false);
        }
        
		@Override
		protected Integer doInBackground(Void... params)
		{
			ServerHelper helper = ServerHelper.getInstance();
			ServerManager mgr = ServerManager.getInstance();
			GatewayHelper ghelper = GatewayHelper.getInstance();
	        
			Packet reply;
			byte[] content;
			
			reply = ghelper.removeAccountInGateway();
			// The gateway step runs first. If its reply carries another command code, the first
			// content byte is logged and the server is never contacted.
			if (reply.getCommand() != Codes.CODE_REMOVE_ACCOUNT_IN_GATEWAY)
			{
				content = reply.getContent();
				logger.debug(TAG + ": got internal error, reply code = " + content[0]);
				return STATE_ERROR_EXPECTED;					
			}
			
			int result;

			// result first holds a ServerManager result code. It becomes STATE_ERROR_SERVER only
			// when connecting fails or the server reply carries another command code.
			result = mgr.connectServer();
			if (result == ServerManager.MSG_RESULT_OK)
			{
				reply = helper.removeAC();
	    		if (reply.getCommand() != Codes.CODE_REMOVE_ACCOUNT_IN_SERVER)
	    		{
					content = reply.getContent();
					logger.debug(TAG + ": got internal error, reply code = " + content[0]);
	    			result = STATE_ERROR_SERVER;					
	    		}
	    	}
			else
			{
				result = STATE_ERROR_SERVER;
			}
			
			// A failed server step clears the stored gateway ID and password, so the next onStart
			// takes the no-gateway branch.
			if (result == STATE_ERROR_SERVER)
	    	{		
				// force reset gateway id to -1
				Gateway gateway = Gateway.getInstance();
				gateway.setGatewayID(Gateway.NO_GATEWAY_ID);
				gateway.setPassword("");
			}
			
	    	// Once the gateway step has passed, STATE_DONE is returned whether or not the server
	    	// step succeeded.
	    	return STATE_DONE;
		}
		
		@Override
    	protected void onCancelled(Integer result)
        {
    		if (_dialog != null)
    		{
    	    	_dialog.dismiss();
    	    	_dialog = null;
    		}
        }
		
		@Override
        protected void onPostExecute(Integer result)
        {
			super.onPostExecute(result);
    	    if (_dialog != null)
    		{
    	    	_dialog.dismiss();
    	    	_dialog = null;
    		}
    	    
    	    // A cancelled task shows nothing. STATE_ERROR_EXPECTED keeps the screen open with an
    	    // error, and any other result shows the info alert with alert_finish_cb.
    	    if (!isCancelled())
    	    {
        		if (result.intValue() == STATE_ERROR_EXPECTED)
        		{
        			alert = Common.alertUser(RASettingDeactivate.this, getString(R.string.error), getString(R.string.ra_msg7), getString(R.string.ok), alert_empty_cb);
        		}
        		else
        		{
        			alert = Common.alertUser(RASettingDeactivate.this, getString(R.string.info1), getString(R.string.ra_msg12), getString(R.string.ok), alert_finish_cb);
        		}
    	    }
        }
    }
    
}
