/*
 * Activates remote access for the gateway held in the shared Gateway singleton. Each start clears
 * the fields and runs GetACTask, which asks the gateway whether it already has an account. The
 * reply decides what happens next: OK is shown when there is no account, the screen ends with an
 * error when the account id equals the stored one, and otherwise the user is offered to adopt that
 * account. doOK either copies the fetched id and password into Gateway, or validates the typed
 * password and runs ActivateTask, which connects to the server, creates the account there, then
 * sets it in the gateway. Both tasks share _bgTask and _dialog, and onStop cancels whichever task
 * is running.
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

public class RASettingActivate extends BaseActivity {

	private static final String TAG = "RASettingActivate";
	
	/**
	 * The task started most recently; buildAndUpdateViewWithData and onStop cancel it through this
	 * field before dropping it.
	 */
	private AsyncTask<Void, Void, Integer> _bgTask = null;
	private ProgressDialog _dialog = null;
	
	/**
	 * Filled by GetACTask on its worker thread and read later by doOK and the lookup's
	 * onPostExecute; Gateway.NO_GATEWAY_ID means the gateway reported no account.
	 */
	private int reply_gid; 
	private String reply_pwd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ra_setting_activate);
		setupTitleBar(R.string.activate_remote_access);
        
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
		
		// Reset before every lookup so a reply from an earlier start cannot make doOK adopt an old
		// account.
		reply_gid = Gateway.NO_GATEWAY_ID;
		reply_pwd = null;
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
		
		if (gateway.getGatewayID() == Gateway.NO_GATEWAY_ID) {
			text.setText("");
		} else {
			// The id is shown in lowercase hex, so an id of 255 displays as "ff".
			text.setText(String.format("%x", gateway.getGatewayID()));
		}
		// OK stays hidden until GetACTask finds that the gateway has no account.
		btnOK.setVisibility(View.INVISIBLE);
		
		// Only one lookup runs at a time; a restart cancels the previous one before starting a
		// fresh GetACTask.
		if (_bgTask != null) {
			_bgTask.cancel(true);
			_bgTask = null;
		}
		_bgTask = new GetACTask();
		_bgTask.execute();
		
		getEditText(R.id.password).setText("");
		getEditText(R.id.confirm).setText("");
	}

	public void doCancel(View v) {
		Common.hideKeyboard(getEditText(R.id.password), this);
		finish();
	}
	
	/**
	 * Each input is a compound view: the id names a container, and its child R.id.edit is the
	 * actual EditText.
	 */
	private EditText getEditText(int id) {
		ViewGroup vg = (ViewGroup)findViewById(id);
		return (EditText)vg.findViewById(R.id.edit);
	}
	
	public void doOK(View v) {
		Common.hideKeyboard(getEditText(R.id.password), this);
		
		EditText pwd = getEditText(R.id.password);
		EditText confirm = getEditText(R.id.confirm);
		
		// A gateway id learned from the gateway means an account already exists, so it is adopted
		// with the gateway's password instead of creating one and no password checks run.
		if (reply_gid != Gateway.NO_GATEWAY_ID) {
			Gateway gateway = Gateway.getInstance();
			gateway.setGatewayID(reply_gid);
			gateway.setPassword(reply_pwd);
			infoOK();
		} else {
			// Length is measured in UTF-8 bytes, not characters. If encoding fails, the null array
			// counts as length 0 and is rejected.
			byte[] pwdBytes = null;
			try {
				pwdBytes = pwd.getText().toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
	   		}
			// The accepted range is 6 to 10 bytes inclusive. For example, "abcdé" is 5 characters
			// but 6 bytes and passes, while four 3-byte characters make 12 bytes and fail.
			if (((pwdBytes == null) ? 0 : pwdBytes.length) < 6 || ((pwdBytes == null) ? 0 : pwdBytes.length) > 10) {
				confirm.setText("");
				pwd.setText("");
				alert = Common.alertUser(this, getString(R.string.error), getString(R.string.ra_msg3), getString(R.string.retry), 
						alert_empty_cb);
				return;
			}
			// Both fields are wiped on a mismatch, so the user must retype both.
			if (!pwd.getText().toString().equals(confirm.getText().toString())) {
				confirm.setText("");
				pwd.setText("");
				alert = Common.alertUser(this, getString(R.string.error), getString(R.string.ra_msg2), getString(R.string.retry), 
						alert_empty_cb);
				return;
			}
			_bgTask = new ActivateTask();
			_bgTask.execute();
		} 
		
	}
	
	private void infoOK() {
		alert = Common.alertUser(this, getString(R.string.info1), getString(R.string.ra_msg6), getString(R.string.ok), 
				alert_finish_cb);
	}
	
	/**
	 * Creates the account on the server and then in the gateway; doInBackground returns one of the
	 * state codes below to onPostExecute.
	 */
	private class ActivateTask extends AsyncTask<Void, Void, Integer> {

		private final int STATE_DONE = 0;
		private final int STATE_USER_CANCELLED = 1;
		private final int STATE_ERROR_CONNECT = 2;
		private final int STATE_ERROR_EXPECTED = 3;

		@Override
        protected void onPreExecute() {
        	super.onPreExecute();
        
        	// The arguments true, false make the dialog indeterminate and not cancelable by the
        	// user.
        	_dialog = ProgressDialog.show(RASettingActivate.this, RASettingActivate.this.getString(R.string.please_wait),
        					RASettingActivate.this.getString(R.string.ra_msg13), true, false);
        }
        
		@Override
		protected Integer doInBackground(Void... params) {
			ServerHelper helper = ServerHelper.getInstance();
			ServerManager mgr = ServerManager.getInstance();
			
			// Account creation needs a live server connection, so a failed connect stops here with
			// its own state.
			int result = mgr.connectServer();
			if (result != ServerManager.MSG_RESULT_OK) {
				return STATE_ERROR_CONNECT;
			}
			
			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			EditText pwd = getEditText(R.id.password);
			
			Packet reply = helper.createAC(pwd.getText().toString());
			// Any reply whose command differs from the request code counts as a failure; its first
			// content byte is logged as the code.
			if (reply.getCommand() != Codes.CODE_CREATE_ACCOUNT) {
				byte[] content = reply.getContent();
				logger.debug("RASettingActivate: got internal error, reply code = " + content[0]);
				return STATE_ERROR_EXPECTED;
			}

			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			GatewayHelper ghelper = GatewayHelper.getInstance();
			
			reply = ghelper.setAccountInGateway();
			if (reply.getCommand() != Codes.CODE_SET_ACCOUNT_IN_GATEWAY) {
				byte[] content = reply.getContent();
				logger.debug("RASettingActivate: got internal error, reply code = " + content[0]);
				// If the gateway step fails, the shared Gateway is reset to no id and an empty
				// password.
				Gateway.getInstance().setGatewayID(Gateway.NO_GATEWAY_ID);
				Gateway.getInstance().setPassword("");
				return STATE_ERROR_EXPECTED;
			}
			
			// A cancel arriving after the last step still reports user-cancelled rather than done.
			return (isCancelled()) ? STATE_USER_CANCELLED : STATE_DONE;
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
			
			if (isCancelled()) {
				return;
			}

			// Both error states show the same message and leave the screen open.
			if (result == STATE_ERROR_CONNECT) {
				alert = Common.alertUser(RASettingActivate.this, RASettingActivate.this.getString(R.string.error),
						RASettingActivate.this.getString(R.string.ra_msg7),RASettingActivate.this.getString(R.string.ok),
						alert_empty_cb);
			} else if (result == STATE_ERROR_EXPECTED) {
				alert = Common.alertUser(RASettingActivate.this, RASettingActivate.this.getString(R.string.error),
						RASettingActivate.this.getString(R.string.ra_msg7),RASettingActivate.this.getString(R.string.ok),
						alert_empty_cb);
			}
			else {
				// On success the password field shows whatever Gateway now holds, before the
				// confirmation alert appears.
				EditText pwd = getEditText(R.id.password);			
				pwd.setText(Gateway.getInstance().getPassword());

				infoOK();
			}
		}
	}
	
	/**
	 * Reads the account currently stored in the gateway into reply_gid and reply_pwd.
	 */
	private class GetACTask extends AsyncTask<Void, Void, Integer> {

		private final int STATE_DONE = 0;
		private final int STATE_USER_CANCELLED = 1;
		private final int STATE_ERROR_EXPECTED = 3;

		@Override
        protected void onPreExecute() {
        	super.onPreExecute();
        
        	_dialog = ProgressDialog.show(RASettingActivate.this, RASettingActivate.this.getString(R.string.please_wait),
        					RASettingActivate.this.getString(R.string.ra_msg9), true, false);
        }
        
		@Override
		protected Integer doInBackground(Void... params) {
			GatewayHelper ghelper = GatewayHelper.getInstance();
			
			Packet reply = ghelper.getAccountInGateway();
			if (reply.getCommand() != Codes.CODE_GET_ACCOUNT_IN_GATEWAY) {
				byte[] content = reply.getContent();
				logger.debug("RASettingActivate: got internal error, reply code = " + content[0]);
				return STATE_ERROR_EXPECTED;
			}
			
			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			byte[] content = reply.getContent();
			
			// layout: gateway id, then password length at offset 4, then password bytes
			if (content == null || content.length < 5) {
				return STATE_ERROR_EXPECTED;
			}
			// The mask makes the length 0 to 255. With 11 content bytes and content[4] = 6, bytes
			// 5 to 10 are copied; with 9 bytes, 6 > 4 and the reply is rejected.
			int pwdLen = content[4] & 0xFF;
			if (pwdLen > content.length - 5) {
				return STATE_ERROR_EXPECTED;
			}
			reply_gid = Common.byteArrayToInt(content, false);
			byte[] pwdBytes = new byte[pwdLen];
			System.arraycopy(content, 5, pwdBytes, 0, pwdLen);
			// new String without a charset decodes with the platform default charset.
			reply_pwd = new String(pwdBytes);
			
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
			
			if (isCancelled()) {
				return;
			}

			// The error alert offers Cancel, which closes the screen, or Retry, which starts a
			// fresh GetACTask. The choice is told apart by the button title passed back.
			if (result == STATE_ERROR_EXPECTED) {
				Common.OnReturnListener cb = new Common.OnReturnListener() {
					@Override
					public void onReturn(Object object) {
						alert = null;
						String title = (String)object;
						if (title.equals(getString(R.string.cancel))) {
							RASettingActivate.this.finish();
						}
						else if (title.equals(getString(R.string.retry))) {
							_bgTask = new GetACTask();
							_bgTask.execute();
						}
					}
				};
				
				alert = Common.alertUser(RASettingActivate.this, 
						RASettingActivate.this.getString(R.string.error), 
						RASettingActivate.this.getString(R.string.ra_msg10), 
						RASettingActivate.this.getString(R.string.cancel), RASettingActivate.this.getString(R.string.retry), 
						cb);
			}
			else {
				// With no account on the gateway, OK becomes visible so a new account can be
				// created.
				if (reply_gid == Gateway.NO_GATEWAY_ID) {
					Button btnOK = (Button)findViewById(R.id.btn_ok);
					btnOK.setVisibility(View.VISIBLE);
				}
				else {
					// The gateway holds the same id the app already stores, and this alert uses
					// the finish callback.
					if (reply_gid == Gateway.getInstance().getGatewayID()) {
						alert = Common.alertUser(RASettingActivate.this, 
								RASettingActivate.this.getString(R.string.error), 
								RASettingActivate.this.getString(R.string.ra_msg8), 
								RASettingActivate.this.getString(R.string.ok), alert_finish_cb);
					}
					else {
						// The gateway holds a different account. Accepting shows its id and calls
						// doOK(null), which takes the adopt branch because reply_gid is set.
						Common.OnReturnListener cb = new Common.OnReturnListener() {
							@Override
							public void onReturn(Object object) {
								alert = null;
								String title = (String)object;
								if (title.equals(getString(R.string.cancel))) {
									RASettingActivate.this.finish();
								}
								else if (title.equals(getString(R.string.ok))) {
									TextView text = (TextView)findViewById(R.id.gateway_id);
									text.setText(String.format("%x", reply_gid));
									doOK(null);
								}
							}
						};
						alert = Common.alertUser(RASettingActivate.this, RASettingActivate.this.getString(R.string.info1),
								RASettingActivate.this.getString(R.string.ra_msg11), RASettingActivate.this.getString(R.string.cancel),
								RASettingActivate.this.getString(R.string.ok), 
								cb);
					}
				}
			}
		}
	}
}
