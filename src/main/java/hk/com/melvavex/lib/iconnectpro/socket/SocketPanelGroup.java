/*
 * Builds an expandable panel for one socket group: a header with the group's name, image, on/off
 * switch, status label and arrow, and a hidden list of the group's member sockets below it.
 * setGroup must be called first, because it stores the group, fills the header and builds the
 * list, and later taps and switch changes read that state. Tapping the panel toggles `expanded`
 * and slides the list by animating its top margin between `listY2` and `listY1`. At the same time
 * a per-frame callback resizes the panel so it always covers the list. The list geometry is only
 * read on the first tap, once layout has produced measured heights. The switch sends every channel
 * of the group to the hosting SocketActivity in one request.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.control.SlideSwitch1;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Socket;
import hk.com.melvavex.lib.iconnectpro.db.SocketNode;

import java.util.ArrayList;

public class SocketPanelGroup extends LinearLayout {
	private static final App.Logger logger = App.logger;

	/**
	 * Set by setGroup; loadList, setOnOff and the header text all read it.
	 */
	private SocketNode group;
	
	private SlideSwitch1 onOff;
	private TextView name;
	private ImageView image;
	private TextView status;
	private ImageView arrow;
	
	private ListView list;
	private SocketNodeAdapter adapter;
	private ArrayList<Socket> items;
	
	/**
	 * Flipped on every panel tap; true means the list is shown and the status label says the panel
	 * is open.
	 */
	private boolean expanded;
	/**
	 * Stays true until the first tap, so getViewInfo runs exactly once, after layout has given the
	 * header a measured height.
	 */
	private boolean noViewInfo;
	/**
	 * Total list height in pixels, computed by loadList from the item count; getViewInfo needs it,
	 * so setGroup must run before the first tap.
	 */
	private int listH;
	/**
	 * listY1 is the list's top margin when open; listY2 = listY1 - listH is its top margin when
	 * closed, so the whole list sits above the panel's top edge.
	 */
	private int listY1;
	private int listY2;
	/**
	 * Measured height of the group header, used as the panel's minimum height during animation.
	 */
	private int panelH;
	
	public SocketPanelGroup(Context context) {
		super(context);
		loadViews();
	}

	public SocketPanelGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}
	
	public void setGroup(SocketNode grp) {
		group = grp;
		name.setText(grp.getNameForGroup());
		image.setImageBitmap(grp.getImageForGroup());
		
		loadList();
	}

	/**
	 * Visits only the list's current child views; each row must contain a SocketPanelGroupItem
	 * with id `item`, and that item decides for itself whether the channel is its own.
	 */
	public void updateChannel(int channel) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			SocketPanelGroupItem gitem = (SocketPanelGroupItem)v.findViewById(R.id.item);
			gitem.updateChannel(channel);
		}
	}
	
	/**
	 * Called on every frame of animateMoveToY with the interpolated time (0 to 1), so the panel
	 * height can follow the moving list.
	 */
	private interface AnimationCallback {
		void cb(float interpolatedTime);
	}
	
	private void loadViews() {
		// Measured heights are zero before layout, so geometry is deferred to the first tap.
		noViewInfo = true;
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.socket_panel_group, this, true);
		
		onOff = (SlideSwitch1)findViewById(R.id.switch_button);
		onOff.setOnCheckedChangeListener(new SlideSwitch1.OnCheckedChangeListener() {
			public void onCheckedChanged(SlideSwitch1 view, boolean checked) {
				setOnOff(checked);
            }
        });
		
		name = (TextView)findViewById(R.id.name);
		image = (ImageView)findViewById(R.id.group_image);
        status = (TextView)findViewById(R.id.label1);
        
        arrow = (ImageView)findViewById(R.id.arrow);
        list = (ListView)findViewById(R.id.node_list);
        
        expanded = false;
        View panel = findViewById(R.id.panel);
        panel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// On the first tap, the list is parked at the closed margin with its full height
				// and kept invisible, so the first animation starts from a known state.
				if (noViewInfo) {
					// all the views should be layout after its parent layout is ready
					noViewInfo = false;
					getViewInfo();
					setViewY(list, -1, -1, listY2, false);
					setListHeight(listH);
					list.setVisibility(View.INVISIBLE);
				}
				
				expanded = !expanded;
				if (expanded) {
					status.setText(getContext().getString(R.string.socket_panel_msg2));
					arrow.setImageResource(R.drawable.black_arrow_up);
					list.setVisibility(View.VISIBLE);
					
					int duration = 800;
					AnimationCallback cb = new AnimationCallback() {
						public void cb(float interpolatedTime) {
							// Example: panelH 200, density 2, two rows: listY1 = 200 - 20 = 180,
							// listH = 456, listY2 = -276; at t = 0.5, ny = 456 * 0.5 - 276 = -48.
							int ny = (int)((listY1 - listY2) * interpolatedTime + listY2);
							// The panel height is the larger of the list's bottom edge and panelH.
							// In the example, -48 + 456 = 408 > 200 gives 408, and at t = 1 it
							// gives 636.
							int i = (ny + listH > panelH) ? ny + listH : panelH;
							View panel = findViewById(R.id.panel);
							Common.setViewHeight(panel, i);
						}
					};
					animateMoveToY(list, -1, -1, false /* parentIsLinearLayout */, listY2, listY1, duration, cb);

				} else {
					status.setText(getContext().getString(R.string.socket_panel_msg1));
					arrow.setImageResource(R.drawable.black_arrow_down);
					
					int duration = 800;
					AnimationCallback cb = new AnimationCallback() {
						public void cb(float interpolatedTime) {
							// Mirrors the opening formula, going from listY1 back to listY2. The
							// list is hidden only on the final frame, so it stays visible while it
							// slides away.
							int ny = (int)(listY1 - (listY1 - listY2) * interpolatedTime);
							int i = (ny + listH > panelH) ? ny + listH : panelH;
							View panel = findViewById(R.id.panel);
							Common.setViewHeight(panel, i);
							if (interpolatedTime == 1.0f) {
								list.setVisibility(View.INVISIBLE);
							}
						}
					};
					animateMoveToY(list, -1, -1, false /* parentIsLinearLayout */, listY1, listY2, duration, cb);
				}
			}
        });

	}
	
	private void getViewInfo() {
		View gpanel = findViewById(R.id.group_panel);
		panelH = gpanel.getMeasuredHeight();
		// The open position starts 10 dp above the bottom of the header, so the list slightly
		// overlaps it.
		listY1 = panelH - dpToPixel(10);
		listY2 = listY1 - listH;
	}

	private int dpToPixel(int dps) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75 →
		// 27.5 + 0.5 → 28.
		return (int)(dps * scale + 0.5f);
	}
	
	/**
	 * Turns each channel number of the group into a Socket by first looking up its index in
	 * SensorHelper and then fetching the sensor at that index. The list keeps the group's channel
	 * order.
	 */
	private void loadList() {
		SensorHelper helper = SensorHelper.getInstance();
		items = new ArrayList<Socket>();
		int noc = group.getNoOfChannelsFromGroup();
		for (int i = 0; i < noc; i++) {
			int no = group.getChannelFromGroupWithIndex(i);
			int idx = helper.getSensorIndex(SensorHelper.TYPE_SOCKET, no);
			Socket s = (Socket)helper.getSensorByIndex(SensorHelper.TYPE_SOCKET, idx);
			items.add(s);
		}
		
		// change the row here
		listH = calculateListHeight(items.size());
		adapter = new SocketNodeAdapter(getContext(), R.layout.socket_panel_item_group_item, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// The list starts with height 0 and is hidden, so nothing shows until the first tap gives
		// it its real height.
		setListHeight(0);
		list.setVisibility(View.INVISIBLE);
	}

	/**
	 * Replaces the view's layout params with new ones of the given size (-1 is MATCH_PARENT) and
	 * top margin. The params class must match the parent's layout type.
	 */
	private void setViewY(View v, int w, int h, int y, boolean parentIsLinearLayout) {
		if (parentIsLinearLayout) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.topMargin = y;
			v.setLayoutParams(lp);	
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.topMargin = y;
			v.setLayoutParams(lp);	
		}
	}
	
	private void setListHeight(int h) {
		Common.setViewHeight(list, h);
		// A zero height also hides the list, so a collapsed list takes no taps.
		list.setVisibility((h == 0) ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * The measured row height is overwritten, so the result is always 114 dp per row, e.g. 3 rows
	 * at density 2 → 342 dp → 684 px.
	 */
	private int calculateListHeight(int noi) {
		// change the row here
		SocketPanelGroupItem v = new SocketPanelGroupItem(getContext());
		v.measure(0, 0);
		int h = v.getMeasuredHeight();
		h = 114;
		return dpToPixel(noi * h);
	}
	
	/**
	 * Adds each ancestor's left offset, walking up until the parent is the root view.
	 * getRelativeTop below does the same for top offsets.
	 */
	private int getRelativeLeft(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	private int getRelativeTop(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}
	
	/**
	 * Gathers every channel of the group into one array, so the whole group is switched by a
	 * single activity call.
	 */
	private void setOnOff(boolean checked) {
		SocketActivity activity = (SocketActivity)getContext();
		int noc = group.getNoOfChannelsFromGroup();
		int [] channels = new int [noc];
		for (int i = 0; i < noc; i++) {
			channels[i] = group.getChannelFromGroupWithIndex(i);
		}
		activity.setChannelsOnOff(channels, checked);
	}
	
	// lowest unit is by pixels
	private void animateMoveToY(final View v, final int width, final int height, final boolean parentIsLinearLayout, final int fromY, final int toY, int duration_in_ms, final AnimationCallback callback) 
	{
	     Animation a = new Animation() {
	         @Override
	         protected void applyTransformation(float interpolatedTime, Transformation t) {
	             super.applyTransformation(interpolatedTime, t);

	             // The last frame snaps to toY exactly. Otherwise truncation can stop short: from
	             // -276 to 180 at t = 0.999 the formula gives 455 - 276 = 179.
	             int i = ((interpolatedTime == 1.0f) ? toY : (int)((toY - fromY) * interpolatedTime) + fromY);
	             
	             setViewY(v, width, height, i, parentIsLinearLayout);
	             
	             // Changing the margin only through layout params needs a new layout pass to show.
	             v.requestLayout();
	             
	             if (callback != null) {
		             callback.cb(interpolatedTime);
		         }
	         }
	         @Override
	         public boolean willChangeBounds() {
	             // Tells the animation framework the view's bounds change on every frame.
	             return true;
	         }
	     };
	     a.setDuration(duration_in_ms);
	     v.startAnimation(a);
	}
	
	/**
	 * Animates the view's layout height from its current measured height to `pixels`, making it
	 * visible before the first frame.
	 */
	public void expand(final View v, final int pixels, int duration_in_ms) {
        final int fromH = v.getMeasuredHeight();
        v.measure(LayoutParams.MATCH_PARENT, pixels);
        final int toH = pixels;
        
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
            	super.applyTransformation(interpolatedTime, t);
                
            	logger.debug(": old = " + v.getLayoutParams().height);
            	v.getLayoutParams().height = ((interpolatedTime == 1.0f) ? toH : (int)((toH - fromH) * interpolatedTime) + fromH);
                v.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration_in_ms);
        v.startAnimation(a);
    }

    /**
     * Reverse of expand: shrinks the layout height to `pixels` and hides the view on the final
     * frame.
     */
    public void collapse(final View v, final int pixels, int duration_in_ms) {
    	final int fromH = v.getMeasuredHeight();
        v.measure(LayoutParams.MATCH_PARENT, pixels);
        final int toH = pixels;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = (interpolatedTime == 1.0f ? toH : fromH - (int)((fromH - toH) * interpolatedTime));
                v.requestLayout();
                if (interpolatedTime == 1.0f) {
                    v.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration_in_ms);
        v.startAnimation(a);
    }    
}
