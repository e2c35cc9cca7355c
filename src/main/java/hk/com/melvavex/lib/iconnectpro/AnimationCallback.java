package hk.com.melvavex.lib.iconnectpro;

/**
 * Receives each frame's value during an animation.
 */
public interface AnimationCallback
{
	/**
	 * called for each animation frame
	 * @param value current numeric (int or float) value
	 * @param index instance affected by animation
	 */
	public void cb(float value, int index);
}
