/*
 * Shows one meter group as a collapsible panel: a header with the group's name, image, usage and
 * share of the house total, and below it a list of the group's meters that slides out. setGroup
 * must be called before updateInfo, because updateInfo reads the group and loadList builds the
 * rows from the group's channels. The first tap on the header measures the laid-out panel. Each
 * tap then flips expanded and runs an 800 ms animation that moves the list's top margin between
 * listY2 and listY1, while a callback stretches the outer panel to cover the list. updateInfo
 * refreshes the header and passes the channel and total on to each visible row.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.MeterNode;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

public class EMeterPanelGroup extends LinearLayout {
	private static final App.Logger logger = App.logger;

	/**
	 * Group being shown; it is null until setGroup runs, and both updateInfo and loadList read it.
	 */
	private MeterNode group;

	private TextView name;
	private ImageView image;
	private TextView value;
	private TextView title;

	/**
	 * Stays true until the first header tap, because the constructor runs before the view has been
	 * measured and sizes can only be read after layout.
	 */
	private boolean noViewInfo;
	/**
	 * Measured header height, also used as the smallest height the outer panel gets during the
	 * animation.
	 */
	private int panelH;

	private TextView status;
	private ImageView arrow;
	private ListView list;

	private boolean expanded;
	/**
	 * Top margins of the list in pixels: listY1 when open, and listY2 = listY1 - listH when hidden
	 * above it; listH is the full list height from calculateListHeight.
	 */
	private int listY1;
	private int listY2;
	private int listH;
	private ArrayList<Meter> items; 
	private EMeterNodeAdapter adapter;

	public EMeterPanelGroup(Context context) {
		super(context);
		loadViews();
	}

	public EMeterPanelGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}

	/**
	 * The list is rebuilt on every call, so calling this again replaces the rows with the new
	 * group's meters.
	 */
	public void setGroup(MeterNode grp) {
		group = grp;
		name.setText(grp.getNameForGroup());
		image.setImageBitmap(grp.getImageForGroup());
		loadList();
	}

	public void updateInfo(int channel) {
		float total = SensorHelper.getInstance().getTotalFromEMeter(SensorHelper.EMETER_USAGE_SINCE);
		float usage = group.getUsage();
		logger.debug("usage = " + usage);
		// -1 marks unknown usage and shows '?' in both fields.
		if (usage != -1) {
			// Usage is rounded to a whole number and shown in hundredths with two decimals: 1234.6
			// becomes 1235, shown as 12.35.
			int t = (int) (0.5f + usage);
			float f = t;
			value.setText(String.format("%.2f", f / 100));
			// Share of the house total, rounded half up: usage 250 with total 1000 gives 25, shown
			// before the of_total string.
			float percent = 100 * usage / total;
			t = (int) (0.5f + percent);
			title.setText(String.format("%d%% %s", t, getContext().getString(
					R.string.of_total)));
		} else {
			value.setText("?");
			title.setText(String.format("?%% %s", getContext().getString(
					R.string.of_total)));
		}
		// A ListView's children are only the rows on screen, and each row ignores channels other
		// than its own meter's, so only matching rows change.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			EMeterPanelGroupItem gitem = (EMeterPanelGroupItem) v
					.findViewById(R.id.item);
			gitem.updateInfo(channel, total);
		}
	}
	
	// private

	private void loadViews() {
		noViewInfo = true;

		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				infService);
		li.inflate(R.layout.emeter_panel_group, this, true);

		name = (TextView) findViewById(R.id.name);
		image = (ImageView) findViewById(R.id.group_image);
		value = (TextView) findViewById(R.id.value);
		title = (TextView) findViewById(R.id.title);
		status = (TextView) findViewById(R.id.label1);
		arrow = (ImageView) findViewById(R.id.arrow);
		list = (ListView) findViewById(R.id.node_list);

		expanded = false;
		View panel = findViewById(R.id.group_panel);
		panel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (noViewInfo) {
					// measure the panel once, on the first click
					noViewInfo = false;
					getViewInfo();
					// Parks the list at the hidden offset before it is first shown, so the expand
					// animation starts from listY2; -1 width and height mean MATCH_PARENT, and
					// setListHeight then fixes the height to listH.
					setViewY(list, -1, -1, listY2, false);
					setListHeight(listH);
					list.setVisibility(View.INVISIBLE);
				}

				expanded = !expanded;
				if (expanded) {
					status.setText(getContext().getString(
							R.string.socket_panel_msg2));
					arrow.setImageResource(R.drawable.black_arrow_up);

					list.setVisibility(View.VISIBLE);
					AnimationCallback cb = new AnimationCallback() {
						@Override
						public void cb(float interpolatedTime) {
							// Slides the top margin from listY2 to listY1 and keeps the outer
							// panel at least panelH tall, growing it to the list's bottom edge.
							// Example: with panelH 200, listY1 180 and listH 696, listY2 is -516;
							// at time 0.5 ny is -168, so the panel is 528 px tall.
							int ny = (int) ((listY1 - listY2) * interpolatedTime + listY2);
							int i = (ny + listH > panelH) ? ny + listH : panelH;
							View panel = findViewById(R.id.panel);
							Common.setViewHeight(panel, i);
						}
					};
					animateMoveToY(list, -1, -1, false, listY2, listY1, 800, cb);
				} else {

					status.setText(getContext().getString(
							R.string.socket_panel_msg1));
					arrow.setImageResource(R.drawable.black_arrow_down);
					AnimationCallback cb = new AnimationCallback() {
						@Override
						public void cb(float interpolatedTime) {
							// Mirror of the expand step, moving ny from listY1 back to listY2; the
							// list is hidden only on the last frame, so it stays drawn while it
							// slides up.
							int ny = (int) (listY1 - (listY1 - listY2)
									* interpolatedTime);
							int i = ny + listH > panelH ? ny + listH : panelH;
							View panel = findViewById(R.id.panel);
							Common.setViewHeight(panel, i);
							if (interpolatedTime == 1.0f) {
								list.setVisibility(View.INVISIBLE);
							}
						}
					};
					animateMoveToY(list, -1, -1, false, listY1, listY2, 800, cb);
				}
			}
		});
	}

	private void getViewInfo() {
		View gpanel = findViewById(R.id.group_panel);
		// Reads the header height after layout; listY1 places the list's top 10 dp above the
		// header's bottom.
		panelH = gpanel.getMeasuredHeight();

		listY1 = panelH - dpToPixel(10);
		listY2 = listY1 - listH;
	}

	/**
	 * Converts dp to pixels, rounding half up: 10 dp at density 1.5 gives 15.5, truncated to 15.
	 */
	private int dpToPixel(int dps) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}

	private void loadList() {
		SensorHelper helper = SensorHelper.getInstance();
		items = new ArrayList<Meter>();
		// Each channel of the group is resolved to its Meter through the helper's index lookup,
		// keeping the group's order.
		int noc = group.getNoOfChannelsFromGroup();
		for (int i = 0; i < noc; i++) {
			int no = group.getChannelFromGroupWithIndex(i);
			int idx = helper.getSensorIndex(SensorHelper.TYPE_METER, no);
			Meter m = (Meter) helper
					.getSensorByIndex(SensorHelper.TYPE_METER, idx);
			items.add(m);
		}

		listH = calculateListHeight(items.size());

		adapter = new EMeterNodeAdapter(getContext(),
				R.layout.emeter_panel_item_group_item, items);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});

		// The list starts collapsed, with zero height and hidden.
		setListHeight(0);
		list.setVisibility(View.INVISIBLE);
	}

	/**
	 * Replaces the view's layout params with a new set of the parent's type that has only
	 * topMargin set.
	 */
	private void setViewY(View v, int w, int h, int y,
			boolean parentIsLinearLayout) {
		if (parentIsLinearLayout) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.topMargin = y;
			v.setLayoutParams(lp);
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,
					h);
			lp.topMargin = y;
			v.setLayoutParams(lp);
		}
	}

	private void setListHeight(int h) {
		Common.setViewHeight(list, h);
		// Visibility follows the height, so a zero height also hides the list.
		list.setVisibility(h == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Each row counts as 116 dp: 3 rows give 348 dp, which is 696 px at density 2.
	 */
	private int calculateListHeight(int noi) {
		EMeterPanelGroupItem v = new EMeterPanelGroupItem(getContext());
		v.measure(0, 0);
		@SuppressWarnings("unused")
		int ih = v.getMeasuredHeight(); // if height can be measured, no need to
										// hardcode
		int h = 58 * 2;
		return dpToPixel(noi * h);
	}

	private interface AnimationCallback {
		public void cb(float interpolatedTime);
	}

	/**
	 * Animates the view's top margin from fromY to toY, landing exactly on toY at the end so
	 * rounding leaves no 1-pixel error, and passes each frame's time to the callback.
	 */
	private void animateMoveToY(final View v, final int width,
			final int height, final boolean parentIsLinearLayout,
			final int fromY, final int toY, int duration_in_ms,
			final AnimationCallback callback) {
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				int i = interpolatedTime == 1.0f ? toY : 
					(int) ((toY - fromY) * interpolatedTime) + fromY;
				setViewY(v, width, height, i, parentIsLinearLayout);
				v.requestLayout();
				// The callback gets the raw interpolated time, so the caller can size other views
				// in step with this one.
				if(callback != null) callback.cb(interpolatedTime);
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
	 * do the expand animation
	 * 
	 * @param v
	 *            - the view to be expanded
	 * @param pixels
	 *            - the target height
	 * @param duration_in_ms
	 *            - animation duration in milliseconds
	 */
	public void expand(final View v, int pixels, int duration_in_ms) {
		// Starts from the last measured height and writes the layout-params height on every frame,
		// ending exactly on the target at time 1.
		final int fromH = v.getMeasuredHeight();
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
		final int toH = pixels;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				logger.debug(": old = " + v.getLayoutParams().height);
				v.getLayoutParams().height = interpolatedTime == 1.0f ? 
						toH : 
						(int) ((toH - fromH) * interpolatedTime) + fromH;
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
	 * do the collapse animation
	 * 
	 * @param v
	 *            - the view to be collapsed
	 * @param pixels
	 *            - the target height
	 * @param duration_in_ms
	 *            - animation duration in milliseconds
	 */
	public void collapse(final View v, int pixels, int duration_in_ms) {
		// Shrinks the layout-params height from the last measured height to the target and hides
		// the view only once the final frame is applied.
		final int fromH = v.getMeasuredHeight();
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
		final int toH = pixels;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1.0f ? toH
						: fromH - (int) ((fromH - toH) * interpolatedTime);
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
