/*
 * Remote access settings menu: three arrow rows for activating, deactivating and changing the
 * remote access password, each opening its own activity. Taps are refused with an error alert
 * while the gateway's via_server flag is set, so these actions only start when it is false.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

// ======================================================================
// class definition
// ======================================================================
public class RASetting extends BaseActivity {

    // private members ------------------------------------------------------
    private BaseItemAdapter   adapter;
    private ArrayList<BaseItem> items;
    /**
     * Holds the error dialog shown from the click listener, replaced each time a tap is refused.
     */
    private AlertDialog alert = null;

    // activity stuff -------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
        setupTitleBar(R.string.remote_access_setting);

        setupList();
    }

    // private methods -----------------------------------------------------
    private void setupList()
    {
        final ListView list_main = (ListView) findViewById(R.id.base_list);

        items = new ArrayList<BaseItem>(); // reset the list

        // The ARROW types give a top, middle and bottom row with arrows, all clickable in the
        // adapter.
        BaseItem item = new BaseItem(getString(R.string.activate_remote_access), BaseItem.ITEM_TYPE_TOP_ARROW);
        items.add(item);

        item = new BaseItem(getString(R.string.deactivate_remote_access), BaseItem.ITEM_TYPE_MIDDLE_ARROW);
        items.add(item);

        item = new BaseItem(getString(R.string.change_remote_access_password), BaseItem.ITEM_TYPE_BOTTOM_ARROW);
        items.add(item);

        adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
        list_main.setAdapter(adapter);
        list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                final Gateway gw = Gateway.getInstance();
                // The check comes before the row is looked up, so every row is blocked alike while
                // via_server is set.
                if (gw.via_server) {
                    alert = Common.alertUser(RASetting.this, getString(R.string.error), getString(R.string.ra_msg1), getString(R.string.ok), alert_empty_cb);
                } else {
                    // Rows are matched by title string, so each title must stay distinct; a title
                    // matching none of the three opens nothing.
                    BaseItem item = items.get(pos);
                    if (item.getTitle().equals(getString(R.string.activate_remote_access))) {
                        Intent intent = new Intent();
                        intent.setClass(RASetting.this, RASettingActivate.class );
                        startActivity(intent);
                    } else if (item.getTitle().equals(getString(R.string.deactivate_remote_access))) {
                        Intent intent = new Intent();
                        intent.setClass(RASetting.this, RASettingDeactivate.class );
                        startActivity(intent);
                    } else if (item.getTitle().equals(getString(R.string.change_remote_access_password))) {
                        Intent intent = new Intent();
                        intent.setClass(RASetting.this, RASettingChangePassword.class );
                        startActivity(intent);
                    }
                }
            }
        });
    }
}
