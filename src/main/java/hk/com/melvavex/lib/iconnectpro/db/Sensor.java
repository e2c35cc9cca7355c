/*
 * Keeps the state of one sensor channel: its type, name, status and display image, plus when its
 * info and data were last refreshed. updateData and updateInfoTime stamp those times, and
 * getTimeToUpdateData uses the data time to say how long until the next refresh is due. The image
 * setters load an 80 dp bitmap, either from a resource id or from a URI, and cache it for
 * getImage.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Time;

import hk.com.melvavex.lib.iconnectpro.Common;

import java.io.Serializable;

public class Sensor implements Serializable {
	/**
	 * Thirty seconds between data refreshes.
	 */
	public static final long	UPDATE_PERIOD_IN_MILLIS	= 30000;
	
	public static int			STATUS_CONNECTED		= 0;
	public static int			STATUS_LOW_BATTERY		= 1;
	public static int			STATUS_LOST_LINK		= 2;
	
	private int					image_resource;
	private String				image_path;
	private Bitmap				image_bitmap;
	
	public Time					infoUpdateTime;
	public Time					dataUpdateTime;
	
	public int					channel_no;
	public int					type;
	public String				name;
	public int					default_img_id;
	public int					status_mask;
	
	public Sensor(int ch_no, int ty) {
		type = ty;
		channel_no = ch_no;
		// A new sensor starts as having lost its link.
		status_mask = STATUS_LOST_LINK;
		
		// default_img_id has not been assigned yet at this point, so image_resource starts as 0.
		image_resource = default_img_id;
		image_path = null;
		image_bitmap = null;
		
		infoUpdateTime = new Time();
		dataUpdateTime = new Time();
	}
	
	/**
	 * Returns the milliseconds left until 30 s have passed since the last data update. For
	 * example, 12000 ms elapsed gives 18000, and 45000 ms gives 0. If the clock moved backwards,
	 * intv is negative and the result is over 30000.
	 */
	public long getTimeToUpdateData() {
		long intv;
		Time currentTime;
		
		currentTime = new Time();
		currentTime.setToNow();
		intv = currentTime.toMillis(true) - dataUpdateTime.toMillis(true);
		if (intv >= UPDATE_PERIOD_IN_MILLIS) return 0;
		
		return UPDATE_PERIOD_IN_MILLIS - intv;
	}
	
	/**
	 * This version only stamps the time and never reads the bytes.
	 */
	protected void updateData(byte[] data) {
		dataUpdateTime.setToNow();
	}
	
	protected void updateInfoTime() {
		infoUpdateTime.setToNow();
	}
	
	public void setImageResource(int resId, Context context) {
		// Clearing the path means getImagePath returns null once a resource image is chosen.
		image_path = null;
		image_resource = resId;
		int dp_size = Common.dpToPixel(context, 80);
		image_bitmap = Common.loadFitImage(context.getResources(), resId, dp_size, dp_size);
	}
	
	public void setImagePath(String path, Context context) {
		int dp_size = Common.dpToPixel(context, 80);
		
		image_path = path;
		// A null path falls back to the default image resource. A non-null path leaves
		// image_resource unchanged.
		if (image_path == null) {
			image_resource = default_img_id;
			image_bitmap = Common.loadFitImage(context.getResources(), default_img_id, dp_size, dp_size);
		} else {
			//retrieve the bitmap from the image uri
			Uri imageUri = Uri.parse(image_path);
			image_bitmap = SensorHelper.getInstance().getBitmapFromUri(imageUri, context);
		}
	}
	
	public int getImageResource() {
		return image_resource;
	}
	
	public String getImagePath() {
		return image_path;
	}
	
	public Bitmap getImage() {
		return image_bitmap;
	}
}
