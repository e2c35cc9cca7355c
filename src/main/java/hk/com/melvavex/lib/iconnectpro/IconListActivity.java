/*
 * Base for list screens whose rows are icon items: each time the activity starts, it asks the
 * subclass for a list of strings, turns them into IconItem rows with Common.buildIconItemList, and
 * shows them through an IconItemAdapter. Subclasses take part only through the empty hook methods,
 * which run in a fixed order: onStartCallback, then onBuildDataList, then onListViewBuilt, and
 * onItemClicked on taps.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

// ======================================================================
// class definition
// ======================================================================
public abstract class IconListActivity extends BaseActivity {

    // activity stuff -------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
        setupTitleBar(R.string.space, R.drawable.add);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The hook runs before buildList, so anything it prepares is ready when onBuildDataList is
        // asked for data; the list is rebuilt on every start, not only on create.
        onStartCallback();
        buildList();
    }

    // callbacks -------------------------------------------------------
    protected void onStartCallback() {}

    protected ArrayList<String> onBuildDataList() { return null; }

    protected void onListViewBuilt(final ArrayList<IconItem> items) {}

    protected void onItemClicked(final AdapterView<?> parent, final View view, int pos) {}

    // private methods -----------------------------------------------------
    private void buildList()
    {
        final ListView list_main = (ListView) findViewById(R.id.base_list);
        final ArrayList<String> data_list = onBuildDataList();
        items = Common.buildIconItemList(data_list);
        // Called after the items exist but before the adapter wraps them, so a subclass can still
        // change them before they are shown.
        onListViewBuilt(items);
        adapter = new IconItemAdapter(this, R.layout.icon_row, items);
        list_main.setAdapter(adapter);
        list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                onItemClicked(parent, view, pos);
            }
        });
    }

    // protected members -----------------------------------------------------
    protected IconItemAdapter   adapter;
    protected ArrayList<IconItem> items;
}
