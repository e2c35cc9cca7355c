/*
 * Draws a row of page-indicator dots inside a ViewGroup, one ImageView per page, where the dot for
 * page i has view id i + 100 so later calls can find it with findViewById. setup builds the row,
 * onChanged moves the white highlight from one page to another, and changeNo grows or shrinks the
 * row and resets the highlight to the first page. Each method returns the page index that is now
 * highlighted, which callers can pass back later as old_pos.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

public class DotsViewHelper {
	public static int	onChanged(int old_pos, int new_pos, ViewGroup vg) {
		ImageView img;
  		// An old_pos of -1 means no dot is highlighted yet, so only the new dot is painted.
  		if (old_pos != -1) {
  			img = (ImageView)vg.findViewById(old_pos+100);
  			img.setImageResource(R.drawable.page_dot_black);
  		}
  		img = (ImageView)vg.findViewById(new_pos+100);
 		img.setImageResource(R.drawable.page_dot_white);
 		return  new_pos; 
	}
	
	public static int	setup(int no, ViewGroup vg, Context context) {
		ImageView img;
		// Ids start at 100, so three dots get ids 100, 101 and 102; no should be at least 1
		// because dot 100 is highlighted after the loop.
		for(int i = 0; i < no; ++i) {
			img = new ImageView(context);
			img.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			img.setImageResource(R.drawable.page_dot_black);
			img.setId(i+100);
			vg.addView(img);
		}
		img = (ImageView)vg.findViewById(100);
  		img.setImageResource(R.drawable.page_dot_white);
  		return 0;
	}
	
	public interface DotsViewCallback {
		public void cb();
	}
	
	public static int	changeNo(int from_no, int to_no, ViewGroup vg, Context context, 
								 DotsViewCallback cb) {
		ImageView img;
		int i, diff, start;
		if ((diff = to_no - from_no) > 0) {
			// insert
			start = from_no;
			for(i = 0; i < diff; ++i) {
				img = new ImageView(context);
				img.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				img.setImageResource(R.drawable.page_dot_black);
				img.setId(start+100+i);
				vg.addView(img);
			}
			// The callback runs only after dots were added, not after a removal.
			if (cb != null)
				cb.cb();
		}
		else {
			// remove 
			start = to_no;
			// Removal deletes the trailing dots: going from 5 to 2 gives diff -3 and start 2, so
			// ids 102, 103 and 104 are removed.
			for(i = 0; i < -diff; ++i) {
				img = (ImageView)vg.findViewById(start+100+i);
				vg.removeView(img);
			}
		}

		vg.refreshDrawableState();
		// Every remaining dot is repainted black and dot 0 white, so the highlight returns to the
		// first page; -1 is returned when no dots remain.
		if (to_no > 0) {
			for(i = 0; i < to_no; ++i) {
				img = (ImageView)vg.findViewById(i+100);
  				img.setImageResource(R.drawable.page_dot_black);
			}
			img = (ImageView)vg.findViewById(100);
  			img.setImageResource(R.drawable.page_dot_white);
  			return  0;
		}
		
		return -1;
	}

}
