/*
 * Shows the group nodes of one sensor type as a list of named rows. Tapping a row opens
 * SettingGroupSelectActivity with that row's position, and the add button opens it with -1 for a
 * new group. When that screen returns RESULT_OK, the stored GroupListCallback is told whether a
 * group was deleted or which position changed. The type and callback are taken from the intent
 * once and then kept across restarts.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

public class SettingGroupListActivity extends BaseActivity {
	private BaseItemAdapter adapter;
	private ArrayList<BaseItem> items;
	private GroupListCallback cb;
	
	/**
	 * Sensor type whose group list is shown; it is passed on to the select screen.
	 */
	protected int type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.base_list);
		setupTitleBar(R.string.group_list, R.drawable.add);
		if(savedInstanceState != null) {
	    	type = savedInstanceState.getInt(getString(R.string.type));
	    	// The callback is taken from App.groupCallback again, since onStart finds no type extra
	    	// then; a Serializable saved under the callback key would replace it.
	    	cb = App.groupCallback;
	    	if (savedInstanceState.containsKey(getString(R.string.callback)))
	    		cb = (GroupListCallback)savedInstanceState.getSerializable(getString(R.string.callback));
		}
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	   	outState.putInt(getString(R.string.type), type);
	}

    @Override 
    protected void onStart() {
    	super.onStart();
    	
    	Intent intent = getIntent();
    	// The type extra is removed after it is read, so later onStart calls keep the field; this
    	// covers restarts and recreation.
    	if(intent.hasExtra(getString(R.string.type))) {
			type = intent.getIntExtra(getString(R.string.type), 0);
			intent.removeExtra(getString(R.string.type));
			cb = App.groupCallback;
    	}
		// The list is rebuilt on every start so edits made in the child screens show up on return.
		setupList();
    }
    /**
     * Positions in the returned list count only group nodes, so they can differ from GroupList
     * indices; the select screen maps them back.
     */
    private ArrayList<String> buildNameList() {
    	SensorHelper helper = SensorHelper.getInstance();
    	ArrayList<String> values = new ArrayList<String>();
		GroupList list = helper.getSensorGroupList(type);
		for(int i = 0; i < list.size(); i++) {
			Node node = list.get(i);
			// only group nodes are listed
			if(node.getType() != Node.NODE_TYPE_GROUP) continue;
			
			values.add(node.getNameForGroup());
		}
		return values;
    }
    private void onClickItem(int position) {
		Intent intent = new Intent();
		intent.setClass(this, SettingGroupSelectActivity.class);
		intent.putExtra(getString(R.string.type), type);
		// Position -1 means a new group, as sent by the add button.
		intent.putExtra(getString(R.string.position), position);
		startActivityForResult(intent, 0);
    }
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The child returns the detail screen's delete flag and the node's GroupList index;
    	// cancelled or failed returns leave the callback untouched.
    	if(resultCode == RESULT_OK) {
    		// notify the callback of the deleted or changed group
    		boolean delete = data.getBooleanExtra(getString(R.string.delete), false);
    		int pos = data.getIntExtra(getString(R.string.position), -1);
    		if(delete) {
    			cb.notifyDeleted();
    		} else {
    			cb.notifyChanged(pos);
    		}
    	}
    }
    public void barRightBtnAction(View v) {
    	onClickItem(-1);
    }

    
    private void setupList() {
		ListView list = (ListView)findViewById(R.id.base_list);
		items = new ArrayList<BaseItem>();
		
		ArrayList<String> name = buildNameList(); 
	    int size = name.size();
	    // The row style depends on the row's place in the list. One row gets the one-row style.
	    // Otherwise the first row gets top, middle rows get middle and the last row gets bottom.
	    if(size == 1) {
	    	// For four names this gives top, middle, middle, bottom; with no names the list stays
	    	// empty.
	    	items.add(new BaseItem(name.get(0), BaseItem.ITEM_TYPE_ONE_ARROW));
		}
	    else if(size > 1) {
	    	items.add(new BaseItem(name.get(0), BaseItem.ITEM_TYPE_TOP_ARROW));
	    	if(size > 2) {
	    		for(int i=1; i < size-1; i++) {
	    			items.add(new BaseItem(name.get(i), BaseItem.ITEM_TYPE_MIDDLE_ARROW));
	    		}
	    	}
	    	items.add(new BaseItem(name.get(size-1), BaseItem.ITEM_TYPE_BOTTOM_ARROW));
	    }
		
		adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClickItem(position);
			}
		});		
    } 
   
}
