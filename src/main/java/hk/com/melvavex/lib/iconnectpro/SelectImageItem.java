/*
 * Select list item that also holds an optional bitmap, drawn by SelectImageItemAdapter.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.graphics.Bitmap;

public class SelectImageItem extends SelectItem
{
	private Bitmap image;

	public SelectImageItem(String title, Bitmap img, int type)
	{
		super(title, type);
		this.image = img;
	}
	
	public SelectImageItem(String title, int type)
	{
		super(title, type);
		this.image = null;
	}
	
	public SelectImageItem(int type)
	{
		super(type);
		this.image = null;
	}
	
	/**
	 * Recycles the bitmap it replaces, so a replaced bitmap must not be drawn again. Passing null
	 * clears the image.
	 */
	public void setImage(Bitmap img)
	{
		if (image != null)
		{
			App.getLogger().debug("[SelectImageItem.setImage] recycle start ...");
			image.recycle();
			App.getLogger().debug("[SelectImageItem.setImage] recycle end =====");
		}
		this.image = img;
	}
	
	public Bitmap getImage()
	{
		return image;
	}
}
