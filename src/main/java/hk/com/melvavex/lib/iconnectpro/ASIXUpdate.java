/*
 * Compares the gateway's co-processor firmware version with the version this app requires and, on
 * OK, reflashes the gateway from the bundled asset 80_pin.bin. doOK starts UpgradeTask, which
 * opens an update session, streams the image in chunks through GatewayHelper and then asks the
 * gateway to apply it, all off the UI thread. Progress reaches the UI thread through
 * publishProgress, where two sentinel values swap the shared _dialog between spinners and a
 * byte-count bar. onStop cancels the task; a run that finishes without being cancelled ends in an
 * alert whose OK exits the app.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.io.IOException;
import java.io.InputStream;

/*
 * Firmware update to latest version (ASIX co-processor)
 */
public class ASIXUpdate extends BaseActivity 
{
	private static final String TAG = "ASIXUpdate";
	
	private AsyncTask<Void, Integer, Integer> _bgTask = null;	
	private ProgressDialog _dialog = null;	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update);
        
		////////////////////
		// Set title bar //
		///////////////////
        setupTitleBar(R.string.asix_firmware_update);
    }
    
    @Override 
    protected void onStart() {
    	super.onStart();
  
    	buildAndUpdateViewWithData();
    }

	@Override
	protected void onStop() {
		super.onStop();
		
    	if(_bgTask != null) {
    		_bgTask.cancel(true);
    		_bgTask = null;
    	}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if(_dialog != null) {
			_dialog.dismiss();
		}
	}

    private void buildAndUpdateViewWithData() {             
    	Gateway gateway = Gateway.getInstance();
    	
        TextView verCur = (TextView)findViewById(R.id.value1);
        TextView verNeed = (TextView)findViewById(R.id.value2);

        int cur = gateway.gatewayVersion;
        // Decodes a packed version as major*10000 + minor*100 + patch: for example 10203 gives
        // patch 3, then 102 splits into major 1 and minor 2, shown as the product ID letter
        // followed by 1.2.3.
        int patch = (cur%100);
        int minor = (cur/100);
        int major = minor/100;
        minor %= 100;
        verCur.setText(String.format("%c%d.%d.%d", gateway.productID, major, minor, patch));
       
        int need = App.version();
        patch = (need%100);
        minor = (need/100);
        major = minor/100;
        minor %= 100;
        verNeed.setText(String.format("%c%d.%d.%d", App.weather_only ? App.PRODUCT_ID_B : App.PRODUCT_ID_R, major, minor, patch));

        Button btnOK = (Button)findViewById(R.id.btn_ok);
        // Flashing is allowed when the gateway is at or below the required version, so an equal
        // version can be reflashed while a newer gateway leaves the button disabled.
        btnOK.setEnabled(cur <= need);
    }

    public void doOK(View v) {
    	_bgTask = new UpgradeTask();
    	_bgTask.execute();
    }

	/**
	 * Firmware length in bytes, written in doInBackground before PRG_START is published and read
	 * on the UI thread as the progress bar maximum.
	 */
	private int size;
    private class UpgradeTask extends AsyncTask<Void, Integer, Integer> 
    {    
    	private final int STATE_DONE = 0;
    	private final int STATE_USER_CANCELLED = 1;
    	private final int STATE_ERROR_CONNECT = 2;
    	private final int STATE_ERROR_EXPECTED = 3;
    	
    	/**
    	 * Sentinel progress values; onProgressUpdate treats any other value as the running count
    	 * of bytes acknowledged.
    	 */
    	private final int PRG_START = -1; 
    	private final int PRG_END = 200000; 
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
			_dialog = ProgressDialog.show(ASIXUpdate.this, getString(R.string.please_wait), getString(R.string.update_msg1), true, false);
    	}
    	
    	@Override
		protected Integer doInBackground(Void... params) 
        {
    		Integer result;
    		
    		logger.debug(TAG +": start ASIX upgrade ...");
    		GatewayHelper helper = GatewayHelper.getInstance();
    		
    		Packet reply = helper.startASIXUpdateProcess();
    		// Any reply code other than the expected one stops the update before firmware is sent;
    		// the first content byte is logged as the gateway's error code.
    		if(reply.getCommand() != Codes.CODE_ASIX_START_UPDATE_PROCESS) {
    			byte[] b = reply.getContent();
    			logger.debug(TAG +": got internal error, reply code = "+ b[0]);
    			result = STATE_ERROR_EXPECTED;
    		} else {    			    			
    			logger.debug(TAG +": send firmware to gateway ...");

    			try {
        			AssetFileDescriptor fd = getAssets().openFd("80_pin.bin");
        			
        			size = (int) fd.getLength();
        			int cur = 0, retry = 0;
        			logger.debug(TAG +": file size = "+ size);
        			
					// Published only after size is set, so the bar built on the UI thread gets the
					// right maximum.
					publishProgress(PRG_START);
        			
    				InputStream fis = getAssets().open("80_pin.bin", AssetManager.ACCESS_BUFFER);
    				
    				// Firmware goes out in reads of up to 250 bytes, each copied into an array of
    				// exactly the bytes read, so a 1010-byte image is sent as four 250-byte chunks
    				// and one 10-byte chunk.
    				byte[] buffer = new byte[250];					
					int read = fis.read(buffer);
					while(read != -1) {
						byte[] b = new byte[read];
						System.arraycopy(buffer, 0, b, 0, read);
		    			logger.debug(TAG +": send "+ read +" bytes ...");	
		    			
		    			// a failed chunk is resent, up to 3 times in a row
		    			reply = helper.writeASIXCode(b);
		    			if(reply.getCommand() != Codes.CODE_ASIX_WRITE_CODE) {
		    				retry++;
		    				// retry counts consecutive failures and resets on success; after a
		    				// failure the stream is not read again, so the same bytes are rebuilt
		    				// from buffer and resent, and the third failed attempt ends the upload
		    				// with an error.
		    				if(retry == 3) {
		    		    		fis.close();
		    		    		return STATE_ERROR_EXPECTED;
		    				}
		    			} else {
		    				retry = 0;
		    				cur += read;
		    				publishProgress(cur);
							read = fis.read(buffer);
		    			}
					}
										
		    		fis.close();
    		    	
    				
    			} catch (IOException e) {
    				logger.debug(e);
    				return STATE_ERROR_EXPECTED;
    			}

    			logger.debug(TAG +": sent. Ask gateway to reboot");
    			// The gateway is asked to apply the image only after every chunk is acknowledged;
    			// a good reply switches the dialog to the final message and waits through
    			// Common.waitUntilTimeExpired before returning STATE_DONE.
    			reply = helper.startASIXUpdate();
    			if(reply.getCommand() != Codes.CODE_ASIX_START_UPDATE) {
    				result = STATE_ERROR_EXPECTED;
    			} else {
    				publishProgress(PRG_END);
    				Common.waitUntilTimeExpired(2000, 500);
		    		result = STATE_DONE;
    			}
    		}

    		return result;
        }
            
        @Override
        protected void onProgressUpdate(Integer... values) {
        	super.onProgressUpdate(values);
        	int progress = values[0];

        	if(progress == PRG_START) {
    			_dialog.dismiss();
    			_dialog = null;
    			
    			_dialog = new ProgressDialog(ASIXUpdate.this);
    			_dialog.setTitle(getString(R.string.please_wait));
    			_dialog.setMessage(getString(R.string.update_msg2));
    			_dialog.setIndeterminate(false);
    			_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			_dialog.setProgress(0);
    			_dialog.setMax(size);
    			_dialog.show();
        	} else
        	if(progress == PRG_END) {
    			_dialog.dismiss();
    			_dialog = null;

    			_dialog = ProgressDialog.show(ASIXUpdate.this, getString(R.string.please_wait), getString(R.string.update_msg3), true, false);
        	} else {
        		_dialog.setProgress(progress);
        	}
        }

		@Override
		protected void onCancelled(Integer result) {
			// Called instead of onPostExecute when onStop cancels the task, so no result alert is
			// shown.
			if(_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
		}

        @Override
        protected void onPostExecute(Integer result) 
        {
        	super.onPostExecute(result);
			if(_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}

			// The error alert is shown only for STATE_ERROR_EXPECTED and every other result gets
			// the success message; both alerts exit the app on OK.
			if(!isCancelled()) {
	        	if(result == STATE_ERROR_EXPECTED) {        		
	        		Common.OnReturnListener cb = new Common.OnReturnListener() {
						@Override
						public void onReturn(Object object) {
							alert = null;
							Common.exitApp(ASIXUpdate.this);
						}        			
					};
	        		
	        		alert = Common.alertUser(ASIXUpdate.this, getString(R.string.error), 
	        				getString(R.string.update_msg5), getString(R.string.ok), cb);
	        	} else {
	        		Common.OnReturnListener cb = new Common.OnReturnListener() {
						@Override
						public void onReturn(Object object) {
							alert = null;
							Common.exitApp(ASIXUpdate.this);
						}        			
					};
	        		
	        		alert = Common.alertUser(ASIXUpdate.this, getString(R.string.info1), 
	        				getString(R.string.update_msg4), getString(R.string.ok), cb);
	        	}	        	
			}
        }
    }
}
