/*
 * Shows the settings menu for the meter sensor type and sends each tap to the sensor list, group
 * list or general setting screen. Taps are matched by row title against the same string resources
 * buildList uses, so titles and handler must change together. Before opening the group list it
 * stores a fresh GroupListCallback in App.groupCallback: onChanged calls deleteNodeChannel for
 * every channel of the group at the given index and then notifyDeleted, and onDeleted adds a
 * standalone node for each meter channel found neither in a group nor as a node. On every onStart,
 * if no meter sensor exists, the user is offered the sensor list.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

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
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GroupListCallback;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorListActivity;
import hk.com.melvavex.lib.iconnectpro.SettingGroupListActivity;
import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.MeterNode;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

public class EMeterSetting extends BaseActivity {
    private static final String TAG = "EMeterSetting";
    private BaseItemAdapter adapter;
    /**
     * Kept as a field so the click handler can map a list position back to the row that was built
     * for it.
     */
    private ArrayList<BaseItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_list);
        setupTitleBar(R.string.settings);

        buildList();
    }

    private void buildList() {
        ListView list = (ListView) findViewById(R.id.base_list);

        items = new ArrayList<BaseItem>();
        BaseItem item;

        // Rows end up at positions 0, 2 and 4, with untitled spacer rows at 1 and 3.
        item = new BaseItem(getString(R.string.sensor_list), BaseItem.ITEM_TYPE_ONE_ARROW);
        items.add(item);
        item = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
        items.add(item);
        item = new BaseItem(getString(R.string.group_list), BaseItem.ITEM_TYPE_ONE_ARROW);
        items.add(item);
        item = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
        items.add(item);
        item = new BaseItem(getString(R.string.general_setting), BaseItem.ITEM_TYPE_ONE_ARROW);
        items.add(item);

        adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped row is identified by its displayed title, not its position.
                BaseItem item = items.get(position);
                if (item.getTitle().equals(getString(R.string.sensor_list))) {
                    Intent intent = new Intent();
                    intent.setClass(EMeterSetting.this, SensorListActivity.class);
                    // Every launch from this screen passes SensorHelper.TYPE_METER under the
                    // R.string.type key.
                    intent.putExtra(getString(R.string.type), SensorHelper.TYPE_METER);
                    startActivity(intent);
                } else if (item.getTitle().equals(getString(R.string.group_list))) {
                    // A new callback is built on each tap, replacing whatever App.groupCallback
                    // held before.
                    GroupListCallback callback = new GroupListCallback();
                    callback.setOnChangedListener(new GroupListCallback.OnChangedListener() {
                        @Override
                        public void onChanged(GroupListCallback caller, int index) {
                            // The group list is fetched from the singleton when the listener runs,
                            // not when it was created, so it reflects any edits made in the group
                            // screen.
                            GroupList<MeterNode> list = SensorHelper.getInstance().getSensorGroupList(SensorHelper.TYPE_METER);
                            MeterNode group = list.get(index);
                            for (int i = 0; i < group.getNoOfChannelsFromGroup(); i++) {
                                int channel = group.getChannelFromGroupWithIndex(i);
                                list.deleteNodeChannel(channel);
                            }
                            // Called once, after every channel of the group has gone through
                            // deleteNodeChannel.
                            caller.notifyDeleted();
                        }
                    });
                    callback.setOnDeletedListener(new GroupListCallback.OnDeletedListener() {
                        @Override
                        public void onDeleted(GroupListCallback caller) {
                            SensorHelper helper = SensorHelper.getInstance();
                            GroupList<MeterNode> list = helper.getSensorGroupList(SensorHelper.TYPE_METER);
                            // The candidate channels come from the meter sensor list, not from the
                            // group list.
                            int[] channels = Common.buildChannelList(helper.getSensorList(SensorHelper.TYPE_METER));
                            for (int i = 0; i < channels.length; i++) {
                                // A node is added only for a channel that is neither grouped nor
                                // already a node, so repeated calls add no duplicates; e.g.
                                // channels {1, 2, 3} with 1 grouped and 2 already a node add a
                                // node for 3 only.
                                if (!list.isExistNodeInGroupForChannel(channels[i]) && !list.isExistNodeForChannel(channels[i])) {
                                    MeterNode node = new MeterNode(Node.NODE_TYPE_NODE);
                                    node.setChannelForNode(channels[i]);
                                    list.addAfterFirst(node);
                                }
                            }
                        }
                    });
                    // The callback travels through this static field; the intent carries only the
                    // sensor type.
                    App.groupCallback = callback;
                    Intent intent = new Intent();
                    intent.setClass(EMeterSetting.this, SettingGroupListActivity.class);
                    intent.putExtra(getString(R.string.type), SensorHelper.TYPE_METER);
                    startActivity(intent);
                } else if (item.getTitle().equals(getString(R.string.general_setting))) {
                    Intent intent = new Intent();
                    intent.setClass(EMeterSetting.this, EMeterSettingGeneral.class);
                    // EMeterSettingGeneral reads this currency index in onStart and then removes
                    // it from its intent.
                    intent.putExtra(getString(R.string.currency), Gateway.getInstance().getCurrencyIndex());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs on each return to this screen, so the prompt repeats for as long as there are zero
     * meter sensors.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SensorHelper helper = SensorHelper.getInstance();
        if (helper.getNoOfSensors(SensorHelper.TYPE_METER) == 0) {
            Common.OnReturnListener cb = new Common.OnReturnListener() {
                @Override
                public void onReturn(Object obj) {
                    alert = null;
                    String button = (String) obj;
                    // Only OK opens the sensor list; Cancel just closes the alert.
                    if (button.equals(getString(R.string.ok))) {
                        Intent intent = new Intent();
                        intent.setClass(EMeterSetting.this, SensorListActivity.class);
                        intent.putExtra(getString(R.string.type), SensorHelper.TYPE_METER);
                        // Adds the skip flag, which the plain sensor-list row in the menu does not
                        // send.
                        intent.putExtra(getString(R.string.skip), true);
                        startActivity(intent);
                    }
                }
            };
            alert = Common.alertUser(this, getString(R.string.no_sensor), getString(R.string.sensor_list_msg1), getString(R.string.ok), getString(R.string.cancel), cb);
        }

    }

}
