package hk.com.melvavex.lib.iconnectpro.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;

/**
 * Two-state switch that turns a socket, or a group of sockets, on or off. A user's tap or slide
 * toggles it and calls the listener; setChecked from code only changes what it shows. A disabled
 * switch ignores touches and is drawn faded. It shows switch_button_a when checked (on) and
 * switch_button_b when not.
 */
public class SlideSwitch1 extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SlideSwitch1 view, boolean checked);
	}

	private boolean checked = false;
	private OnCheckedChangeListener listener = null;

	public SlideSwitch1(Context context) {
		this(context, null);
	}

	public SlideSwitch1(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// Sets the off picture at once. onMeasure sizes the view from its background, so without
		// one a wrap_content switch could measure zero.
		setChecked(false);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		listener = l;
	}

	public void setChecked(boolean on) {
		checked = on;
		setBackgroundResource(on ? R.drawable.switch_button_a : R.drawable.switch_button_b);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The fade follows the enabled state, and performClick refuses while disabled, so a faded
		// switch never toggles or calls the listener.
		setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public boolean performClick() {
		if (!isEnabled()) {
			return false;
		}
		// The state flips before super.performClick, so a plain OnClickListener already reads the
		// new value from isChecked.
		setChecked(!checked);
		super.performClick();
		if (listener != null) {
			listener.onCheckedChanged(this, checked);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content takes the size of the picture
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
