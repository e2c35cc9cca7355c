/*
 * Immutable pair of a plant name and its warning level.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class RefPlant
{
	public final int	warning_level;
	public final String name;

	public RefPlant(int level, String n)
	{
		warning_level = level;
		name = n;
	}
}
