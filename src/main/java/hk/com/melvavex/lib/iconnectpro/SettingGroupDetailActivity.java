/*
 * Edits one sensor group of a given sensor type. It lists the sensors ticked on the previous
 * screen, a name field and a group photo, and it hides the delete button when the group is new.
 * The activity gets type, channels, selected and slist_index from the starting intent, and
 * slist_index -1 marks a group that is not yet in the GroupList. Saving writes the name, photo
 * path and ticked channels into a group node and then adds or updates it. Saving and deleting both
 * return RESULT_OK with a delete flag and the group's list position.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

public class SettingGroupDetailActivity extends BaseActivity {
	/**
	 * Request code for the gallery pick; onActivityResult handles only results that carry it.
	 */
	private static final int REQUEST_SELECT_PICTURE = 1;
	
	private ImageItemAdapter adapter;
	private ArrayList<ImageItem> items;

	private int type;
	private Node node;
	/**
	 * Index of the edited node in the type's GroupList, or -1 while the group is new; after a save
	 * of a new group it becomes the index reported back.
	 */
	private int slist_index;
	
	/**
	 * Only a LoadImageTask is stored here; onStop cancels it and showImages clears it.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	private ProgressDialog _dialog = null;
	private String TAG = "SettingGroupDetailActivity";

	/**
	 * Uri string of the chosen picture, written into the node on save even if the bitmap has not
	 * finished loading.
	 */
	private String photo_path = null;
	private Bitmap photo = null;
	
	/**
	 * Parallel arrays: selected[i] says whether channels[i] belongs to the group.
	 */
	private int channels[] = null;
	private boolean selected[] = null;
	
    @Override
    public void onCreate(Bundle icicle) {
 
        super.onCreate(icicle);
        //set the layout
    	setContentView(R.layout.group_detail);
    	setupTitleBar(R.string.group, R.drawable.save);
		ViewGroup vg = (ViewGroup)findViewById(R.id.edit_box);
		ImageView btn = (ImageView)vg.findViewById(R.id.btn_clear_editbox);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup vg = (ViewGroup)findViewById(R.id.edit_box);
				TextView name = (TextView)vg.findViewById(R.id.edit);
				name.setText("");
			}			
		});
    	
		if(icicle != null) {
			type = icicle.getInt(getString(R.string.type));
			channels = icicle.getIntArray(getString(R.string.channel));
			selected = icicle.getBooleanArray(getString(R.string.selected_sensor));
			slist_index = icicle.getInt(getString(R.string.group));
		}
    }
    @Override 
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(getString(R.string.type), type);
    	outState.putIntArray(getString(R.string.channel), channels);
    	outState.putBooleanArray(getString(R.string.selected_sensor), selected);
    	outState.putInt(getString(R.string.group), slist_index);
    	
    }
    @Override 
    protected void onStart() {
       	super.onStart();
    	// Built once per instance, so a return from the gallery keeps the typed name and the photo.
    	if(items != null) {
    		return;
    	}
    	Intent intent = getIntent();
		// The intent supplies the state on each fresh build; because the builder runs only when
		// items is null, values restored in onCreate are then replaced by these.
		type = intent.getIntExtra(getString(R.string.type), 0);
		channels = intent.getIntArrayExtra(getString(R.string.channel));
		for(int i= 0; i < channels.length; i++ ) {
			logger.debug(TAG + ":  channel[" + i + "] = " + channels[i]);
		}
		selected = intent.getBooleanArrayExtra(getString(R.string.selected_sensor));
		for(int i = 0; i < selected.length; i++) {
			logger.debug(TAG + ":  selected[" + i + "] = " + (selected[i]?"ture":"false"));
		}
		slist_index = intent.getIntExtra(getString(R.string.group),  -1);
		logger.debug(TAG + ":  slist_index = " + slist_index);
		
		
    	buildAndUpdateViewWithData();
    }
	
   
    @Override 
    protected void onStop() {
    	super.onStop();
    	// Cancels a pending image load so it cannot write the photo or touch views after the
    	// screen stops.
    	if(_bgTask != null) {
    		_bgTask.cancel(true);
    		_bgTask = null;
    	}
    }
	
	@Override
	public void onPause() {
		super.onPause();
		if(_dialog != null) {
			_dialog.dismiss();
		}
	}
	
	
    /**
     * Builds the item list of the selected sensors and sets it to the list view
     * through an ImageItemAdapter, then fills in the group name, delete button and photo.
     */
    private void buildAndUpdateViewWithData() {
    	SensorHelper helper = SensorHelper.getInstance();
    	ListView vlist = (ListView)findViewById(R.id.sensor_list);
    	// Adds one row per ticked sensor; sensors are looked up by their index in selected, not by
    	// channel number.
    	items = new ArrayList<ImageItem>();
    	int cnt = 0;
    	for(int i = 0; i < selected.length; i++) {
    		if(!selected[i]){
    			continue;
    		}
    		++ cnt;
    		Sensor sensor = helper.getSensorByIndex(type, i);
    		items.add(new ImageItem(sensor.name, sensor.getImage(), BaseItem.ITEM_TYPE_SPACE));
    	}
    	
    	// Each row is taken as 50 dp plus 6 dp of padding, converted to pixels with rounding: 3
    	// rows give 156 dp, which at density 2.0 gives (int)(312 + 0.5) = 312 px.
    	int dps = cnt*50+6;
		final float scale = getResources().getDisplayMetrics().density;
		int pixels = (int) (dps * scale + 0.5f);
		Common.setViewHeight(vlist, pixels);
    	
    	adapter = new ImageItemAdapter(this, R.layout.group_detail_row, items);
		vlist.setAdapter(adapter);
		vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		GroupList slist = helper.getSensorGroupList(type);
		
		// if slist_index is -1 (tells this is a temp object), no need to update the node.
		node = slist_index == -1? null : slist.get(slist_index);
		
    	ViewGroup vg = (ViewGroup)findViewById(R.id.edit_box);
		TextView name = (TextView)vg.findViewById(R.id.edit);
		name.setText(node == null? getString(R.string.group_name) : node.getNameForGroup());
		
		Button btn = (Button)findViewById(R.id.btn_delete);
		if(node != null ) {
			// For an existing group, the height saved in the tag is restored if an earlier pass
			// had collapsed the button.
			if(btn.getTag() != null) {
				Common.setViewHeight(btn, Integer.parseInt((String)btn.getTag()));
			}
		}
		else {
			// For a new group, the delete button is collapsed to zero height and its old height is
			// kept as a string in the tag so it can be restored.
			ViewGroup.LayoutParams params = btn.getLayoutParams();
			btn.setTag(String.format("%d", params.height));
			logger.debug(TAG + String.format(": save delete button height (%d) and then it to zero", params.height));
			params.height = 0;
			btn.setLayoutParams(params);
		}
		
		// A new group starts with no photo, so showImages is skipped and the image view keeps its
		// layout state.
		if(node != null) {
			photo = node.getImageForGroup();
			photo_path = node.getImagePathForGroup();
			showImages();
		}
     }

	private EditText getEditBox() {
		ViewGroup vg = (ViewGroup)findViewById(R.id.edit_box);
		return (EditText)vg.findViewById(R.id.edit);
	}

	
	public void barRightBtnAction(View v) {
		SensorHelper helper = SensorHelper.getInstance();
		ViewGroup vg = (ViewGroup)findViewById(R.id.edit_box);
		TextView name = (TextView)vg.findViewById(R.id.edit);
		GroupList list = helper.getSensorGroupList(type);
		// The node is created only on save, so leaving a new group without saving adds nothing to
		// the list.
		if(node == null) {
			node = list.createGroupNode(type);
		}
		String n = name.getText().toString();
		// An empty name falls back to the default group name string.
		node.setNameForGroup(n.equals("")? getString(R.string.group_name) : n);
		node.setImagePathForGroup(photo_path, this);
		
		//build channel list before update/add to slist
		node.removeAllChannelsFromGroup();
		for(int i = 0; i < selected.length; i++) {
			if(!selected[i]) continue;
			node.addChannelToGroup(channels[i]);
			logger.debug(TAG + ": ");
		}
		
		// A new node is placed after the first entry for meters and before the last entry for
		// other types, and the recorded index is derived from the list size after insertion.
		if(slist_index == -1){
			if(type == SensorHelper.TYPE_METER) {
				list.addAfterFirst(node);
				slist_index = list.size() - 1; 
			}
			else {
				list.addBeforeLast(node);
				slist_index = list.size() - 2; 
			}
		}
		else {
			list.update(node);
		}
		Intent result = new Intent();
		// The delete flag false and the position tell the caller which row changed.
		setResult(RESULT_OK, result);		// indicates some channels are assigned to a group
		result.putExtra(getString(R.string.delete), false);
		result.putExtra(getString(R.string.position), slist_index);
		finish();
	}

	private void showImages(){
		ImageView photoView = (ImageView) findViewById(R.id.group_photo);
		// With no photo, the alpha is set to 0 so the empty view stays invisible; any loaded
		// bitmap is shown fully opaque.
		Common.setImageAlpha(photoView, (photo == null? 0:255));
		if(photo != null) {
			photoView.setImageBitmap(photo);
		}
		_bgTask = null;
	}
	private class LoadImageTask extends AsyncTask<Void, Integer, Integer> {
		private final int STATE_DONE = 0;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected Integer doInBackground(Void... params) {
			// Runs off the UI thread and stores the decoded bitmap in the activity's photo field;
			// onPostExecute then shows it on the UI thread.
			Uri uri = Uri.parse(photo_path);
			photo = SensorHelper.getInstance().getBitmapFromUri(uri, SettingGroupDetailActivity.this);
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
	
		
	public void selectPhotoAction(View v) {
		// Hides soft keyboard if it exists and show the picture picker
		Common.hideKeyboard(getEditBox(), this);
		
		// The result comes back through onActivityResult with REQUEST_SELECT_PICTURE.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_SELECT_PICTURE);
	}
	
	public void deleteBtnAction(View v) {
		// Hides soft keyboard if it exists and show the confirmation alert
		Common.hideKeyboard(getEditBox(), this);
		alert = Common.ask(this, getString(R.string.delete_group), new Common.OnReturnListener() {
			@Override
			public void onReturn(Object object) {
				alert = null;
				final Boolean answer = (Boolean)object;
				// Nothing happens unless the user confirms. A new group has nothing to remove, yet
				// it still returns delete true with position -1.
				if(answer == true) {
					if(slist_index != -1){
			    		SensorHelper helper = SensorHelper.getInstance();
			    		GroupList list = helper.getSensorGroupList(type);
						list.remove(slist_index);	// remove group from the group list
					}
					
					Intent result = new Intent();
					setResult(RESULT_OK, result);		// indicates the group is deleted
					result.putExtra(getString(R.string.delete), true); 
					result.putExtra(getString(R.string.position), slist_index);
					finish();
				}
			}
		});
	} 
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored, so the earlier photo stays.
		if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_PICTURE) {
			Uri uri = data.getData();
			// The path is stored at once; the bitmap is decoded in the background and then shown
			// by showImages.
			photo_path = uri.toString();
			
			_bgTask = new LoadImageTask();
			_bgTask.execute();
		}
	}
}
