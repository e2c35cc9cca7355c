package hk.com.melvavex.lib.iconnectpro;

/**
 * A condition that callers poll.
 */
public interface CheckCommand
{
	/**
	 * evaluates to true on specific condition
	 * @return true on true, false otherwise
	 */
	public boolean check();
}
