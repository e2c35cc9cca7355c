/*
 * A single-choice list screen: each time it starts, subclasses supply the starting position and
 * the strings through hooks, and the rows are rebuilt with Common.buildSelectItemList and a
 * SelectItemAdapter. A click marks one item as selected, turns off the item chosen before, swaps
 * the dot images of the rows on screen, and reports the new position through onUpdateSelectedPos.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class SelectListActivity extends BaseActivity {

	/**
	 * Index in items of the row last chosen, or -1 when none is known; changeSelect uses it to
	 * find the row to turn off.
	 */
	private int _pos = -1;
	private SelectItemAdapter adapter;
	protected ArrayList<SelectItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_list);
		setupTitleBar(R.string.space, R.drawable.save);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Read on every start, so a subclass can restore its choice before the list is rebuilt.
		_pos = onStartGetSelectedPos();
		buildList();
	}
	
	protected int onStartGetSelectedPos() {
		return -1;
	}
	
	protected ArrayList<String> onBuildDataList() {
		return null;
	}
	
	protected void onListViewBuilt() {
		
	}

	private void buildList() {

		ListView list = (ListView) findViewById(R.id.selectList);

		ArrayList<String> data = onBuildDataList();

		items = Common.buildSelectItemList(data);
		// Runs after items is filled but before the adapter is made, so a subclass can still
		// change items.
		onListViewBuilt();
		
		adapter = new SelectItemAdapter(this, R.layout.select_row, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				changeSelect(parent, view, position);
			}
		});

	}
	
	/**
	 * Overrides must still set _pos through this base version, because the next click relies on it
	 * to find and clear the old row.
	 */
	protected void onUpdateSelectedPos(int pos) {
		_pos = pos;
	}
	
	/**
	 * Clicking a row that is already selected does nothing. Only rows between the first and last
	 * visible positions have child views; for example, with first = 10 and _pos = 12 the old row
	 * is child 2. A row that is off screen only has its flag cleared.
	 */
	private void changeSelect(AdapterView<?> parent, View view, int pos) {
		int first = parent.getFirstVisiblePosition();
		int last = parent.getLastVisiblePosition();

		SelectItem item = items.get(pos);
		logger.debug("SelectListActivity: item = " + item.getTitle());
		if (!item.selected) {
			// not checked before
			if (_pos != -1) {
				items.get(_pos).selected = false;
				if (_pos >= first && _pos <= last) {
					// the item is visible
					View oldView = parent.getChildAt(_pos - first);
					ImageView old = (ImageView) oldView.findViewById(R.id.row_select_dot);
					old.setImageResource(R.drawable.dot_black);
				}
			}
			item.selected = true;
			ImageView img = (ImageView) view.findViewById(R.id.row_select_dot);
			img.setImageResource(R.drawable.dot_blue);
			onUpdateSelectedPos(pos);
		}
		
	}
}
