/*
 * Lets the user pick which sensors of one type belong to a group. It lists every sensor with a
 * select dot and pre-ticks those whose channel is in the group at the given position (-1 for a new
 * group). The items, the selected array and count are kept in step as rows are toggled. The edit
 * button opens SettingGroupDetailActivity only when at least one sensor is ticked, and that
 * screen's OK result is passed back unchanged before this screen finishes.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;

import java.util.ArrayList;

public class SettingGroupSelectActivity extends BaseActivity {
	private SelectItemAdapter adapter;
	protected ArrayList<SelectItem> items;
	
	protected int type;
	/**
	 * Ordinal of the group among group nodes only, or -1 for a new group.
	 */
	protected int pos;
	/**
	 * GroupList index of that group, found in onSetSelection; it stays -1 for a new group or when
	 * no group node has that ordinal.
	 */
	protected int list_index;
	/**
	 * Number of ticked rows; the edit button does nothing while it is zero.
	 */
	protected int count;
	protected int channels[];
	protected boolean selected[];
	private String TAG = "SettingGroupSelectActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_list);
		setupTitleBar(R.string.sensor_list, R.drawable.edit);
		
		if(savedInstanceState != null) {
	    	type = savedInstanceState.getInt(getString(R.string.type));
	    	pos = savedInstanceState.getInt(getString(R.string.position));
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	   	outState.putInt(getString(R.string.position), pos);
	   	outState.putInt(getString(R.string.type), type);
	}

    @Override 
    protected void onStart() {
    	super.onStart();
		Intent intent = getIntent();
    	// The extras are consumed once, so after recreation the saved type and position are used
    	// instead.
    	if(intent.hasExtra(getString(R.string.type))) {
			type = intent.getIntExtra(getString(R.string.type), 0);
			intent.removeExtra(getString(R.string.type));
			pos = intent.getIntExtra(getString(R.string.position), -1);
			logger.debug(TAG + ": pos = " + pos);
			intent.removeExtra(getString(R.string.position));
    	}
    	buildList();
    }
    
    private ArrayList<String> onBuildDataList() {
    	SensorHelper helper = SensorHelper.getInstance();
  		Sensors<?> sensors = helper.getSensorList(type);
  		return buildNameList(sensors);
    }   
    private <T extends Sensor> ArrayList<String> buildNameList(Sensors<T> sensors) {
    	ArrayList<String> names = new ArrayList<String>();
		ArrayList<T> list = sensors.list; 
	    for(int i = 0; i < list.size(); i++ ) {
	    	names.add(list.get(i).name);
	    }
	    return names;
    }
    
    private int[] onBuildChannelList() {
    	SensorHelper helper = SensorHelper.getInstance();
  		Sensors<?> sensors = helper.getSensorList(type);
  		return Common.buildChannelList(sensors);
    }
    
    private void onSetSelection() {  	
    	// Starts with nothing ticked; a new group keeps it that way.
    	selected = new boolean[channels.length];
		list_index = -1;
    	if(pos == -1) {
    		return;
    	}
    	
		SensorHelper helper = SensorHelper.getInstance();
		GroupList list = helper.getSensorGroupList(type);

		Node node = null;
		int cnt = 0;
		int i;
		// Maps the ordinal to a GroupList index by counting group nodes only: for [non-group, A,
		// B] and pos 1, index 0 is skipped, A is ordinal 0, and B at index 2 matches, so
		// list_index is 2.
		for(i = 0; i < list.size(); i++) {
			node = list.get(i);
			// only group nodes are counted
			if(node.getType() != Node.NODE_TYPE_GROUP) continue;
			if(pos == cnt) {
				list_index = i;
				logger.debug(TAG + ": slist_index = " + list_index);
				break;
			}
			cnt++;
		}
		
		
		if(node != null) {
			int  channelCount = node.getNoOfChannelsFromGroup();
			logger.debug(TAG + ": no. of channels = " + channelCount);
			
			// Each channel of the group ticks every row whose channels[j] equals it, both in the
			// adapter items and in selected.
			for( i = 0; i < channelCount; i++) {
				int no = node.getChannelFromGroupWithIndex(i);
				for(int j = 0; j < items.size(); j++) {
					if(channels[j] == no) {
						logger.debug(TAG + ":  channel[" + no + "] selected");
						SelectItem item = items.get(j);
						item.selected = true;
						selected[j] = true;
					}
				}
			}
		}
    }
    
    private int countSelected(boolean[] selected) {
    	int cnt = 0;
		for(int i = 0; i < selected.length; i++) {
			if(selected[i]) ++cnt;
		}
		return cnt;
    }
    
	private void buildList() {
		ListView list = (ListView)findViewById(R.id.selectList);

		ArrayList<String> data = onBuildDataList();
		// The channels and selection are built after the items, because onSetSelection marks the
		// items directly.
		items = Common.buildSelectItemList(data);

		channels = onBuildChannelList();
		onSetSelection();
		count = countSelected(selected);
		
		adapter = new SelectItemAdapter(this, R.layout.select_row, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeSelect(parent, view, position);
			}
		});
	} 
	
    /**
     * The arrays are handed to the detail screen as they are; index -1 tells it to create a new
     * group.
     */
    private void onClickItem(int index, int channels[], boolean selected[]) {
		Intent intent = new Intent();
		intent.setClass(this, SettingGroupDetailActivity.class);
		intent.putExtra(getString(R.string.type), type);
		intent.putExtra(getString(R.string.group), index);
		intent.putExtra(getString(R.string.channel), channels);
		intent.putExtra(getString(R.string.selected_sensor), selected);
		startActivityForResult(intent, 0);
    }
    
    public void barRightBtnAction(View v) {
    	if(count > 0) {
    		onClickItem(list_index, channels, selected);
    	}
    }
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The detail screen's delete flag and position are relayed to the group list screen, which
    	// updates its callback.
    	if(resultCode == RESULT_OK) {
    		boolean delete = data.getBooleanExtra(getString(R.string.delete), false);
    		int pos = data.getIntExtra(getString(R.string.position), -1);
			Intent result = new Intent();
			setResult(RESULT_OK, result);		// passes the result of the detail screen back
			result.putExtra(getString(R.string.delete), delete);
			result.putExtra(getString(R.string.position), pos);
			finish();
    	}
    }
    /**
     * Toggles one row: it flips the item flag, swaps the dot drawable on the visible row, adjusts
     * count and mirrors the flag into selected at the same position.
     */
    private void changeSelect(AdapterView<?> parent, View view, int pos) {
    	SelectItem item = items.get(pos);
    	logger.debug("item = " + item);
		ImageView img = (ImageView)view.findViewById(R.id.row_select_dot);
		if(item.selected) {
			item.selected = false;
			img.setImageResource(R.drawable.dot_black);
			count --;
		} else {
			item.selected = true;
			img.setImageResource(R.drawable.dot_blue);
			count ++;
		}
		selected[pos] = item.selected;
    }
}
