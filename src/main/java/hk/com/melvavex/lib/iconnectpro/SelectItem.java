/*
 * Adds the selected flag that both select adapters draw as a dot.
 */
package hk.com.melvavex.lib.iconnectpro;

public class SelectItem extends BaseItem
{
	public boolean selected = false;

	public SelectItem(int type)
	{
		super(type);
	}
	
	public SelectItem(String title, int type)
	{
		super(title, type);
	}
}
