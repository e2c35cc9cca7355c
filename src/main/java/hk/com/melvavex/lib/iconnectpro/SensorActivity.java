/*
 * One sensor slot, picked by a type and a position that come from the launching intent or from
 * saved state; a position of -1 means an empty slot. onUpdateViewInfo looks the sensor up in
 * SensorHelper and redraws every view from it. The connect, delete and picture actions run
 * background tasks kept in _bgTask: AddSensorTask registers the slot with the gateway and polls
 * until it links, RemoveSensorTask removes it, and LoadImageTask stores a picked picture. The save
 * button writes the edited name and closes the screen. Subclasses plug in through onCreated,
 * onDeleted and onSaved.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

public class SensorActivity extends BaseActivity {

	/**
	 * Text of the confirmation shown before an existing sensor is registered again; it is kept in
	 * the saved state, so a subclass's value survives recreation.
	 */
	protected int addMessageId = R.string.add_sensor_msg1;
	/**
	 * The running task, or null when idle; connect and delete start a task only while this is
	 * null, and each task's onPostExecute sets it back to null.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	/**
	 * Progress dialog shared by AddSensorTask and RemoveSensorTask.
	 */
	private ProgressDialog _dialog = null;
	private String TAG = "SensorActivity";
	/**
	 * Content URI string of the picked picture; it is set before LoadImageTask reads it.
	 */
	private String photo_path = null;
	private static final int REQUEST_SELECT_PICTURE = 99;
	
	protected int type;
	/**
	 * Index used with type in SensorHelper.getSensorByIndex; -1 means no sensor.
	 */
	protected int pos;
	/**
	 * msg is the wait text for a new registration and msgr the text for registering again;
	 * onProgressUpdate picks between them by whether sensor is null.
	 */
	protected String msg;
	protected String msgr;
	/**
	 * Worked out again from type and pos in onUpdateViewInfo, never saved.
	 */
	protected Sensor sensor;
	
	/**
	 * Read by RemoveSensorTask: when it is true, connect runs again after a removal; when false,
	 * the screen closes.
	 */
	private boolean needAdd;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.sensor);
		setupTitleBar(R.string.sensor, R.drawable.save);
		
		setupView();
		
		if (icicle != null) {
	         //Restore value of members from saved state
			pos = icicle.getInt(getString(R.string.position));
			type = icicle.getInt(getString(R.string.type));
			msg = icicle.getString(getString(R.string.register_msg));
			msgr = icicle.getString(getString(R.string.register_msgr));
			addMessageId = icicle.getInt(getString(R.string.add));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(getString(R.string.type), type);
		outState.putInt(getString(R.string.position), pos);
		outState.putString(getString(R.string.register_msg), msg);
		outState.putString(getString(R.string.register_msgr), msgr);
		outState.putInt(getString(R.string.add), addMessageId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A screen made anew (e.g. after rotation) finds no extras in onStart, so its slot is
		// shown here from the restored fields; the views then get back what the user typed.
		onUpdateViewInfo();
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void setupView() {
		ViewGroup vg = (ViewGroup) findViewById(R.id.edit_box);
		ImageView clearButton = (ImageView) vg.findViewById(R.id.btn_clear_editbox);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup vg = (ViewGroup) findViewById(R.id.edit_box);
				TextView name = (TextView) vg.findViewById(R.id.edit);
				name.setText("");
			}
		});
		
		final Button btn = (Button) findViewById(R.id.btn_delete);
		// Once the button has been laid out, its natural height is stored as a string tag (a
		// height of 96 becomes "96"), and the button is collapsed to 0 when there is no sensor;
		// onUpdateViewInfo later reads the tag to show the button again.
		Common.OnReturnListener readyCallback = new Common.OnReturnListener() {

			@Override
			public void onReturn(Object object) {
				// records the height
				btn.setTag(String.format("%d", btn.getHeight()));
				Common.setViewHeight(btn, sensor != null ? btn.getHeight() : 0);
			}
		};
		Common.setupViewWhenReady(btn, readyCallback);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		logger.debug(TAG + ": onStart ...");
		Intent intent = getIntent();
		// The extras are removed after they are read, so a later onStart does not reset pos. That
		// matters after a sensor has been added, which changes pos. On a restart without extras,
		// the fields restored from the saved state are kept and shown by onRestoreInstanceState.
		if (intent.hasExtra(getString(R.string.type))) {
			// A missing type gives TYPE_NO_VALUE, and a missing position gives -1, which is an
			// empty slot.
			type = intent.getIntExtra(getString(R.string.type), SensorHelper.TYPE_NO_VALUE);
			intent.removeExtra(getString(R.string.type));
			
			pos = intent.getIntExtra(getString(R.string.position), -1);
			intent.removeExtra(getString(R.string.position));
	
			msg = intent.getStringExtra(getString(R.string.register_msg));
			intent.removeExtra(getString(R.string.register_msg));
			
			msgr = intent.getStringExtra(getString(R.string.register_msgr));
			intent.removeExtra(getString(R.string.register_msgr));
			
			onUpdateViewInfo();
		}
	}

	/**
	 * cancel(true) makes the task's onCancelled run instead of onPostExecute, which dismisses the
	 * dialog and skips the alerts.
	 */
	protected void onStop() {
		super.onStop();
		
		if (_bgTask != null) {
			_bgTask.cancel(true);
			_bgTask = null;
		}
	}
	
	public void onPause() {
		super.onPause();
		
		// _dialog stays set here; the tasks clear it when they end.
		if (_dialog != null) {
			_dialog.dismiss();
		}
	}
	
	private void showImages() {
		ImageView image = (ImageView) findViewById(R.id.sensor_image);
		// The sensor image is hidden through visibility, and the photo through an alpha of 0 or
		// 255.
		image.setVisibility(sensor == null ? View.INVISIBLE : View.VISIBLE);
		ImageView photo = (ImageView) findViewById(R.id.sensor_photo);
		Common.setImageAlpha(photo, sensor != null ? 255 : 0);
		if (sensor != null) {
			image.setImageBitmap(sensor.getImage());
			photo.setImageBitmap(sensor.getImage());
			_bgTask = null;
		}
	}

	/**
	 * Every view follows the sensor: an empty slot gets blank texts, a "connect" label, a disabled
	 * name box, a hidden save button and a collapsed delete button. An existing sensor gets its
	 * channel, its name, a signal icon and a "reconnect" label.
	 */
	protected void onUpdateViewInfo() {
		SensorHelper helper = SensorHelper.getInstance();
		sensor = ((pos == -1) ? null : helper.getSensorByIndex(type, pos));
		TextView channelNo = (TextView) findViewById(R.id.channel_no);
		channelNo.setText((sensor == null) ? "" : getString(R.string.channel) + " " + sensor.channel_no);
		TextView name = (TextView) findViewById(R.id.sensor_name);
		name.setText((sensor == null) ? "" : sensor.name);
		ImageView signal = (ImageView) findViewById(R.id.signal);
		signal.setVisibility(sensor == null ? View.INVISIBLE : View.VISIBLE);
		TextView statusMsg = (TextView) findViewById(R.id.status_msg);
		// The name set here is replaced below by the status text whenever there is a sensor.
		statusMsg.setText((sensor == null) ? "" : sensor.name);
		if (sensor != null) {
			signal.setImageResource((sensor.status_mask == Sensor.STATUS_CONNECTED) ? R.drawable.signal_ok : R.drawable.signal_warning); 
			// Only STATUS_CONNECTED counts as OK; any other mask shows the warning icon and text.
			statusMsg.setText((sensor.status_mask == Sensor.STATUS_CONNECTED) ? getString(R.string.sensor_status_ok) : getString(R.string.sensor_status_not_ok));
		}
		Button btnConnect = (Button) findViewById(R.id.btn_connect);
		btnConnect.setText((sensor == null ? getString(R.string.connect) : getString(R.string.reconnect)));
		
		ViewGroup vg = (ViewGroup) findViewById(R.id.edit_box);
		TextView editName = (TextView) vg.findViewById(R.id.edit);
		editName.setText(name.getText());
		editName.setEnabled(sensor != null);
		
		final Button btn = (Button) findViewById(R.id.btn_delete);
		Object tag = btn.getTag();
		// The tag is null until setupView's layout callback has run; until then that callback does
		// the collapsing itself.
		if (tag != null) {
			if (sensor != null) {
				Common.setViewHeight(btn, Integer.parseInt((String) tag));
			} else {
				Common.setViewHeight(btn, 0);
			}
		}
		
		ImageButton rightBtn = (ImageButton) findViewById(R.id.bar_right_btn);
		rightBtn.setVisibility(sensor != null ? View.VISIBLE : View.INVISIBLE);
		
		showImages();
	}
	
	private EditText getEditBox() {
		ViewGroup vg = (ViewGroup) findViewById(R.id.edit_box);
		return (EditText) vg.findViewById(R.id.edit);
	}
	
	protected void onSaved() {
		
	}
	
	/**
	 * The save button is visible only while there is a sensor. onSaved runs before the name is
	 * written and the screen closes.
	 */
	public void barRightBtnAction(View v) {
		onSaved();
		SensorHelper helper = SensorHelper.getInstance();
		
		ViewGroup vg = (ViewGroup) findViewById(R.id.edit_box);
		TextView name = (TextView) vg.findViewById(R.id.edit);
		
		helper.setName(sensor, name.getText().toString());
		helper.updateSensor(sensor);
		finish();
	}
	
	/**
	 * An empty slot starts registration at once, while an existing sensor first asks for
	 * confirmation with addMessageId. Nothing starts while a task is running.
	 */
	public void connectBtnAction(View v) {
		Common.hideKeyboard(getEditBox(), this);
		if (_bgTask == null) {
			if (sensor == null) {
				logger.debug(TAG + ": connectBtnAction pressed, _bgTask == null, add");
				needAdd = true;
				_bgTask = new AddSensorTask();
				_bgTask.execute();
			} else {
				alert = Common.ask(this, getString(addMessageId), 
						getString(R.string.cancel), 
						getString(R.string.ok), 
						new Common.OnReturnListener() {

					@Override
					public void onReturn(Object object) {
						alert = null;
						Boolean answer = (Boolean) object;
						if (answer) {
							needAdd = true;
							_bgTask = new AddSensorTask();
							_bgTask.execute();
						}
					}
				});
			}
		}	
	}

	/**
	 * Changes the stored image and the photo view only while pos names a slot.
	 */
	protected void setPhotoIcon(int icon) {
		Common.hideKeyboard(getEditBox(), this);
		if (pos != -1) {
			sensor.setImageResource(icon, this);
			ImageView photo = (ImageView) findViewById(R.id.sensor_photo);
			Common.setImageAlpha(photo, sensor == null ? 0 : 255);
			photo.setImageResource(icon);
		}
	}
	
	protected void onCreated() {
		
	}
	
	protected void onDeleted() {
		
	}
	
	public void defaultBtnAction(View v) {
		if (sensor != null) {
			setPhotoIcon(sensor.default_img_id);
		}
	}

	/**
	 * Opens the media picker, whose answer comes back in onActivityResult under
	 * REQUEST_SELECT_PICTURE.
	 */
	public void selectPhotoAction(View v) {
		Common.hideKeyboard(getEditBox(), this);
		if (pos != -1) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_SELECT_PICTURE);
		}
	}

	/**
	 * needAdd is cleared before the removal, so a successful delete closes the screen instead of
	 * connecting again.
	 */
	public void deleteBtnAction(View v) {
		Common.hideKeyboard(getEditBox(), this);
		if (pos != -1 && _bgTask == null) {
			alert = Common.ask(this, getString(R.string.delete_this_sensor), 
					new Common.OnReturnListener() {

				@Override
				public void onReturn(Object object) {
					alert = null;
					Boolean answer = (Boolean) object;
					if (answer) {
						needAdd = false;
						_bgTask = new RemoveSensorTask();
						_bgTask.execute();
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and unknown request codes are ignored.
		if (resultCode == RESULT_OK) {  
			switch (requestCode) {
				case REQUEST_SELECT_PICTURE:
					Uri uri = data.getData(); 
					photo_path = uri.toString();
					_bgTask = new LoadImageTask();
					_bgTask.execute();
					break;
			}
	    }
	}

	/**
	 * Registers the slot's channel with the gateway, then polls the sensor status until the
	 * channel links, the rounds run out, or the task is cancelled. It returns one of the STATE
	 * codes, and onPostExecute turns that code into an alert or a redraw.
	 */
	private class AddSensorTask extends AsyncTask<Void, Integer, Integer> {
		// constants for result
	    private final int STATE_DONE = 0;
	    private final int STATE_USER_CANCELLED = 1;
	    private final int STATE_ERROR_NO_CHANNEL = 2;
	    private final int STATE_ERROR_UNEXPECTED = 3;
	    private final int STATE_ERROR_FAILED = 4;

	    private final int PROGRESS_WAIT = 1;

	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	logger.debug(TAG + ": onPreExecute ...");
	    	_dialog = ProgressDialog.show(SensorActivity.this, getString(R.string.please_wait), getString(R.string.connecting), true, false);

	    }
	    
		@Override
		protected Integer doInBackground(Void... params) {
			GatewayHelper helper = GatewayHelper.getInstance();
			SensorHelper sHelper = SensorHelper.getInstance();
			
			int channel;
			// A new slot takes a free channel from SensorHelper, while registering again keeps the
			// sensor's current channel.
			if (sensor == null) {
				channel = sHelper.getFreeChannelNo(type);
			} else {
				channel = sensor.channel_no;
			}

			logger.debug(TAG + ": doInBackground ...");
			if (channel == SensorHelper.NO_CHANNEL) {
				logger.debug(TAG + "no channel defined, quit");
				return STATE_ERROR_NO_CHANNEL;
			}

			logger.debug(TAG + ": register for type = " + type + ", channel no = " + channel);
			
			// isCancelled is checked before each gateway call and after each wait, so a cancel
			// from onStop takes effect at the next step.
			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}
			
			Packet reply = helper.registerSensor(type, channel);
			// Any reply whose command differs from the request counts as an error; the first
			// content byte is logged as the code.
			if (reply.getCommand() != Codes.CODE_REGISTER_SENSOR) {
				byte[] content = reply.getContent();
				logger.debug(TAG + ": got internal error, reply code = " + content[0]);
				return STATE_ERROR_UNEXPECTED;
			}

			logger.debug(TAG + ": command sent. waiting for registration");

			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}

			// Moves onProgressUpdate onto the UI thread to swap the dialog text to msg or msgr.
			publishProgress(PROGRESS_WAIT);
			CheckCommand check_cb = new CheckCommand() {

				@Override
				public boolean check() {
					return isCancelled();
				}
			};

			boolean registered = false;
			// Up to six rounds, each waiting through Common.waitUntilOrTimeExpired with check_cb
			// and then asking the gateway for this type's status. The first round in which this
			// channel is not STATUS_LOST_LINK counts as registered; for example, a link in the
			// third round breaks out with i = 2.
			for (int i = 0; i < 6; i++) {
				Common.waitUntilOrTimeExpired(6000, 200, check_cb);

				if (isCancelled()) {
					return STATE_USER_CANCELLED;
				}

				reply = helper.getSensorStatus(type);
				if (reply.getCommand() != Codes.CODE_GET_SENSOR_STATUS) {
					byte[] content = reply.getContent();
					logger.debug(TAG + ": got internal error, reply code = " + content[0]);
					return STATE_ERROR_UNEXPECTED;
				}

				if (sHelper.getSensorStatus(reply.getContent(), channel) != Sensor.STATUS_LOST_LINK) {
					registered = true;
					break;
				}

				if (isCancelled()) {
					return STATE_USER_CANCELLED;
				}
			}

			if (!registered) {
				logger.debug(TAG + ": timed out");
				return STATE_ERROR_FAILED;
			}

			if (isCancelled()) {
				return STATE_USER_CANCELLED;
			}

			// Only a new slot is stored. pos is found again by type and channel, so sensor is the
			// stored record. onCreated runs on this background thread, between loading that record
			// and the second addSensor call.
			if (sensor == null) {
				logger.debug(TAG + ": registration OK, save to db");
				sHelper.addSensor(type, channel, SensorActivity.this);
				pos = sHelper.getSensorIndex(type, channel);
				sensor = sHelper.getSensorByIndex(type, pos);
				onCreated();
				sHelper.addSensor(sensor);				
			}

			// Set so the redraw in onPostExecute shows the connected icon and text.
			sensor.status_mask = Sensor.STATUS_CONNECTED;
			return STATE_DONE;
		}

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	super.onProgressUpdate(values);
	    	
	    	int progress = values[0];
	    	
	    	if (progress == PROGRESS_WAIT) {
	    		_dialog.dismiss();
		    	_dialog = ProgressDialog.show(SensorActivity.this, getString(R.string.please_wait), sensor == null ? msg : msgr, true, false);
	    		
	    	}
		}

		@Override
		protected void onCancelled(Integer result) {
			logger.debug(TAG + ": onCancelled");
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
	    	_bgTask = null;

	    	// Alerts and the redraw are skipped for a cancelled task; success calls onSaved and
	    	// then redraws from the new pos.
	    	if (!isCancelled()) {
	    		if (result == STATE_ERROR_NO_CHANNEL) {
		    		// can't add more sensor, alert users
		    		alert = Common.alertUser(SensorActivity.this, getString(R.string.error), 
		    				getString(R.string.error_msg4),
		    				getString(R.string.ok), 
		    				alert_empty_cb);
		    	} else if (result == STATE_ERROR_UNEXPECTED) {
		    		alert = Common.alertUser(SensorActivity.this, getString(R.string.error), 
		    				getString(R.string.error_msg1),
		    				getString(R.string.ok), 
		    				alert_empty_cb);
		    	} else if (result == STATE_ERROR_FAILED) {
		    		alert = Common.alertUser(SensorActivity.this, getString(R.string.error_msg2), 
		    				getString(R.string.error_msg3),
		    				getString(R.string.ok), 
		    				alert_empty_cb);
		    	} else {
		    		// DONE, forcing redraw
		    		onSaved();
		    		onUpdateViewInfo();
		    	}
	    	}
	    }
	}

	/**
	 * Asks the gateway to remove the sensor's channel, then deletes the slot locally and marks it
	 * empty. onPostExecute then alerts on an error, connects again when needAdd is set, or
	 * otherwise closes the screen.
	 */
	private class RemoveSensorTask extends AsyncTask<Void, Integer, Integer> {
	    private final int STATE_DONE = 0;
	    private final int STATE_ERROR_UNEXPECTED = 2;

	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	
			_dialog = ProgressDialog.show(SensorActivity.this, getString(R.string.please_wait), getString(R.string.deleting_sensor), true, false);
	    }
		
		@Override
		protected Integer doInBackground(Void... params) {

			GatewayHelper helper = GatewayHelper.getInstance();
			SensorHelper sHelper = SensorHelper.getInstance();
			Packet reply = helper.removeSensor(type, sensor.channel_no);

			// A reply that does not echo the remove command stops the task before anything is
			// deleted locally.
			if (reply.getCommand() != Codes.CODE_REMOVE_SENSOR) {
				byte[] content = reply.getContent();
				logger.debug(TAG + ": got internal error, reply code = " + content[0]);
				return STATE_ERROR_UNEXPECTED;
			}

			logger.debug(TAG + ": command sent. waiting for result");
			// onDeleted runs on the background thread, before the local delete, while sensor still
			// holds the record.
			onDeleted();
			
			logger.debug(TAG + ": delete OK, update list and db");
			sHelper.deleteSensor(type, sensor.channel_no);
			// pos = -1 and a null sensor mark the slot as empty for any later redraw.
			pos = -1;
			sensor = null;

			return STATE_DONE;
		}
		
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(Integer result) {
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
	    	_bgTask = null;

	    	if (result == STATE_ERROR_UNEXPECTED) {
	    		alert = Common.alertUser(SensorActivity.this, getString(R.string.error), 
	    				getString(R.string.error_msg1),
	    				getString(R.string.ok), 
	    				alert_empty_cb);
	    	} else if (needAdd) {
	    		needAdd = false;
	    		connectBtnAction(null);
	    	} else {
	    		finish();
	    	}
		}
	}

	/**
	 * Stores the picked picture through sensor.setImagePath off the UI thread, without a dialog.
	 * showImages then draws the sensor's updated bitmap.
	 */
	private class LoadImageTask extends AsyncTask<Void, Integer, Integer> {
	    private final int STATE_DONE = 0;

	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
		
		@Override
		protected Integer doInBackground(Void... params) {

			sensor.setImagePath(photo_path, SensorActivity.this); 
			
			return STATE_DONE;
		}
		
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	super.onProgressUpdate(values);
		}

		@Override
	    protected void onPostExecute(Integer result) {
	    	super.onPostExecute(result);
	    	
	    	_bgTask = null;
	    	
	    	showImages();
		}
	}
}
