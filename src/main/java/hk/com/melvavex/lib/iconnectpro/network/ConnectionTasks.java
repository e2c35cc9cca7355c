/*
 * Runs the app's startup connection to the gateway as a chain of AsyncTasks. Each task shows a
 * progress dialog in onPreExecute, works on a background thread, then picks the next step in
 * onPostExecute. connect() starts the LAN attempt, which tries the address saved under GATEWAY_IP
 * and then ConnectionManager.connectViaLAN. A failure leads, through alerts, to a password login
 * over the web, a scan of neighbouring subnet addresses, or an address the user types in. The
 * local paths save the gateway address back to GATEWAY_IP, and any path that succeeds while
 * App.appStarted is false runs the RF and gateway version checks before reporting to the callback.
 * All tasks share the outer fields _bgTask, _dialog, alert, _ip, _password and _needSave; each new
 * task replaces the one held in _bgTask.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.ASIXUpdate;
import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Common.OnReturnListener;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.RFUpdate;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectionTasks {

	private static final String TAG = "ConnectionTasks";
	private static final App.Logger logger = App.logger;
	/**
	 * Latest task started. No task clears it when it finishes, so after a run, connect() does
	 * nothing until stop() resets it to null.
	 */
	private AsyncTask<Void, Void, Integer> _bgTask = null;
	/**
	 * Progress dialog shared by every task: set in each onPreExecute, then dismissed and set to
	 * null in onPostExecute or onCancelled.
	 */
	private ProgressDialog _dialog = null;
	/**
	 * Last alert shown through Common.alertUser or Common.ask; stop() dismisses it. Button
	 * callbacks set it to null or replace it with the follow-up alert.
	 */
	private AlertDialog alert = null;
	private Activity caller;
	private OnReturnListener callback;
	/**
	 * Written by the password dialog's OK button and read by BgConnectViaWeb on its background
	 * thread.
	 */
	private String _password;
	/**
	 * True when the save-password box was ticked; decides whether BgConnectViaWeb stores or clears
	 * the gateway's saved password.
	 */
	private boolean _needSave;
	/**
	 * Target address for BgConnectByIP, set from GATEWAY_IP in the LAN task or from the askIP
	 * dialog.
	 */
	private InetAddress _ip;

	/**
	 * The listener cb is called from doCheckGatewayVersion once the version checks pass or the
	 * user declines the gateway update.
	 */
	public ConnectionTasks(Activity activity, OnReturnListener cb) {
		caller = activity;
		callback = cb;
	}

	/**
	 * Starts the LAN attempt only when no task is held.
	 */
	public void connect() {
		if (_bgTask == null) {
			Common.logWithTID(TAG, ".connect: _bgTask = null, start bg task");
			_bgTask = new BgConnectViaLAN();
			_bgTask.execute();
		}
	}

	/**
	 * cancel(false) does not interrupt doInBackground: the task runs on to its next isCancelled
	 * check and returns. onCancelled then runs in place of onPostExecute, so no follow-up alert
	 * appears.
	 */
	public void stop() {
		if (alert != null) {
			Common.logWithTID(TAG, "dialog != null, dismiss");
			alert.dismiss();
			alert = null;
		}
		if (_bgTask != null) {
			Common.logWithTID(TAG, "bgTask != null, cancel bg task");
			_bgTask.cancel(false);
			_bgTask = null;
		}
	}

	/**
	 * LAN attempt. firstTime separates the launch run from the rerun started by the home-router
	 * choice. On a connect error, the first run offers remote access, home router or exit; the
	 * rerun offers the neighbour scan.
	 */
	private class BgConnectViaLAN extends AsyncTask<Void, Void, Integer> {

		/**
		 * Result codes passed from doInBackground to onPostExecute and onCancelled. They are local
		 * to this class: BgConnectViaWeb uses 2 and 3 for other outcomes.
		 */
		private final int STATE_DONE = 0;
		private final int STATE_ERROR_CONNECT = 1;
		private final int STATE_WIFI_NOT_CONNECTED = 2;
		private final int STATE_CANCELLED = 3;
		public boolean firstTime;

		private BgConnectViaLAN() {
			super();
			firstTime = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Common.logWithTID(TAG, ".BgConnectViaLAN.onPreExecute: ..."
					+ (_dialog == null ? "<null>" : "<not null>"));
			// Indeterminate and not cancelable (the last two arguments), so only the task
			// callbacks can close it.
			_dialog = ProgressDialog.show(caller,
					caller.getString(R.string.please_wait),
					caller.getString(R.string.launch_msg10), true, false);
		}

		protected Integer doInBackground(Void... params) {
			Common.logWithTID(TAG,
					"bg task:[" + Thread.currentThread().getName()
							+ "] start to run ...");
			GatewayHelper helper = GatewayHelper.getInstance();
			Gateway gateway = Gateway.getInstance();
			ConnectionManager mgr = ConnectionManager.getInstance();

			if (isCancelled()) {
				return STATE_CANCELLED;
			}
			// Both run on this background thread before any lookup. App.Init is followed by the
			// "db loaded" log, ahead of the GATEWAY_IP read below.
			mgr.start(caller);

			App.Init(caller.getApplicationContext(), caller);
			Common.logWithTID(TAG, "db loaded");
			
			// Checks like this sit between steps, so a stop() during one step ends the task at the
			// next check.
			if (isCancelled()) {
				return STATE_CANCELLED;
			}
			// Skipped when Build.MODEL is "sdk". Otherwise, no Wi-Fi connection ends the task with
			// STATE_WIFI_NOT_CONNECTED before any connect attempt.
			if (!Build.MODEL.equals("sdk")) {
				// check if wifi is connected
				ConnectivityManager conman = (ConnectivityManager) 
						caller.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!wifi.isConnected()) {
					return STATE_WIFI_NOT_CONNECTED;
				}
			}
				// check if there is ip in db's config table
				boolean connected = false;
				String cip = DBHelper.getInstance().getConfigString("GATEWAY_IP");
				if (cip != null) {
					Common.logWithTID(TAG, "db's ip = " + cip);
					boolean valid = true;
					try {
						_ip = InetAddress.getByName(cip);
					} catch (UnknownHostException e) {
						valid = false;
					}
					if (valid) {
						// get the address as byte array
						byte[] addrBytes = _ip.getAddress();
						// try to connect via ip
						if (connect(addrBytes)) {
							connected = true;
						}
					}
				}
				// Reached when no address is saved, it fails to resolve, or no gateway answers
				// there. Any connectViaLAN result other than MSG_RESULT_OK ends the task.
				if (!connected) {
					Common.logWithTID(TAG, "try to connect gateway via LAN ...");
					// connect via lan
					int result = mgr.connectViaLAN();
					if (result != ConnectionManager.MSG_RESULT_OK) {
						return STATE_ERROR_CONNECT;
					}
				}
			if (isCancelled()) {
				return STATE_CANCELLED;
			}

			// check gateway version
			while (!isCancelled()) {
				// Polls getVersion with no count or delay. gateway.state is checked before the
				// reply itself, so even a null reply ends the loop once the state is
				// STATE_CONNECTED. setTime then confirms: a reply whose command is CODE_SET_TIME
				// means done, anything else is a connect error.
				Common.logWithTID(TAG, "getting version ...");
				Packet rpacket = helper.getVersion();
				if (gateway.state == Gateway.STATE_CONNECTED) {
					if (helper.setTime().getCommand() == Codes.CODE_SET_TIME) {
						return STATE_DONE;
					} else {
						logger.debug("ConnectionTasks: Gateway is not connected to server ...");
						return STATE_ERROR_CONNECT;
					}
				}

				if (rpacket == null) {
					Common.logWithTID(TAG,
							"unexpected error, not reply code. replaty command again");
					continue;
				}

				// An internal error gives up at once. Any other reply command is logged with its
				// first content byte and the loop repeats.
				if (rpacket.getCommand() == Codes.CODE_INTERNAL_ERROR) {
					byte[] b = rpacket.getContent();
					Common.logWithTID(TAG, "got internal error, reply code = "
							+ b[0]);
					return STATE_ERROR_CONNECT;
				} else {
					byte[] b = rpacket.getContent();
					Common.logWithTID(TAG,
							"unknown error. retry command, reply code = "
									+ b[0]);
				}
			}
			// Reached only when the loop test sees the task cancelled.
			return STATE_CANCELLED;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		protected void onCancelled(Integer result) {
			Common.logWithTID(TAG, ".BgConnectViaLAN.onCancelled: _dialog "
					+ (_dialog == null ? "<null>" : "<not null>"));
			Common.logWithTID(TAG, ".BgConnectViaLAN.onCancelled: result "
					+ (result == null ? "<null>" : "<not null>"));
			// A null result means the task was cancelled before doInBackground returned a value.
			// The progress dialog goes in that case too.
			if (result == null) {
				Common.logWithTID(TAG, ".BgConnectViaLAN.onCancelled: quit ");
				if (_dialog != null) {
					_dialog.dismiss();
					_dialog = null;
				}
			} else {
				// A non-null result is the state doInBackground returned after the cancel.
				// dismiss() is wrapped so that an exception from it is only logged and _dialog is
				// still cleared.
				if (result == STATE_CANCELLED) {
					logger.debug("ConnectionTasks: onCancelled, status =  STATE_CANCELLED"); 
				}
				logger.debug("ConnectionTasks: onCancelled, status checking dialog");
				if (_dialog != null) {
					try {
						_dialog.dismiss();
					}
					catch (Exception e) {
						logger.debug("ConnectionTasks: onCancelled, dismiss dialog exception"); 
					}
					_dialog = null;
				}
			}
		}

		/**
		 * The progress dialog is dismissed before any alert is shown. STATE_CANCELLED is only
		 * returned after a cancel, so the final else branch handles STATE_DONE.
		 */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			logger.debug("ConnectionTasks: onPostExecute");
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
			if (!isCancelled()) {
				if (result == STATE_ERROR_CONNECT) {
					if (firstTime) {
						OnReturnListener cb = new OnReturnListener() {
							@Override
							public void onReturn(Object object) {
								alert = null;
								String title = (String) object;
								// Buttons are told apart by comparing the returned label with the
								// same string resources, so Common.alertUser must pass the chosen
								// button's text.
								if (title.equals(caller.getString(R.string.remote_access))) {
									askPassword();
								} else if (title.equals(caller.getString(R.string.home_router))) {
									// firstTime is set before execute, so the new run's
									// onPostExecute takes the second branch on failure.
									_bgTask = new BgConnectViaLAN();
									((BgConnectViaLAN) _bgTask).firstTime = false;
									_bgTask.execute();
								} else if (title.equals(caller.getString(R.string.exit_app))) {
									Common.exitApp(caller);
								}
							}
						};
						alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg1), caller.getString(R.string.remote_access),
								caller.getString(R.string.home_router), caller.getString(R.string.exit_app), cb);
					} else {
						OnReturnListener cb = new OnReturnListener() {
							@Override
							public void onReturn(Object object) {
								alert = null;
								String title = (String) object;
								if (title.equals(caller.getString(R.string.ok))) {
									// OK starts the scan of neighbouring addresses.
									_bgTask = new BgConnectByTrial();
									_bgTask.execute();
								} else if (title.equals(caller.getString(R.string.exit_app))) {
									alert = null;
									Common.exitApp(caller);
								}
							}
						};
						alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg16), caller.getString(R.string.ok),
								caller.getString(R.string.exit_app), cb);
					}
				} else if (result == STATE_WIFI_NOT_CONNECTED) {
					// Without Wi-Fi, a gateway with no ID (NO_GATEWAY_ID) gets two chained alerts
					// and then exits. A known ID goes to the remote password prompt.
					Gateway gateway = Gateway.getInstance();
					if (gateway.getGatewayID() == Gateway.NO_GATEWAY_ID) {
						OnReturnListener cb2 = new OnReturnListener() {
							@Override
							public void onReturn(Object object) {
								alert = null;
								Common.exitApp(caller);
							}
						};
						OnReturnListener cb1 = new OnReturnListener() {
							@Override
							public void onReturn(Object object) {
								alert = Common.alertUser(caller, "",
										caller.getString(R.string.launch_msg9_1),
										caller.getString(R.string.ok), cb2);
							}
						};
						alert = Common.alertUser(caller, "",
								caller.getString(R.string.launch_msg9),
								caller.getString(R.string.ok), cb1);
					} else {
						askPassword();
					}
				} else {
					// save current ip to db
					updateIP(Gateway.getInstance().server_ip.getHostAddress());
					if (!App.appStarted) {
						doAfterConnect();
					}
				}
			}
		}

	}

	/**
	 * Asked after the neighbour scan fails. A valid address starts BgConnectByIP through _ip, and
	 * an invalid one clears the field while the dialog stays open. Exit quits the app.
	 */
	private void askIP() {
		AlertDialog.Builder builder = new AlertDialog.Builder(caller);
		builder.setMessage(caller.getString(R.string.launch_msg19));
		LinearLayout ll = new LinearLayout(caller);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final EditText input = new EditText(caller);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(input);
		builder.setView(ll);
		builder.setCancelable(false);
		// An empty listener is still set so the dialog shows a positive button, which onShow then
		// fetches and rewires.
		builder.setPositiveButton(caller.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.setNegativeButton(caller.getString(R.string.exit_app),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Common.exitApp(caller);
					}
				});
		final AlertDialog d = builder.create();
		// getButton returns the dialog's buttons only once it has been shown, so the rewiring is
		// done in onShow.
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// replace the OK handler so the dialog stays open on an invalid address
				Button btnOK = d.getButton(AlertDialog.BUTTON_POSITIVE);
				btnOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean done = true;
						String sip = input.getText().toString();
						try {
							// an address only, as the dialog asks: a name would be looked up here,
							// on the main thread, which Android refuses with an exception
							if (!Patterns.IP_ADDRESS.matcher(sip).matches()) {
								throw new UnknownHostException(sip);
							}
							_ip = InetAddress.getByName(sip);
						} catch (UnknownHostException e) {
							done = false;
						}
						if (done) {
							d.dismiss();
							_bgTask = new BgConnectByIP();
							_bgTask.execute();
						} else {
							input.setText("");
						}
					}
				});
			}
		});
		d.show();
	}

	/**
	 * Without a gateway ID there is nothing to log in to, so an alert leads straight to exit. This
	 * dialog is shown with builder.show() and is not stored in alert, so stop() does not dismiss
	 * it.
	 */
	private void askPassword() {
		final Gateway gateway = Gateway.getInstance(); 
		if (gateway.getGatewayID() == Gateway.NO_GATEWAY_ID) {
			OnReturnListener cb = new OnReturnListener() {
				@Override
				public void onReturn(Object object) {
					alert = null;
					Common.exitApp(caller);
				}
			};
			alert = Common.alertUser(caller, "",
					caller.getString(R.string.launch_msg3),
					caller.getString(R.string.ok), cb);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(caller);
		builder.setTitle(caller.getString(R.string.launch_msg4));
		builder.setMessage(caller.getString(R.string.launch_msg5));
		LinearLayout ll = new LinearLayout(caller);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final EditText input = new EditText(caller);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(input);
		final CheckBox cb = new CheckBox(caller);
		cb.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		cb.setText(caller.getString(R.string.save_password));
		ll.addView(cb);
		builder.setView(ll);

		// A saved password fills the field and ticks the save box, so confirming as it is keeps
		// the password saved. No saved password is stored as "".
		if (gateway.getPassword() != null && gateway.getPassword().length() > 0) {
			input.setText(gateway.getPassword());
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		builder.setPositiveButton(caller.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both values are copied into outer fields before the task starts, because
						// BgConnectViaWeb reads them from its background thread.
						_password = input.getText().toString();
						_needSave = cb.isChecked();
						_bgTask = new BgConnectViaWeb();
						_bgTask.execute();
					}
				});
		builder.setNegativeButton(caller.getString(R.string.exit_app),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Common.exitApp(caller);
					}
				});
		builder.show();
	}

	/**
	 * Remote path: connects through connectViaWeb and logs in with _password. It then requires one
	 * getVersion to leave the gateway connected, and a setTime reply to confirm.
	 */
	public class BgConnectViaWeb extends AsyncTask<Void, Void, Integer> {

		private final int STATE_DONE = 0;
		private final int STATE_ERROR_CONNECT = 1;
		private final int STATE_ERROR_INVALID_PWD = 2;
		private final int STATE_ERROR_INVALID_GID = 3;
		private final int STATE_ERROR_2ND_LOGIN = 4;

		public BgConnectViaWeb() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_dialog = ProgressDialog.show(caller,
					caller.getString(R.string.please_wait),
					caller.getString(R.string.launch_msg11), true, false);
		}

		protected Integer doInBackground(Void... params) {
			GatewayHelper helper = GatewayHelper.getInstance();
			Gateway gateway = Gateway.getInstance();
			ConnectionManager mgr = ConnectionManager.getInstance();
				int result = mgr.connectViaWeb();
				if (result == ConnectionManager.MSG_RESULT_OK) {

					Packet rpacket = helper.loginServer(_password);

					// A failed login is mapped by reply command: invalid password, second login,
					// or gateway ID not found. Any other reply, and also a failed connectViaWeb,
					// gives STATE_ERROR_CONNECT.
					if (gateway.state != Gateway.STATE_LOGINED) {
						logger.debug("ConnectionTasks: Can't login to server ...");
						if (rpacket.getCommand() == Codes.CODE_INVALID_PASSWORD) {
							logger.debug("ConnectionTasks: login failed - invalid password");
							return STATE_ERROR_INVALID_PWD;
						} else if (rpacket.getCommand() == Codes.CODE_2ND_LOGIN) {
							logger.debug("ConnectionTasks: login failed - already login by another");
							return STATE_ERROR_2ND_LOGIN;
						} else if (rpacket.getCommand() == Codes.CODE_GATEWAY_ID_NOT_FOUND) {
							logger.debug("ConnectionTasks: login failed - invalid password");
							return STATE_ERROR_INVALID_GID;
						} else {
							return STATE_ERROR_CONNECT;
						}

					}

					// get version
					logger.debug("ConnectionTasks: getting version ...");
					rpacket = helper.getVersion();

					// Unlike the local paths, getVersion is tried once with no retry loop.
					if (gateway.state != Gateway.STATE_CONNECTED) {
						if (rpacket.getCommand() != Codes.CODE_GET_VERSION) {
							logger.debug("ConnectionTasks: Gateway is not connected to server ...");

						}
						return STATE_ERROR_CONNECT;

					} else {
						// check again if gateway is connected to server
						if (helper.setTime().getCommand() == Codes.CODE_SET_TIME) {
							// Example with "abc" saved: typing "abc" with the box ticked writes
							// nothing, and typing "xyz" ticked saves "xyz". Leaving it unticked
							// saves "", and a null saved password with the box unticked is left
							// alone.
							if (_needSave
									&& !_password.equals(gateway.getPassword())) {
								gateway.setPassword(_password);
							} else if (!_needSave
									&& gateway.getPassword() != null) {
								gateway.setPassword("");
							}

							return STATE_DONE;
						} else {
							// still fail
							logger.debug("ConnectionTasks: Gateway is not connected to server ...");
							return STATE_ERROR_CONNECT;
						}
					}

				} else {
					// fail
					return STATE_ERROR_CONNECT;
				}
		}

		@Override
		protected void onCancelled(Integer result) {
			if (_dialog != null) {
				try {
					_dialog.dismiss();
				}
				catch (Exception e) {
					logger.debug("ConnectionTasks: onCancelled, dismiss dialog exception"); 
				}
				_dialog = null;
			}
		}

		/**
		 * A connect error or an invalid password offers a retry that reopens the password prompt.
		 * A second login offers only exit, and an unknown gateway ID shows two alerts and then
		 * exits. Success skips updateIP on this path.
		 */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
			if (result == STATE_ERROR_CONNECT) {
				OnReturnListener cb = new OnReturnListener() {
					@Override
					public void onReturn(Object object) {
						alert = null;
						String title = (String) object;
						if (title.equals(caller.getString(R.string.retry))) {
							askPassword();
						} else if (title.equals(caller.getString(R.string.exit_app))) {
							Common.exitApp(caller);
						}
					}
				};
				alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg6),
						caller.getString(R.string.retry), caller.getString(R.string.exit_app), cb);
			} else if (result == STATE_ERROR_INVALID_PWD) {
				OnReturnListener cb = new OnReturnListener() {
					@Override
					public void onReturn(Object object) {
						alert = null;
						String title = (String) object;
						if (title.equals(caller.getString(R.string.retry))) {
							askPassword();
						} else if (title.equals(caller.getString(R.string.exit_app))) {
							Common.exitApp(caller);
						}
					}
				};
				alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg7),
						caller.getString(R.string.retry), caller.getString(R.string.exit_app), cb);
			} else if (result == STATE_ERROR_2ND_LOGIN) {
				OnReturnListener cb = new OnReturnListener() {
					@Override
					public void onReturn(Object object) {
						alert = null;
						Common.exitApp(caller);
					}
				};
				alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg15),
						caller.getString(R.string.exit_app), cb);
			} else if (result == STATE_ERROR_INVALID_GID) {
				OnReturnListener cb1 = new OnReturnListener() {
					@Override
					public void onReturn(Object object) {
						alert = null;
						Common.exitApp(caller);
					}
				};
				OnReturnListener cb = new OnReturnListener() {
					@Override
					public void onReturn(Object object) {
						alert = Common.alertUser(caller, "",
								caller.getString(R.string.launch_msg8_1),
								caller.getString(R.string.ok), cb1);
					}
				};
				alert = Common.alertUser(caller, "",
						caller.getString(R.string.launch_msg8),
						caller.getString(R.string.ok), cb);
			} else {
				if (!App.appStarted) {
					doAfterConnect();
				}
			}
		}

	}

	/**
	 * Connects once to the typed address in _ip, then runs the same version-polling loop as the
	 * LAN task. A failure offers only exit.
	 */
	private class BgConnectByIP extends AsyncTask<Void, Void, Integer> {

		private final int STATE_DONE = 0;
		private final int STATE_ERROR_CONNECT = 1;
		private final int STATE_CANCELLED = 3;

		private BgConnectByIP() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_dialog = ProgressDialog.show(caller,
					caller.getString(R.string.please_wait),
					caller.getString(R.string.launch_msg10), true, false);
		}

		/**
		 * Same steps as the outer connect: a byte array of illegal length raises
		 * UnknownHostException and counts as failure.
		 */
		private boolean connect(byte[] addrBytes) {
			boolean success = false;
			ConnectionManager mgr = ConnectionManager.getInstance();
			try {
				InetAddress addr = InetAddress.getByAddress(addrBytes);
				Common.logWithTID(TAG,
						"my ip addr = ..." + addr.getHostAddress());
				// connect to gateway ...
				int result = mgr.connect(addr);
				if (result == ConnectionManager.MSG_RESULT_OK) {
					success = true;
				}
			} catch (UnknownHostException e) {
			}
			return success;
		}

		protected Integer doInBackground(Void... params) {
			GatewayHelper helper = GatewayHelper.getInstance();
			Gateway gateway = Gateway.getInstance();

			if (isCancelled()) {
				return STATE_CANCELLED;
			}

			// get the address as byte array
			byte[] addrBytes = _ip.getAddress();
			// connect to gateway ...
			if (!connect(addrBytes)) {
				return STATE_ERROR_CONNECT;
			}

			if (isCancelled()) {
				return STATE_CANCELLED;
			}
			// check gateway version

			while (!isCancelled()) {
				Common.logWithTID(TAG, "getting version ...");
				Packet rpacket = helper.getVersion();
				if (gateway.state == Gateway.STATE_CONNECTED) {
					if (helper.setTime().getCommand() == Codes.CODE_SET_TIME) {
						return STATE_DONE;
					} else {
						logger.debug("ConnectionTasks: Gateway is not connected to server ...");
						return STATE_ERROR_CONNECT;
					}
				}

				if (rpacket == null) {
					Common.logWithTID(TAG,
							"unexpected error, not reply code. replaty command again");
					continue;
				}

				if (rpacket.getCommand() == Codes.CODE_INTERNAL_ERROR) {
					byte[] b = rpacket.getContent();
					Common.logWithTID(TAG, "got internal error, reply code = "
							+ b[0]);
					return STATE_ERROR_CONNECT;
				} else {
					byte[] b = rpacket.getContent();
					Common.logWithTID(TAG,
							"unknown error. retry command, reply code = "
									+ b[0]);
				}
			}
			return STATE_CANCELLED;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(Integer result) {
			if (_dialog != null) {
				try {
					_dialog.dismiss();
				}
				catch (Exception e) {
					logger.debug("ConnectionTasks: onCancelled, dismiss dialog exception"); 
				}
				_dialog = null;
			}
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			logger.debug("ConnectionTasks: onPostExecute");
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
			if (!isCancelled()) {
				if (result == STATE_ERROR_CONNECT) {
					OnReturnListener cb = new OnReturnListener() {
						@Override
						public void onReturn(Object object) {
							alert = null;
							Common.exitApp(caller);
						}
					};
					alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg20),
							caller.getString(R.string.exit_app), cb);
				} else {
					// save current ip to db
					updateIP(Gateway.getInstance().server_ip.getHostAddress());
					if (!App.appStarted) {
						doAfterConnect();
					}
				}
			}
		}

	}

	/**
	 * Finds the gateway by trying addresses next to the phone's own, then runs the same
	 * version-polling loop. On failure it offers the manual address prompt.
	 */
	private class BgConnectByTrial extends AsyncTask<Void, Void, Integer> {

		private final int STATE_DONE = 0;
		private final int STATE_ERROR_CONNECT = 1;
		private final int STATE_CANCELLED = 3;

		private BgConnectByTrial() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_dialog = ProgressDialog.show(caller,
					caller.getString(R.string.please_wait),
					caller.getString(R.string.launch_msg10), true, false);
		}

		protected Integer doInBackground(Void... params) {
			GatewayHelper helper = GatewayHelper.getInstance();
			Gateway gateway = Gateway.getInstance();

			if (isCancelled()) {
				return STATE_CANCELLED;
			}

			// search the neighbouring addresses of the local subnet, outwards from my ip
			// get my ip address
			String cip = Common.getIPAddress(true);
			Common.logWithTID(TAG, "my ip = ..." + cip);
			InetAddress caddr;
			try {
				caddr = InetAddress.getByName(cip);
			} catch (UnknownHostException e) {
				return STATE_ERROR_CONNECT;
			}
			// get the address as byte array
			byte[] addrBytes = caddr.getAddress();
			// Example: own address ending .10 gives lbyte 9 and rbyte 11. Tries go .9, .11, .8,
			// .12 and so on; the low side stops after .2 and the high side after .254. The own
			// address is never tried.
			int lbyte = (addrBytes[3] & 0xFF) - 1;
			int rbyte = (addrBytes[3] & 0xFF) + 1;
			// The same array is rewritten on each try. isCancelled is not checked inside this
			// loop, so a stop() takes effect only once the scan ends.
			while (true) {
				if (lbyte > 1) {
					addrBytes[3] = (byte) lbyte;
					if (connect(addrBytes)) {
						break;
					}
					--lbyte;
				}
				if (rbyte < 255) {
					addrBytes[3] = (byte) rbyte;
					if (connect(addrBytes)) {
						break;
					}
					++rbyte;
				}
				// Both sides are used up only after .2 and .254 have been tried, so every
				// candidate gets one attempt.
				if (lbyte <= 1 && rbyte >= 255) {
					// no more possible ip address, exit
					return STATE_ERROR_CONNECT;
				}
			}

			if (isCancelled()) {
				return STATE_CANCELLED;
			}
			// check gateway version

			Common.logWithTID(TAG,
					"try to connect gateway via BgConnectByTrial ...");
			while (!isCancelled()) {
				Common.logWithTID(TAG, "getting version ...");
				Packet rpacket = helper.getVersion();
				if (gateway.state == Gateway.STATE_CONNECTED) {
					if (helper.setTime().getCommand() == Codes.CODE_SET_TIME) {
						return STATE_DONE;
					} else {
						logger.debug("ConnectionTasks: Gateway is not connected to server ...");
						return STATE_ERROR_CONNECT;
					}
				}

				if (rpacket == null) {
					Common.logWithTID(TAG,
							"unexpected error, not reply code. replaty command again");
					continue;
				}

				if (rpacket.getCommand() == Codes.CODE_INTERNAL_ERROR) {
					byte[] b = rpacket.getContent();
					Common.logWithTID(TAG, "got internal error, reply code = "
							+ b[0]);
					return STATE_ERROR_CONNECT;
				} else {
					byte[] b = rpacket.getContent();
					Common.logWithTID(TAG,
							"unknown error. retry command, reply code = "
									+ b[0]);
				}
			}
			return STATE_CANCELLED;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(Integer result) {
			if (_dialog != null) {
				try {
					_dialog.dismiss();
				}
				catch (Exception e) {
					logger.debug("ConnectionTasks: onCancelled, dismiss dialog exception"); 
				}
				_dialog = null;
			}
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			logger.debug("ConnectionTasks: onPostExecute");
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
			
			if (!isCancelled()) {
				// OK leads to askIP so the user can type the address.
				if (result == STATE_ERROR_CONNECT) {
					OnReturnListener cb = new OnReturnListener() {
						@Override
						public void onReturn(Object object) {
							alert = null;
							String title = (String) object;
							if (title.equals(caller.getString(R.string.ok))) {
								askIP();
							} else if (title.equals(caller.getString(R.string.exit_app))) {
								Common.exitApp(caller);
							}
						}
					};
					alert = Common.alertUser(caller, "", caller.getString(R.string.launch_msg18),
							caller.getString(R.string.ok), caller.getString(R.string.exit_app), cb);
				} else {
					// save current ip to db
					updateIP(Gateway.getInstance().server_ip.getHostAddress());
					if (!App.appStarted) {
						doAfterConnect();
					}
				}
			}
		}

	}

	/**
	 * Inserts the row when none exists and updates it only when the value changed, so an unchanged
	 * address writes nothing.
	 */
	private void updateIP(String ip) {
		String cip = DBHelper.getInstance().getConfigString("GATEWAY_IP");
		if (cip == null) {
			Common.logWithTID(TAG, "add ip addr = " + ip);
			DBHelper.getInstance().addConfigValue("GATEWAY_IP", ip);
		} else {
			if (!cip.equals(ip)) {
				Common.logWithTID(TAG, "update save ip addr = " + ip);
				DBHelper.getInstance().setConfigValue("GATEWAY_IP", ip);
			}
		}
	}

	/**
	 * Used by BgConnectViaLAN and BgConnectByTrial. It wraps the bytes as an address and reports
	 * whether ConnectionManager.connect returned MSG_RESULT_OK.
	 */
	private boolean connect(byte[] addrBytes) {
		boolean success = false;
		ConnectionManager mgr = ConnectionManager.getInstance();
		try {
			InetAddress addr = InetAddress.getByAddress(addrBytes);
			Common.logWithTID(TAG, "my ip addr = ..." + addr.getHostAddress());
			// connect to gateway ...
			int result = mgr.connect(addr);
			if (result == ConnectionManager.MSG_RESULT_OK) {
				success = true;
			}
		} catch (UnknownHostException e) {
		}
		return success;
	}

	/**
	 * appStarted is set first, so later successful connections in this process skip the update
	 * checks.
	 */
	private void doAfterConnect() {
		App.appStarted = true;
		doCheckRFVersion();
	}

	private void doCheckRFVersion() {
		Gateway gw = Gateway.getInstance();
		// An RF version below App.PIC_NEED_VERSION asks about an update. Yes opens RFUpdate and
		// stops this chain there; no moves on to the gateway check.
		if (gw.rfVersion < App.PIC_NEED_VERSION) {
			alert = Common.ask(caller,
					caller.getString(R.string.launch_msg12),
					new OnReturnListener() {
						@Override
						public void onReturn(Object object) {
							alert = null;
							Boolean answer = (Boolean) object;
							if (answer) {
								Intent intent = new Intent();
								intent.setClass(caller, RFUpdate.class);
								caller.startActivity(intent);
							} else {
								doCheckGatewayVersion();
							}
						}
					});
		} else {
			doCheckGatewayVersion();
		}
	}

	private void doCheckGatewayVersion() {
		Gateway gw = Gateway.getInstance();
		// A gateway version below App.version() asks about an update. Yes opens the gateway update
		// activity and the callback is not called on that path.
		if (gw.gatewayVersion < App.version()) {
			alert = Common.ask(caller,
					caller.getString(R.string.launch_msg13),
					new OnReturnListener() {
						@Override
						public void onReturn(Object object) {
							alert = null;
							Boolean answer = (Boolean) object;
							if (answer) {
								Intent intent = new Intent();
								intent.setClass(caller, ASIXUpdate.class);
								caller.startActivity(intent);
							} else {
								// Here this is the anonymous listener; in the else branch below it
								// is the ConnectionTasks instance.
								callback.onReturn(this);
							}
						}
					});
		} else {
			callback.onReturn(this);
		}
	}
}
