package hk.com.melvavex.lib.iconnectpro.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;

/**
 * Two-state switch (the socket master panel's lock). A user's tap or slide toggles it and calls
 * the listener; setChecked from code only changes what it shows. A disabled switch ignores
 * touches. It shows switch_body_1 when checked and switch_body when not.
 */
public class SlideSwitch extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SlideSwitch view, boolean checked);
	}

	private boolean checked = false;
	private OnCheckedChangeListener listener = null;

	public SlideSwitch(Context context) {
		this(context, null);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// Sets the unchecked picture at once. onMeasure sizes the view from its background, so
		// without one a wrap_content switch could measure zero.
		setChecked(false);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		listener = l;
	}

	public void setChecked(boolean on) {
		checked = on;
		setBackgroundResource(on ? R.drawable.switch_body_1 : R.drawable.switch_body);
	}

	public boolean isChecked() {
		return checked;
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
