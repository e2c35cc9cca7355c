/*
 * When registered as a global layout listener, sizes a ViewPager to the measured height of content
 * inside its current page. It walks from the pager's child at the current item index, to that
 * child's first child, to the first child below that. It applies the height once and ignores later
 * layout passes.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ViewPagerHelper {
    public static class ViewPagerContentWrapper implements ViewTreeObserver.OnGlobalLayoutListener {
		private ViewPager mViewPager;
		
		private boolean adjusted = false;
	
		public ViewPagerContentWrapper(ViewPager viewPager) {
			mViewPager = viewPager;
		}
	
		public void onGlobalLayout() {
	        // After a successful resize, later layout passes return at once, so the height is
	        // fixed at the first measurement.
	        if(!adjusted) {
	        	check(mViewPager.getCurrentItem());
	        }
	    }
		
		private void check(int currentScreen) {
			ViewGroup vg = (ViewGroup)mViewPager.getChildAt(currentScreen);
	    	if(vg != null) {
	    		vg = (ViewGroup)vg.getChildAt(0);
	    	}
	    	View view = null;
			if(vg != null) view = vg.getChildAt(0);
			// If any level of the path is missing, adjusted stays false and the next layout pass
			// tries again.
			if(view != null) {
		    	resize(view.getHeight());
				adjusted = true;
			}
		}
	
		private void resize(int newHeight) {
			// A new params object keeps the full width and sets the height; any other earlier
			// layout settings of the pager are not carried over.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
			mViewPager.setLayoutParams(params);
		}
	
	}

}
