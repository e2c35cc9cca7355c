package hk.com.melvavex.lib.iconnectpro;

/**
 * Hands the group list screen's results back to the settings screen that opened it
 * (through App.groupCallback). The index given to notifyChanged is the group's raw
 * index in the type's GroupList.
 */
public class GroupListCallback
{
	public interface OnChangedListener {
		void onChanged(GroupListCallback caller, int index);
	}

	public interface OnDeletedListener {
		void onDeleted(GroupListCallback caller);
	}

	/**
	 * One listener of each kind; setting one replaces the previous.
	 */
	private OnChangedListener changedListener = null;
	private OnDeletedListener deletedListener = null;

	public GroupListCallback() {
	}

	public void setOnChangedListener(OnChangedListener l) {
		changedListener = l;
	}

	public void setOnDeletedListener(OnDeletedListener l) {
		deletedListener = l;
	}

	/**
	 * With no listener set, the notification is dropped.
	 */
	public void notifyChanged(int index) {
		if (changedListener != null) {
			changedListener.onChanged(this, index);
		}
	}

	public void notifyDeleted() {
		if (deletedListener != null) {
			deletedListener.onDeleted(this);
		}
	}
}
