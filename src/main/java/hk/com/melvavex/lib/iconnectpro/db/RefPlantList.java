/*
 * Holds one shared, eagerly built list of reference plants, each a RefPlant made from a small
 * number and a display name. The class creates its only instance when it loads, and the private
 * constructor fills the list in a fixed order. Callers get that instance through getInstance and
 * read the public list directly.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import java.util.ArrayList;

public class RefPlantList {
	/**
	 * Built when the class is first loaded, so getInstance never returns null and the constructor
	 * runs exactly once.
	 */
	private static RefPlantList	_instance	= new RefPlantList();
	/**
	 * Public and not final, so any change a caller makes to this list, or a replacement list, is
	 * seen by every other caller of getInstance.
	 */
	public ArrayList<RefPlant>	list;
	
	/**
	 * Private so no other instance can be made. Entries keep this insertion order, which callers
	 * see as list index order. In the shown entries the first argument is always 1, 2 or 3, and
	 * what it means is decided by RefPlant.
	 */
	private RefPlantList() {
		list = new ArrayList<RefPlant>();
		list.add(new RefPlant(2, "African Violet"));
		list.add(new RefPlant(2, "Aglaonema"));
		list.add(new RefPlant(3, "Aphelandra"));
		list.add(new RefPlant(2, "Aralia"));
		list.add(new RefPlant(2, "Ardisia"));
		list.add(new RefPlant(2, "Azalea"));
		list.add(new RefPlant(3, "Baby's Tears"));
		list.add(new RefPlant(2, "Begonia"));
		list.add(new RefPlant(1, "Bromeliad"));
		list.add(new RefPlant(1, "Cactus"));
		list.add(new RefPlant(3, "Caladium"));
		list.add(new RefPlant(2, "Chinese Evergreen"));
		list.add(new RefPlant(1, "Christmas Cactus"));
		list.add(new RefPlant(2, "Coffee"));
		list.add(new RefPlant(2, "Coleus"));
		list.add(new RefPlant(1, "Crassula"));
		list.add(new RefPlant(2, "Croton"));
		list.add(new RefPlant(1, "Cryptanthus"));
		list.add(new RefPlant(1, "Dieffenbachia"));
		// The next three names carry no group prefix and come directly after this entry. The ferns
		// and palms entries below follow the same pattern, so reordering lines would separate such
		// names from the entry they follow.
		list.add(new RefPlant(3, "Dracaena - Janet Craig"));
		list.add(new RefPlant(3, "Lance"));
		list.add(new RefPlant(3, "Marginate"));
		list.add(new RefPlant(3, "Warneckei"));
		list.add(new RefPlant(2, "Euonymus"));
		list.add(new RefPlant(2, "False Aralia"));
		list.add(new RefPlant(1, "Ferns - Bird Nest"));
		list.add(new RefPlant(1, "Boston"));
		list.add(new RefPlant(1, "Bear's Paw"));
		list.add(new RefPlant(1, "Cycus"));
		list.add(new RefPlant(1, "Holly"));
		list.add(new RefPlant(1, "Maidenhiar"));
		list.add(new RefPlant(1, "Mini Rabbit's Foot"));
		list.add(new RefPlant(1, "Pteris"));
		list.add(new RefPlant(1, "Staghorn"));
		list.add(new RefPlant(1, "Ficus"));
		list.add(new RefPlant(1, "Fiddleleaf Fig"));
		list.add(new RefPlant(2, "Fittonia"));
		list.add(new RefPlant(2, "Flame Violet"));
		list.add(new RefPlant(2, "Gynura"));
		list.add(new RefPlant(2, "Hawaiian Ti"));
		list.add(new RefPlant(1, "Hoya"));
		list.add(new RefPlant(2, "Ivy, English"));
		list.add(new RefPlant(2, "Ivy, Grape"));
		list.add(new RefPlant(2, "Ivy, Swedish"));
		list.add(new RefPlant(1, "Jade Plant"));
		list.add(new RefPlant(1, "Kalancho"));
		list.add(new RefPlant(1, "Landscape Plants"));
		list.add(new RefPlant(1, "Lawns"));
		list.add(new RefPlant(3, "Maranta"));
		list.add(new RefPlant(2, "Ming Aralia"));
		list.add(new RefPlant(2, "Nepthytis"));
		list.add(new RefPlant(1, "Norfolk Island Pine"));
		list.add(new RefPlant(3, "Palms - Areca"));
		list.add(new RefPlant(3, "Bamboo"));
		list.add(new RefPlant(3, "Fishtail"));
		list.add(new RefPlant(3, "Kentia"));
		list.add(new RefPlant(3, "Lady"));
		list.add(new RefPlant(3, "Ponytail Pador"));
		list.add(new RefPlant(1, "Peperomia"));
		list.add(new RefPlant(2, "Philodendron"));
		list.add(new RefPlant(2, "Pilea"));
		list.add(new RefPlant(3, "Podocarpus"));
		list.add(new RefPlant(2, "Pothos"));
		list.add(new RefPlant(2, "Prayer Plant"));
		list.add(new RefPlant(1, "Rubber Plant"));
		list.add(new RefPlant(1, "Sansevieria"));
		list.add(new RefPlant(2, "Schefflera"));
		list.add(new RefPlant(2, "Schindapsus"));
		list.add(new RefPlant(2, "Spathiphyllum"));
		list.add(new RefPlant(1, "Spider Plant"));
		list.add(new RefPlant(1, "Spineless Yucca"));
		list.add(new RefPlant(1, "Succulents & Cactus"));
		list.add(new RefPlant(1, "Tiger Jaws"));
		list.add(new RefPlant(1, "Wandering Jew"));
		list.add(new RefPlant(2, "Zebra Plant"));
	}
	
	/**
	 * Always returns the same object that was built at class load, so the lock guards no lazy
	 * creation.
	 */
	public static synchronized RefPlantList getInstance() {
		return _instance;
	}
	
}
