package hk.com.melvavex.lib.iconnectpro;

/**
 * A row with a status icon; the adapter shows signal_ok or signal_warning for icon_status.
 */
public class IconItem extends BaseItem
{
	public static final int ICON_OK			= 0;
	public static final int ICON_WARNING	= 1;

	/**
	 * Starts as OK, so a row shows signal_ok until its status is set.
	 */
	public int icon_status = ICON_OK;

	public IconItem(String title, int type)
	{
		super(title, type);
	}
}
