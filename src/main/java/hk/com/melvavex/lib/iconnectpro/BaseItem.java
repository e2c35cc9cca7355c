/*
 * Immutable row model for settings lists: a title, a subtitle and a type code that BaseItemAdapter
 * uses to pick the row background and to decide whether the row can be tapped.
 */
package hk.com.melvavex.lib.iconnectpro;

/**
 * define item types
 */
public class BaseItem 
{
	/**
	 * Each code combines a position in a group (top, middle, bottom or a lone item) with plain,
	 * arrow or select styling.
	 */
	public static final int ITEM_TYPE_SPACE				=  1;
	public static final int	ITEM_TYPE_TOP				=  2;
	public static final int	ITEM_TYPE_MIDDLE			=  3;	
	public static final int	ITEM_TYPE_BOTTOM			=  4;
	public static final int	ITEM_TYPE_TOP_ARROW			=  5;
	public static final int	ITEM_TYPE_MIDDLE_ARROW		=  6;	
	public static final int	ITEM_TYPE_BOTTOM_ARROW		=  7;
	public static final int	ITEM_TYPE_TOP_SELECT		=  8;
	public static final int	ITEM_TYPE_MIDDLE_SELECT		=  9;	
	public static final int	ITEM_TYPE_BOTTOM_SELECT		= 10;
	public static final int	ITEM_TYPE_ONE				= 11;
	public static final int	ITEM_TYPE_ONE_ARROW			= 12;
	public static final int	ITEM_TYPE_ONE_SELECT		= 13;	
	
	private String _title;
	private String _subtitle;
	private int _type;

	public BaseItem(String title, String subtitle, int type) 
	{
		_title = title;
		_subtitle = subtitle;
		_type = type;
	}
	
	/**
	 * Missing strings default to empty rather than null, so the adapter can set them directly.
	 */
	public BaseItem(String title, int type) {
		_title = title;
		_subtitle = "";
		_type = type;
	}
	
	public BaseItem(int type) {
		_title = "";
		_subtitle = "";
		_type = type;
	}

	public String getTitle() {
		return _title;
	}

	public String getSubtitle() {
		return _subtitle;
	}
	
	public int getType() 
	{
		return _type; 
	}
}
