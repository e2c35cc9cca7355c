/*
 * Screen that compares the gateway's RF version with a fixed target and, on OK, sends a firmware
 * asset to the gateway in a background UpgradeTask. The task sends a start command, then turns
 * each text line of the asset into bytes, prefixes the length, and writes the result in chunks
 * with retries. When every line is written it sends the start-update command. Progress travels
 * through publishProgress: PRG_START swaps the spinner for a bar sized to the asset length, byte
 * counts move the bar, and PRG_END swaps back to a spinner. Success and failure both end in an
 * alert whose callback exits the app.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RFUpdate extends BaseActivity
{
	private static final String TAG = "RFUpdate";
	
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	private ProgressDialog _dialog = null;
	/**
	 * Asset length in bytes. The background thread writes it before publishing PRG_START, and the
	 * UI thread then reads it as the bar's maximum.
	 */
	private int			size;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update);
        setupTitleBar(R.string.pic_firmware_update);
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
        TextView verCur		= (TextView) findViewById(R.id.value1);
        TextView verNeed  = (TextView) findViewById(R.id.value2);
        // Dividing by 100 drops the last two digits of rfVersion, and the rest is split into
        // major.minor. For example, rfVersion 12900 gives curVer 129, shown as 1.29.
        int curVer	= gateway.rfVersion / 100;
        int minor = curVer % 100;
        int major = curVer / 100;
        verCur.setText(String.format("%d.%02d", major, minor));
        // needVer is on the same scale as curVer, so 29 is shown as 0.29.
        int needVer = 29;
        minor = needVer % 100;
        major = needVer / 100;
        verNeed.setText(String.format("%d.%02d", major, minor));
        
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        // OK is enabled only at or below the target: a curVer of 29 enables it, and 30 disables
        // it.
        btnOK.setEnabled(curVer <= needVer);
    }
    
    public void doOK(View view)
    {
    	_bgTask = new UpgradeTask();
    	_bgTask.execute();
    }
    
    //----------------------------------
    // Sub Class UpgradeTask
    //----------------------------------
    private class UpgradeTask extends AsyncTask<Void, Integer, Integer>
    {
        private final int STATE_DONE = 0;
        private final int STATE_USER_CANCELLED = 1;
        private final int STATE_ERROR_CONNECT = 2;
        private final int STATE_ERROR_EXPECTED = 3;
        
        /**
         * Progress markers for publishProgress. -1 can never be a byte count, and onProgressUpdate
         * treats every value other than these two markers as bytes written.
         */
        private final int PRG_START = -1;
        private final int PRG_END = 200000;
        
        protected void onPreExecute()
        {
        	super.onPreExecute();
        	
        	_dialog = ProgressDialog.show(RFUpdate.this, getString(R.string.please_wait), getString(R.string.update_msg1), true, false);
        }
        
		@Override
		protected Integer doInBackground(Void... params)
		{
			GatewayHelper helper = GatewayHelper.getInstance();
	        Packet reply;
			byte[] content;
			
			// mark start process
			reply = helper.startRFUpdateProcess();
			if (reply.getCommand() != Codes.CODE_RF_START_UPDATE_PROCESS)
			{
				content = reply.getContent();
				logger.debug(TAG + ": got internal error, reply code = " + content[0]);
				return STATE_ERROR_EXPECTED;	
			}
			
			// read the .bin line by line and send it to PIC
			int written = 0;
			try
			{
				AssetFileDescriptor fd = getAssets().openFd("PIC_hex00_txt.bin");
				size = (int) fd.getLength();
				publishProgress(PRG_START);
				
				AssetManager am = getAssets();
			    InputStream inputStream = am.open("PIC_hex00_txt.bin", AssetManager.ACCESS_BUFFER);
			    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		        String line = "";
		        while ((line = reader.readLine()) != null)
		        {
		        	byte[] data = Common.hexStringTobytes(line, " ");

		        	// prefix the line data with its 2-byte length
		        	byte[] write = new byte[data.length + 2];
		        	// The line's bytes go at offset 2, which leaves the first two bytes for the
		        	// length.
		        	System.arraycopy(data, 0, write, 2, data.length);
		        	// The length is stored big-endian, so a 300-byte line gives write[0] = 1 and
		        	// write[1] = 44. Two bytes hold lengths up to 65535.
		        	write[0] = (byte) (data.length / 256);
		        	write[1] = (byte) (data.length % 256);
		        	
		        	// send codes in packets of 250 bytes
		        	for (byte[] d : Common.breakBytes(write, 250))
		        	{
		        		int retry = 0;
		        		// send to PIC, give up after 3 failed tries
		        		while (helper.writeRFCode(d).getCommand() != Codes.CODE_RF_WRITE_CODE)
		        		{
		        			retry++;
		        			if (retry == 3)
		        			{
		        				reader.close();
		        				inputStream.close();
		        				return STATE_ERROR_EXPECTED;
		        			}
		        		}
		        	}
		        	
		        	// Adds the line's characters plus one for its line break. The total matches
		        	// the asset offset only when each character is one byte and each line ends
		        	// with a single terminator.
		        	written += line.length() + 1;
		        	logger.debug("written = " + written + " of " + size);
		        	
		        	// update dialog progress
		        	publishProgress(written);
		        }
		        reader.close();
				inputStream.close();				
			}
			catch (IOException e)
			{
				// A read error ends the task before the update is started with only part of the
				// firmware written.
				logger.debug(e);
				return STATE_ERROR_EXPECTED;
			}
			
    		// mark as final
			reply = helper.startRFUpdate();
	    	// A wrong reply to the start-update command also gives STATE_ERROR_EXPECTED.
	    	if (reply.getCommand() != Codes.CODE_RF_START_UPDATE)
			{
	    		return STATE_ERROR_EXPECTED;
			}
			
			publishProgress(PRG_END);
			Common.waitUntilTimeExpired(2000, 500);
			return STATE_DONE;
    	}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			int progress = values[0];
			
			// Runs on the UI thread. PRG_START closes the onPreExecute spinner and shows a
			// horizontal bar from 0 to size.
			if (progress == PRG_START)
			{
				_dialog.dismiss();
				_dialog = null;
				// set progress bar
				_dialog = new ProgressDialog(RFUpdate.this);
	            _dialog.setTitle(getString(R.string.please_wait));
	            _dialog.setMessage(getString(R.string.update_msg2));
	            _dialog.setIndeterminate(false);
	            _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            _dialog.setProgress(0);
	            _dialog.setMax(size);
	            _dialog.show();
			}
			else if (progress == PRG_END)
			{
				// PRG_END replaces the bar with a non-cancelable spinner while the task waits
				// before returning.
				_dialog.dismiss();
				_dialog = null;
				
				_dialog = ProgressDialog.show(RFUpdate.this, getString(R.string.please_wait), getString(R.string.update_msg3), true, false);
			}
			else
				_dialog.setProgress(progress);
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
    	    
    	    // Both results show an alert whose callback calls Common.exitApp; only the title and
    	    // message differ.
    	    if (!isCancelled())
    	    {
    	    	if (result.intValue() == STATE_ERROR_EXPECTED)
        		{
    	    		Common.OnReturnListener cb = new Common.OnReturnListener()
    	    		{
    					public void onReturn(Object object)
    					{
    			    		alert = null;
    					    Common.exitApp(RFUpdate.this);
    					}
    	    		};
    	    		
    	    		alert = Common.alertUser(RFUpdate.this, getString(R.string.error), getString(R.string.update_msg5), getString(R.string.ok), cb);
        		}
        		else
        		{
    	    		Common.OnReturnListener cb = new Common.OnReturnListener()
    	    		{
    					public void onReturn(Object object)
    					{
    			    		alert = null;
    						Common.exitApp(RFUpdate.this);
    					}
    	    		};
    	    		
    	    		alert = Common.alertUser(RFUpdate.this, getString(R.string.info1), getString(R.string.update_msg4), getString(R.string.ok), cb);
        		}
    	    }
        }
    }
    
}
