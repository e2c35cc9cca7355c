/*
 * List row item that adds an optional bitmap to the title and type kept by BaseItem; every
 * constructor except the first leaves the image null.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.graphics.Bitmap;

// ======================================================================
// class definition
// ======================================================================
public class ImageItem extends BaseItem {

    // constructors -----------------------------------------------------------
    public ImageItem(final String title, final Bitmap img, final int theType)
    {
        super(title, theType);
        image = img;
    }

    public ImageItem(final String title, final int theType)
    {
        super(title, theType);
        image = null;
    }

    public ImageItem(final int theType)
    {
        super(theType);
        image = null;
    }

    // getters/setters -----------------------------------------------------
    public void setImage(Bitmap img)
    {
        // The previous bitmap is recycled before the new one is stored, so after this call it must
        // not be drawn or reused anywhere else; passing null clears the image.
        if (image != null) {
            App.getLogger().debug("[ImageItem.setImage] recycle start ...");
            image.recycle();
            App.getLogger().debug("[ImageItem.setImage] recycle end =====");
        }
        image = img;
    }

    public Bitmap getImage() {
        return image;
    }

    // private members -----------------------------------------------------
    private Bitmap image;
}
