/*
 * Shows one soil sensor as a card with its name, image, moisture icon, colour bar and an optional
 * warning strip. Tapping the card slides a GardenPanelDetail of temperatures open or closed below
 * it. setSensor must run before updateInfo, because updateInfo compares the incoming channel with
 * the stored sensor. updateInfo fetches the current Soil record from SensorHelper and shows or
 * hides the warning strip. When the strip changes, setViewsHeight recomputes panelH, listY1 and
 * listY2. The click animation then moves the detail's top margin between listY2 and listY1 and
 * keeps the outer panel tall enough to hold it.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Soil;

public class GardenPanel extends LinearLayout {
	private static final App.Logger logger = App.logger;
	
	private ImageView image;
	private ImageView simage;
	private ImageView color_bar;
	private ImageView arrow;
	private TextView name;
	private TextView status;
	private GardenPanelDetail detailView;
	private boolean expanded;
	private Soil sensor;
	private TextView warningMessage;
	
	private int listH;//height of detail panel
	private int listY1;//Y position of detail panel in the expanded state
	private int listY2;//Y position of detail panel in the closed state
	private int panelH;//height of the panel
	private boolean showWarning;
	/**
	 * Both heights are in dp; setViewsHeight and setViewHeight convert them to pixels.
	 */
	private final int panel_h = 235;
	private final int warning_h = 32;
	
	public GardenPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}
	
	public GardenPanel(Context context) {
	    super(context);
	    loadViews();
	}

	public void setSensor(Soil sensor) {
		this.sensor = sensor;
		name.setText(sensor.name);
    	image.setImageBitmap(sensor.getImage());
    	updateInfo(sensor.channel_no);
	}
	
	//update the warning and reading level
	public void updateInfo(int channel) {
		// Updates for other channels are ignored, so every panel can receive every channel's
		// update.
		if (channel != sensor.channel_no)
			return;
		logger.debug("GardenPanel: update info...");
		boolean warn;
		SensorHelper sh = SensorHelper.getInstance();
		// Looks the record up again by channel instead of using the stored sensor, so the level
		// and temperatures come from the latest data.
		int idx = sh.getSensorIndex(SensorHelper.TYPE_SOIL, channel);
		Soil soil = (Soil)sh.getSensorByIndex(SensorHelper.TYPE_SOIL, idx);
		int new_level = sh.getSoilWarningLevel(soil);
		// Level 4 turns warnings off. Otherwise a warning shows when the reading is at or below
		// the set level. For example, with the set level at 2, a reading of 1 warns and a reading
		// of 3 does not.
		if (soil.set_warning_level == 4)
			warn = false;
		else if (soil.set_warning_level >= new_level)
			warn = true;
		else warn = false;
		
		logger.debug("GardenPanel: new warn = " + warn + ", old warn = " + showWarning);
		// Relayout happens only on a change. The warning strip adds warning_h dp to the panel,
		// which moves both detail positions.
		if (warn != showWarning) {
			showWarning = warn;
			this.setViewHeight(warningMessage, (showWarning?warning_h:0));
			this.setViewsHeight();
			// the detail panel and the outer panel take the new heights, as at the end of a slide
			setViewY(detailView, -1, -2, expanded ? listY1 : listY2, false);
			Common.setViewHeight(findViewById(R.id.panel), expanded ? listY1 + listH : panelH);
			this.requestLayout();
		}
		
		logger.debug("GardenPanel: new level = " + new_level);
		simage.setVisibility(View.VISIBLE);
		color_bar.setVisibility(View.VISIBLE);
		// Readings 1 to 4 choose the icon and bar. Any other value hides both views.
		switch(new_level) {
		case 1:
			simage.setImageResource(R.drawable.dry);
			color_bar.setImageResource(R.drawable.color_bar_1);
			break;
		case 2:
			simage.setImageResource(R.drawable.semi_dry);
			color_bar.setImageResource(R.drawable.color_bar_2);
			break;
		case 3:
			simage.setImageResource(R.drawable.moist);
			color_bar.setImageResource(R.drawable.color_bar_3);
			break;
		case 4:
			simage.setImageResource(R.drawable.wet);
			color_bar.setImageResource(R.drawable.color_bar);
			break;
		default:
			simage.setVisibility(View.INVISIBLE);
			color_bar.setVisibility(View.INVISIBLE);
			break;
		}
		detailView.updateInfo(soil);
		
	}

	private void loadViews() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.garden_panel, this, true);

	    name = (TextView)findViewById(R.id.name);
	    image = (ImageView)findViewById(R.id.sensor_image);
	    simage = (ImageView)findViewById(R.id.status_image);
	    color_bar = (ImageView)findViewById(R.id.color_bar);
	    status = (TextView)findViewById(R.id.label1);
	    arrow = (ImageView)findViewById(R.id.arrow);
	    detailView = (GardenPanelDetail)findViewById(R.id.detail_panel);
	    warningMessage = (TextView)findViewById(R.id.warning);
	    
	    // Both views stay hidden until the first updateInfo gives a known level.
	    simage.setVisibility(View.INVISIBLE);
	    color_bar.setVisibility(View.INVISIBLE);
	    
	    //calculate
	    listH = Common.dpToPixel(getContext(), 100);
	    showWarning = false;
	    // listH must be set first, because setViewsHeight derives listY2 from it.
	    setViewsHeight();
	    
	    //Init
	    setViewY(detailView, -1, -2, listY2, false);
	    // setDetailHeight makes the detail visible for a non-zero height, so the next line hides
	    // it again.
	    setDetailHeight(listH);
	    detailView.setVisibility(View.INVISIBLE);
	    
	    //expand/close list
	    expanded = false;
	    View panel = findViewById(R.id.panel);
	    panel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// expanded is flipped first, so the branch below runs the new state's animation.
				expanded = !expanded;
				
				if (expanded) {
					status.setText(getContext().getString(R.string.socket_panel_msg2));
					arrow.setImageResource(R.drawable.black_arrow_up);
					detailView.setVisibility(View.VISIBLE);
					AnimationCallback cb = new AnimationCallback() {
						@Override
						public void cb(float interpolatedTime) {
							// Worked example at density 1: panelH is 235, listY1 is 219 and listY2
							// is 119. At t=0.5, ny is 169 and 169+100=269 exceeds 235, so the
							// panel becomes 269. At t=0 it stays at 235, so the panel never drops
							// below its closed height.
							int ny = (int)(listY2 + (listY1 - listY2) * interpolatedTime);
							int h = (ny+listH > panelH)?ny + listH:panelH;
							View panel = findViewById(R.id.panel);
							Common.setViewHeight(panel, h);
						}
					};
					animateMoveToY(detailView, -1, -2, false, listY2, listY1, 800, cb);
				}
				else {
					status.setText(getContext().getString(R.string.socket_panel_msg1));
					arrow.setImageResource(R.drawable.black_arrow_down);
					AnimationCallback cb = new AnimationCallback() {
						@Override
						public void cb(float interpolatedTime) {
							int ny = (int)(listY1 - (listY1 - listY2) * interpolatedTime);
							int h = (ny+listH > panelH)?ny + listH:panelH;
							View panel = findViewById(R.id.panel);
							Common.setViewHeight(panel, h);
							// The detail is hidden only on the last frame, so it stays visible
							// while it slides up.
							if (interpolatedTime == 1) {
								detailView.setVisibility(View.INVISIBLE);
							}
						}
					};
					animateMoveToY(detailView, -1, -2, false, listY1, listY2, 800, cb);
				}
			}
		});
	}
	
	/**
	 * Builds a separate GardenPanelDetail, measures it with unspecified specs and passes the
	 * measured height through dpToPixel.
	 */
	private int calculateDetailViewHeight() {
		GardenPanelDetail v = new GardenPanelDetail(getContext());
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int h = v.getMeasuredHeight();
		return Common.dpToPixel(getContext(), h);
	}
	
	/**
	 * Replaces the layout params entirely, so any other margin or rule on the view is dropped. y
	 * becomes the top margin.
	 */
	private void setViewY(View v, int w, int h, int y, boolean parentIsLinearLayout) {
	    if (parentIsLinearLayout) {
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
    	    lp.topMargin = y;
    	    v.setLayoutParams(lp);
	    }
		else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
    	    lp.topMargin = y;
    	    v.setLayoutParams(lp);
		}
	}
	
	/**
	 * h is in pixels, and a height of 0 also hides the detail.
	 */
	private void setDetailHeight(int h) {
		Common.setViewHeight(detailView, h);
		detailView.setVisibility(h==0?View.INVISIBLE:View.VISIBLE);
	}
	
	private void setViewHeight(View view, int height_dp) {
		//convert dp to pixel
		int height = Common.dpToPixel(getContext(), height_dp);
		
		//set view height
		Common.setViewHeight(view, height);
		
		//hide the view when it has no height
		view.setVisibility(height_dp==0?View.INVISIBLE:View.VISIBLE);
	}
	
	/**
	 * Adds getTop up the parent chain until the parent is the root view, giving the view's top
	 * relative to the root.
	 */
	private int getRelativeTop(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}//getRelativeTop()
	
	/**
	 * Example at density 2 without warning: panelH is 470, listY1 is 470-32=438 and listY2 is
	 * 438-200=238. The open detail starts 16 dp above the panel's bottom edge.
	 */
	private void setViewsHeight() {
		//calculate the panel height
		panelH = Common.dpToPixel(getContext(), showWarning?(warning_h+panel_h):panel_h);
	    //positions of the detail panel in the expanded and closed states
	    listY1 = panelH - Common.dpToPixel(getContext(), 16);
	    listY2 = listY1 - listH;
	}
	
	/**
	 * Called on every animation frame with the interpolated time, from 0 to 1.
	 */
	private interface AnimationCallback {
		void cb(float interpolatedTime);
	}
	
	private void animateMoveToY(final View v, final int width, final int height, final boolean parentIsLinearLayout, final int fromY, final int toY, int duration_in_ms, final AnimationCallback callback) {
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				int y;
				// The last frame snaps to toY exactly, so integer truncation cannot leave the view
				// short of its target.
				if (interpolatedTime == 1)
					y = toY;
				else
					y = (int)(fromY + (toY - fromY) * interpolatedTime);
				// The position is applied before the callback, so the callback can size the outer
				// panel in the same frame.
				setViewY(v, width, height, y, parentIsLinearLayout);
				v.requestLayout();
				if (callback != null)
					callback.cb(interpolatedTime);
			}

			@Override
			public boolean willChangeBounds() {
				// Returning true tells the animation framework that this animation changes the
				// view's bounds.
				return true;
			}
		};
		a.setDuration(duration_in_ms);
		v.startAnimation(a);
	}
}
