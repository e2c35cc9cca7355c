/*
 * Abstract base for a single-choice list of image rows. Subclasses supply the items and the
 * starting selection through the protected hooks, and a tap moves the blue dot from the previous
 * item to the tapped one. _pos holds the selected index, with -1 meaning none, and should match
 * the item whose selected flag is set.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class SelectImageListActivity extends BaseActivity
{
	private SelectImageItemAdapter adapter;
	private int _pos = -1;
	protected ArrayList<SelectImageItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.select_list);
        setupTitleBar(R.string.space, R.drawable.save);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Every start asks again for the selected position and rebuilds the items and the adapter.
		_pos = onStartGetSelectedPos();
		buildList();
	}

	//----------------------------------
	// Protected Methods
	//----------------------------------
	protected int onStartGetSelectedPos()
	{
		return -1;
	}
	
	protected ArrayList<SelectImageItem> onBuildDataList()
	{
		return null;
	}
	
	protected void onListViewBuilt()
	{
		// override to initialize something if need
	}
	
	//----------------------------------
	// Private Methods
	//----------------------------------
	private void buildList()
	{
		final ListView list = (ListView) findViewById(R.id.selectList);
		
		items = onBuildDataList();
		
		// Called after items is set and before the adapter is built, so an override can still
		// change items.
		onListViewBuilt();
		
		adapter = new SelectImageItemAdapter(this, R.layout.select_image_row, items);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				changeSelect(parent, view, pos);
			}
		});
	}
	
	/**
	 * changeSelect reads _pos to find the previous selection, so an override should call this
	 * version.
	 */
	protected void onUpdateSelectedPos(int pos)
	{
		_pos = pos;
	}
	
	private void changeSelect(AdapterView<?> parent, View view, int pos)
	{
		int first = parent.getFirstVisiblePosition();
		int last = parent.getLastVisiblePosition();
		
		View oldView;
		ImageView img;
		
		// new
		SelectImageItem item = items.get(pos);
		// Tapping the item that is already selected does nothing.
		if (!item.selected)
		{
			// old
			if (_pos != -1)
			{
				// set OFF
				SelectImageItem oldItem = items.get(_pos);
				oldItem.selected = false;
				
				// Only an on-screen row is updated in place. Children are indexed from the first
				// visible position, so with first = 5 and _pos = 7 the old row is child 2;
				// off-screen rows show the cleared flag when redrawn.
				if (_pos >= first && _pos <= last)
				{
					oldView = parent.getChildAt(_pos - first);
					img = (ImageView) oldView.findViewById(R.id.row_select_dot);
					img.setImageResource(R.drawable.dot_black);
				}
			}
			// set ON
			item.selected = true;
			img = (ImageView) view.findViewById(R.id.row_select_dot);
			img.setImageResource(R.drawable.dot_blue);
			
			onUpdateSelectedPos(pos);
		}
	}
	
}
