/*
 * Shows a socket settings menu with two entries, the socket list and the group list, separated by
 * a spacer row. Tapping an entry opens the matching activity with the socket type as an extra. The
 * group list path first publishes a callback in the static App.groupCallback, so it must be set
 * before that activity starts. On every start, if no socket sensors are recorded, the user is
 * asked whether to go to the sensor list now.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.BaseItemAdapter;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.GroupListCallback;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorListActivity;
import hk.com.melvavex.lib.iconnectpro.SettingGroupListActivity;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

public class SocketSetting extends BaseActivity {
	private String TAG = "SocketSetting";
	/**
	 * Rows backing the adapter; click positions index straight into this list, so its order is the
	 * displayed order.
	 */
	private ArrayList<BaseItem> items;
	private BaseItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);
		
		//Setup views
		setupTitleBar(R.string.settings);
		setupList();
	}
	
	private void setupList() {
		ListView list = (ListView) findViewById(R.id.base_list);
		
		/* build menu items */
		items = new ArrayList<BaseItem>();
		// Display order: socket list at position 0, spacer at 1, group list at 2.
		BaseItem item = new BaseItem(getString(R.string.socket_list), BaseItem.ITEM_TYPE_ONE_ARROW);
		items.add(item);
		BaseItem edge = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
		items.add(edge);
		BaseItem groupItem = new BaseItem(getString(R.string.group_list), BaseItem.ITEM_TYPE_ONE_ARROW);
		items.add(groupItem);
		
		/* create adapter */
		adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is found by position, then dispatched by comparing its title with the
				// same string resources used to build it, so the build code and this check must
				// stay in step.
				BaseItem item = items.get(position);
				if (item.getTitle().equals(getString(R.string.socket_list))) {
					Intent intent = new Intent();
					intent.setClass(SocketSetting.this, SensorListActivity.class);
					// The extra's key is itself a string resource, so the receiving activity must
					// read it with that same key.
					intent.putExtra(getString(R.string.type), SensorHelper.TYPE_SOCKET);
					startActivity(intent);
				} else if (item.getTitle().equals(getString(R.string.group_list))) {
					// Both listeners are empty; the callback is stored in the shared static
					// App.groupCallback just before startActivity so the group list activity can
					// reach it.
					GroupListCallback cb = new GroupListCallback();
					cb.setOnChangedListener(new GroupListCallback.OnChangedListener() {
						
						@Override
						public void onChanged(GroupListCallback caller, int index) {
							
						}
					});
					cb.setOnDeletedListener(new GroupListCallback.OnDeletedListener() {
						
						@Override
						public void onDeleted(GroupListCallback caller) {
						}
					});
					App.groupCallback = cb;
					Intent intent = new Intent();
					intent.setClass(SocketSetting.this, SettingGroupListActivity.class);
					intent.putExtra(getString(R.string.type), SensorHelper.TYPE_SOCKET);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each onStart, so coming back from the sensor list with still zero sockets brings
		// the prompt up again.
		if (SensorHelper.getInstance().getNoOfSensors(SensorHelper.TYPE_SOCKET) == 0) {
			Common.OnReturnListener cb = new Common.OnReturnListener() {
				
				@Override
				public void onReturn(Object object) {
					// The dialog has already answered, so the inherited alert reference is
					// dropped.
					alert = null;
					// The object is the label of the pressed button; cancel does nothing, and only
					// the OK label opens the sensor list with the skip flag set to true.
					String title = (String) object;
					if (!title.equals(getString(R.string.cancel))) {
						if (title.equals(getString(R.string.ok))) {
							Intent intent = new Intent();
							intent.setClass(SocketSetting.this, SensorListActivity.class);
							intent.putExtra(getString(R.string.type), SensorHelper.TYPE_SOCKET);
							intent.putExtra(getString(R.string.skip), true);
							startActivity(intent);
						}
					}
				}
			};
			
			// The dialog is kept in alert so the callback above can clear it.
			alert = Common.alertUser(this, getString(R.string.no_sensor),
					getString(R.string.sensor_list_msg1), getString(R.string.cancel),
					getString(R.string.ok), cb);
		}
	}
}
