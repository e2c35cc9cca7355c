/*
 * About screen built as a sectioned list: a single clickable remote-access row, then app, gateway
 * and RF firmware versions, then one row per non-empty sensor group giving its name and version.
 * Gateway data comes from the Gateway singleton and sensor data from AllSensors; the version
 * numbers are packed integers that are split into parts here. Tapping the remote-access row opens
 * RASetting; other rows do nothing.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;

import java.util.ArrayList;

// ======================================================================
// class definition
// ======================================================================
public class InfoActivity extends BaseActivity {

    // activity stuff -------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
        setupTitleBar(R.string.about);

        setupList();
    }

    // private methods -----------------------------------------------------
    private <T extends Sensor> String getVer(final Sensors<T> sensors)
    {
        // Returns null for an empty group so callers can skip it; otherwise the last two decimal
        // digits become the part after the point, e.g. 123 gives "1.23", 5 gives "0.05", and 0
        // gives "-".
        String result;
        if (sensors.isEmpty()) {
            result = null;
        } else {
            int version = sensors.version;
            int major = version / 100;
            int minor = version - major * 100;
            if (major == 0 && minor == 0) {
                result = "-";
            } else {
                result = String.format("%d.%02d", major, minor);
            }
        }
        return result;
    }

    private <T extends Sensor> String getName(final Sensors<T> sensors)
    {
        // Null on the same condition as getVer, which keeps the name and version lists the same
        // length and in step.
        String result;
        if (sensors.isEmpty()) {
            result = null;
        } else {
            result = sensors.name;
        }
        return result;
    }

    private ArrayList<String> buildDataList()
    {
        ArrayList<String> values = new ArrayList<String>();
        String value;
        AllSensors all = AllSensors.getInstance();

        // Groups are read in a fixed order that buildNameList repeats exactly; changing one order
        // without the other would pair names with the wrong versions.
        value = getVer(all.temp_hum);
        if (value != null) values.add(value);

        value = getVer(all.temp_hum_wind);
        if (value != null) values.add(value);

        value = getVer(all.rain);
        if (value != null) values.add(value);

        value = getVer(all.soil);
        if (value != null) values.add(value);

        value = getVer(all.meter);
        if (value != null) values.add(value);

        value = getVer(all.socket);
        if (value != null) values.add(value);

        return values;
    }

    private ArrayList<String> buildNameList()
    {
        ArrayList<String> values = new ArrayList<String>();
        String value;
        AllSensors all = AllSensors.getInstance();

        value = getName(all.temp_hum);
        if (value != null) values.add(value);

        value = getName(all.temp_hum_wind);
        if (value != null) values.add(value);

        value = getName(all.rain);
        if (value != null) values.add(value);

        value = getName(all.soil);
        if (value != null) values.add(value);

        value = getName(all.meter);
        if (value != null) values.add(value);

        value = getName(all.socket);
        if (value != null) values.add(value);

        return values;
    }

    private void setupList()
    {
        final ListView list_main = (ListView) findViewById(R.id.base_list);
        Gateway gw = Gateway.getInstance();

        items = new ArrayList<BaseItem>(); // reset the list

        // remote access settings
        BaseItem item = new BaseItem(getString(R.string.remote_access_setting), BaseItem.ITEM_TYPE_ONE_ARROW);
        items.add(item);

        item = new BaseItem(BaseItem.ITEM_TYPE_SPACE); // space between cells (between sections)
        items.add(item);

        // build the list --------------------------------------------
        item = new BaseItem(getString(R.string.version_app), Common.getAppVersion(this), BaseItem.ITEM_TYPE_TOP);
        items.add(item);

        // The gateway version packs three two-digit parts: 10203 gives patch 3, then 102 gives
        // major 1 and minor 2, shown as 1.2.3 after productID formatted as a character.
        int version = gw.gatewayVersion;
        int patch = version % 100;
        int minor = version / 100;
        int major = minor / 100;
        minor = minor % 100;

        item = new BaseItem(getString(R.string.version_gateway), String.format("%c%d.%d.%d", gw.productID, major, minor, patch), BaseItem.ITEM_TYPE_MIDDLE);
        items.add(item);

        // The RF version drops its last two digits before splitting, so 12345 becomes 123 and
        // shows as "1.23".
        version = gw.rfVersion / 100;
        minor = version % 100;
        major = version / 100;
        item = new BaseItem(getString(R.string.version_rf), String.format("%d.%02d", major, minor), BaseItem.ITEM_TYPE_BOTTOM);
        items.add(item);

        // build info list -----------------------
        ArrayList<String> data = buildDataList();
        ArrayList<String> name = buildNameList();
        int size = data.size();
        int idx;

        // There is no sensor section at all when every group is empty; one entry gets the
        // single-row style, and longer runs get top, middles and bottom, e.g. four entries give
        // TOP, MIDDLE, MIDDLE, BOTTOM.
        if (size != 0)
        {
            item = new BaseItem(BaseItem.ITEM_TYPE_SPACE); // space between cells (between sections)
            items.add(item);

            if (size == 1)
            {
                items.add (new BaseItem(name.get(0), data.get(0), BaseItem.ITEM_TYPE_ONE));
            }
            else {
                items.add (new BaseItem(name.get(0), data.get(0), BaseItem.ITEM_TYPE_TOP));

                if (size > 2)
                {
                    for (idx = 1; idx < (size - 1); idx++) {
                        items.add(new BaseItem(name.get(idx), data.get(idx), BaseItem.ITEM_TYPE_MIDDLE));
                    }
                }
                items.add (new BaseItem(name.get(size-1), data.get(size-1), BaseItem.ITEM_TYPE_BOTTOM));
            }
        }

        adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
        list_main.setAdapter(adapter);
        list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Rows are recognised by their title string, so the remote-access title must stay
                // unique in the list.
                BaseItem item = items.get(pos);
                if (item.getTitle().equals(getString(R.string.remote_access_setting))) {
                    Intent intent = new Intent();
                    intent.setClass(InfoActivity.this, RASetting.class );
                    startActivity(intent);
                }
            }
        });
    }

    // private members -----------------------------------------------------
    private BaseItemAdapter   adapter;
    /**
     * Built in setupList and read by the click listener, whose positions index straight into it.
     */
    private ArrayList<BaseItem> items;
}
