/*
 * Changes the remote access password for the gateway held in the shared Gateway singleton. Every
 * start either shows the gateway id in hex or, when there is none, hides OK and raises an error
 * alert. doOK checks that the password is 6 to 10 UTF-8 bytes and matches the confirmation, then
 * runs ChangeTask. ChangeTask connects to the server, changes the password there, then in the
 * gateway, and stores it in Gateway only after both succeed. onStop cancels the running task and
 * onPause dismisses its dialog.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;
import hk.com.melvavex.lib.iconnectpro.network.ServerManager;

import java.io.UnsupportedEncodingException;

public class RASettingChangePassword extends BaseActivity {

	private static final String TAG = "RASettingChangePassword";
	
	private AsyncTask<Void, Void, Integer> _bgTask = null;
	private ProgressDialog _dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ra_setting_change_pwd);
		setupTitleBar(R.string.change_remote_access_password);
        
		ViewGroup pwdView = (ViewGroup)findViewById(R.id.password);
		ImageView clearBtn = (ImageView)pwdView.findViewById(R.id.btn_clear_editbox);
        clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getEditText(R.id.password).setText("");
			}
		});
        
        pwdView = (ViewGroup)findViewById(R.id.confirm);
		clearBtn = (ImageView)pwdView.findViewById(R.id.btn_clear_editbox);
        clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getEditText(R.id.confirm).setText("");
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so returning to the screen refreshes the id and clears both
		// password fields.
		buildAndUpdateViewWithData();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (_bgTask != null) {
			_bgTask.cancel(true);
			_bgTask = null;
		}
	}
	
	@Override
    public void onPause() 
	{
        super.onPause();
        if (_dialog != null) {
        	_dialog.dismiss();
        }
	}
	
	private void buildAndUpdateViewWithData() {
		Gateway gateway = Gateway.getInstance();
		
		TextView text = (TextView)findViewById(R.id.gateway_id);
		Button btnOK = (Button)findViewById(R.id.btn_ok);
		// Without a gateway id there is nothing to change: OK is hidden and the error alert uses
		// the finish callback.
		if (gateway.getGatewayID() == Gateway.NO_GATEWAY_ID) {
			text.setText("");
			btnOK.setVisibility(View.INVISIBLE);
			alert = Common.alertUser(this, getString(R.string.error), getString(R.string.ra_msg4), getString(R.string.ok), 
					alert_finish_cb);
		} else {
			text.setText(String.format("%x", gateway.getGatewayID()));
			btnOK.setVisibility(View.VISIBLE);
		}
		
		getEditText(R.id.password).setText("");
		getEditText(R.id.confirm).setText("");
	}

	public void doCancel(View v) {
		Common.hideKeyboard(getEditText(R.id.password), this);
		finish();
	}
	
	private EditText getEditText(int id) {
		ViewGroup vg = (ViewGroup)findViewById(id);
		return (EditText)vg.findViewById(R.id.edit);
	}

	public void doOK(View v) {
		Common.hideKeyboard(getEditText(R.id.password), this);
		
		EditText pwd = getEditText(R.id.password);
		EditText confirm = getEditText(R.id.confirm);
		
		byte[] pwdBytes = null;
		try {
			pwdBytes = pwd.getText().toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The bound is on UTF-8 bytes, 6 to 10 inclusive. For example, "abcdef" is 6 bytes and
		// passes, while "abcdefghijk" is 11 bytes and fails; a failed encoding counts as 0 bytes.
		if (((pwdBytes == null) ? 0 : pwdBytes.length) < 6 || ((pwdBytes == null) ? 0 : pwdBytes.length) > 10) {
			confirm.setText("");
			pwd.setText("");
			alert = Common.alertUser(this, getString(R.string.error), getString(R.string.ra_msg3), getString(R.string.retry), 
					alert_empty_cb);
			return;
		}
		// A mismatch wipes both fields before the alert, so both must be typed again.
		if (!pwd.getText().toString().equals(confirm.getText().toString())) {
			confirm.setText("");
			pwd.setText("");
			alert = Common.alertUser(this, getString(R.string.error), getString(R.string.ra_msg2), getString(R.string.retry), 
					alert_empty_cb);
			return;
		}
		
		_bgTask = new ChangeTask();
		_bgTask.execute();
	}
	
	/**
	 * Steps run in a fixed order, server first and then gateway, and each step is checked against
	 * its own reply code before the next one starts.
	 */
	private class ChangeTask extends AsyncTask<Void, Void, Integer> {

		private final int STATE_DONE = 0;
		private final int STATE_USER_CANCELLED = 1;
		private final int STATE_ERROR_CONNECT = 2;
		private final int STATE_ERROR_EXPECTED = 3;

		// Read once, on the UI thread that creates the task, for the server, gateway and phone.
		private final String password = getEditText(R.id.password).getText().toString();

		@Override
        protected void onPreExecute() {
        	super.onPreExecute();
        
        	_dialog = ProgressDialog.show(RASettingChangePassword.this, RASettingChangePassword.this.getString(R.string.please_wait),
        					RASettingChangePassword.this.getString(R.string.ra_msg15), true, false);
        }
        
		@Override
		protected Integer doInBackground(Void... params) {
			ServerHelper helper = ServerHelper.getInstance();
			ServerManager mgr = ServerManager.getInstance();
			
			// Without a server connection neither side is touched, and a connection error is
			// reported.
			int result = mgr.connectServer();
			if (result != ServerManager.MSG_RESULT_OK) {
				return STATE_ERROR_CONNECT;
			}
			
			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			Packet reply = helper.changePassword(password);
			if (reply.getCommand() != Codes.CODE_CHANGE_ACCOUNT_PASSWORD_IN_SERVER) {
				byte[] content = reply.getContent();
				logger.debug("RASettingChangePassword: got internal error, reply code = " + content[0]);
				return STATE_ERROR_EXPECTED;
			}
			
			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			GatewayHelper ghelper = GatewayHelper.getInstance();
			
			// Runs only after the server accepted the change, so a failure here leaves the server
			// on the new password while Gateway keeps the old one.
			reply = ghelper.changePassword(password);
			if (reply.getCommand() != Codes.CODE_CHANGE_ACCOUNT_PASSWORD) {
				byte[] content = reply.getContent();
				logger.debug("RASettingChangePassword: got internal error, reply code = " + content[0]);
				return STATE_ERROR_EXPECTED;
			}

			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			// Gateway is updated only once both the server and the gateway have reported success.
			Gateway.getInstance().setPassword(password);
			
			return STATE_DONE;
		}
		
		@Override
		protected void onCancelled(Integer result){
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
			
			// A cancelled task shows nothing further; onCancelled has already closed the dialog.
			if (isCancelled()) {
				return;
			}

			// Connection and reply errors show the same message and keep the screen open for
			// another try.
			if (result == STATE_ERROR_CONNECT) {
				alert = Common.alertUser(RASettingChangePassword.this, RASettingChangePassword.this.getString(R.string.error),
						RASettingChangePassword.this.getString(R.string.ra_msg7),RASettingChangePassword.this.getString(R.string.ok),
						alert_empty_cb);
			} else if (result == STATE_ERROR_EXPECTED) {
				alert = Common.alertUser(RASettingChangePassword.this, RASettingChangePassword.this.getString(R.string.error),
						RASettingChangePassword.this.getString(R.string.ra_msg7),RASettingChangePassword.this.getString(R.string.ok),
						alert_empty_cb);
			}
			else {
				// The field is filled from Gateway, which at this point holds the password just
				// set.
				EditText pwd = getEditText(R.id.password);			
				pwd.setText(Gateway.getInstance().getPassword());

				Common.alertUser(RASettingChangePassword.this, RASettingChangePassword.this.getString(R.string.info1),
						RASettingChangePassword.this.getString(R.string.ra_msg16), RASettingChangePassword.this.getString(R.string.ok), 
						alert_finish_cb);
			}
		}
	}
}
