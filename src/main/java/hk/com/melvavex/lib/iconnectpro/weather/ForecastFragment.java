/*
 * Base class for the forecast pager pages, holding shared view state; `getPosition` returns
 * `fragment_index`, and `refreshIfNeeded` does nothing unless a subclass overrides it.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

public class ForecastFragment extends Fragment {
	protected Location loc = null;
	protected int unit;
	protected ViewGroup root;
	protected int pos;
	protected int fragment_index = 0;
	protected boolean toShow;
	
	public int getPosition() {
		return fragment_index;
	}
	
	public void refreshIfNeeded() {
		return ;
	}
}
