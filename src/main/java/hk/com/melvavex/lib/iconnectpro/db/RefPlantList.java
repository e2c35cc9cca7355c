package hk.com.melvavex.lib.iconnectpro.db;

import java.util.ArrayList;

/**
 * Process-wide table of reference plants, built once when the class loads and reached through
 * getInstance(); the constructor is private so no second copy exists.
 */
public class RefPlantList {
	private static RefPlantList	_instance	= new RefPlantList();
	/**
	 * The list is public and mutable, so any caller that adds, removes or reorders entries changes
	 * it for every other caller; positions are only stable while nobody does.
	 */
	public ArrayList<RefPlant>	list;
	
	/**
	 * Entries are added in a fixed order and that order is the list order callers see, so an index
	 * taken from this list refers to the entry at that position; inserting in the middle shifts
	 * every later index.
	 */
	private RefPlantList() {
		list = new ArrayList<RefPlant>();
		{
			// The first constructor argument is a small integer group; every entry here uses 1, 2
			// or 3, and a new entry should stay in that range unless consumers of RefPlant accept
			// other values.
			RefPlant p = new RefPlant(2, "African Violet");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Aglaonema");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Aphelandra");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Aralia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Ardisia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Azalea");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Baby's Tears");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Begonia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Bromeliad");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Cactus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Caladium");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Chinese Evergreen");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Christmas Cactus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Coffee");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Coleus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Crassula");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Croton");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Cryptanthus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Dieffenbachia");
			list.add(p);
		}
		{
			// The entries that follow this one carry only a variety name, so they read as members
			// of the group named here; keep such runs together when reordering.
			RefPlant p = new RefPlant(3, "Dracaena - Janet Craig");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Lance");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Marginate");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Warneckei");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Euonymus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "False Aralia");
			list.add(p);
		}
		{
			// The entries up to "Staghorn" are varieties listed under this one, relying on
			// position rather than on a field.
			RefPlant p = new RefPlant(1, "Ferns - Bird Nest");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Boston");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Bear's Paw");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Cycus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Holly");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Maidenhiar");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Mini Rabbit's Foot");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Pteris");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Staghorn");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Ficus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Fiddleleaf Fig");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Fittonia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Flame Violet");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Gynura");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Hawaiian Ti");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Hoya");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Ivy, English");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Ivy, Grape");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Ivy, Swedish");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Jade Plant");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Kalancho");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Landscape Plants");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Lawns");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Maranta");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Ming Aralia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Nepthytis");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Norfolk Island Pine");
			list.add(p);
		}
		{
			// The entries up to "Ponytail Pador" follow this one the same way.
			RefPlant p = new RefPlant(3, "Palms - Areca");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Bamboo");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Fishtail");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Kentia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Lady");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Ponytail Pador");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Peperomia");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Philodendron");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Pilea");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(3, "Podocarpus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Pothos");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Prayer Plant");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Rubber Plant");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Sansevieria");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Schefflera");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Schindapsus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Spathiphyllum");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Spider Plant");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Spineless Yucca");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Succulents & Cactus");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Tiger Jaws");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(1, "Wandering Jew");
			list.add(p);
		}
		{
			RefPlant p = new RefPlant(2, "Zebra Plant");
			list.add(p);
		}
	}
	
	/**
	 * The instance is created eagerly in the static initializer, so the lock here guards nothing
	 * beyond the field read and is never null by the time this returns.
	 */
	public static synchronized RefPlantList getInstance() {
		return _instance;
	}
	
}
