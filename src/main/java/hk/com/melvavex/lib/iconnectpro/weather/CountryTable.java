/*
 * Holds a fixed table of countries for the weather screens and answers lookups by a continent
 * selector and a position within it. The constructor fills one list with every country and three
 * lists with subsets. Each query method takes the same pair: the continent picks the list (0 all,
 * 1 the first subset, 2 the second, 3 the third), and the index is a position inside that list.
 * Each country gives a name plus a start and a length for its regions and for its cities, which
 * index into a shared numbering. Bad selectors or indices get a neutral answer, never an
 * exception.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import java.util.ArrayList;

public class CountryTable {
    /**
     * Every country in alphabetical order by name; this is the list used when the continent
     * selector is 0.
     */
    private ArrayList<Country> items;
    /**
     * Subset used for selector 1; its entries are separate Country objects repeating the values in
     * items, so a change to one entry must be made in both lists.
     */
    private ArrayList<Country> oceania;
    /**
     * Subset used for selector 2; same duplication rule as the other subsets.
     */
    private ArrayList<Country> europe;
    /**
     * Subset used for selector 3; same duplication rule as the other subsets.
     */
    private ArrayList<Country> america;

    /**
     * Built eagerly when the class loads, so the table is complete before any caller can reach it.
     */
    private static CountryTable _instance = new CountryTable();

    /**
     * The lock only guards returning the already-built instance; nothing here changes the lists
     * after construction.
     */
    public static synchronized CountryTable getInstance() {
        return _instance;
    }

    /**
     * Arguments are cid, code, name, regionStart, regionLen, cityStart, cityLen. Before the shift
     * in Country, the ranges are laid end to end in subset order. Cities run Australia 0 + 239 =
     * 239 (Japan's start), Japan 239 + 142 = 381 (Albania's start), and on to United Kingdom 14263
     * + 796 = 15059 (Canada's start). Regions chain the same way: Australia 0 + 8 = 8 (France),
     * France 8 + 22 = 30 (Germany), up to Canada 336 + 13 = 349 (USA). A new or resized entry must
     * keep this chain unbroken.
     */
    private CountryTable() {
        items = new ArrayList<>();
        items.add(new Country(1, "al", "Albania", -1, 0, 381, 63));
        items.add(new Country(1, "ad", "Andorra", -1, 0, 444, 7));
        // Australia's region start of 0 is stored as 1, so a start of 0 is never returned for a
        // real country.
        items.add(new Country(0, "au", "Australia", 0, 8, 0, 239));
        items.add(new Country(1, "at", "Austria", -1, 0, 451, 194));
        items.add(new Country(1, "by", "Belarus", -1, 0, 645, 66));
        items.add(new Country(1, "be", "Belgium", -1, 0, 711, 315));
        items.add(new Country(1, "ba", "Bosnia and Herzegovina", -1, 0, 1026, 94));
        items.add(new Country(1, "bg", "Bulgaria", -1, 0, 1120, 209));
        items.add(new Country(2, "ca", "Canada", 336, 13, 15059, 1672));
        items.add(new Country(1, "hr", "Croatia", -1, 0, 1329, 191));
        items.add(new Country(1, "cy", "Cyprus", -1, 0, 1520, 76));
        items.add(new Country(1, "cz", "Czech Republic", -1, 0, 1596, 281));
        items.add(new Country(1, "dk", "Denmark", -1, 0, 1877, 233));
        items.add(new Country(1, "ee", "Estonia", -1, 0, 2110, 106));
        items.add(new Country(1, "fi", "Finland", -1, 0, 2216, 177));
        items.add(new Country(1, "fr", "France", 8, 22, 2393, 568));
        items.add(new Country(1, "de", "Germany", 30, 16, 2961, 5992));
        items.add(new Country(1, "gi", "Gibraltar", -1, 0, 8953, 1));
        items.add(new Country(1, "gr", "Greece", -1, 0, 8954, 309));
        items.add(new Country(1, "hu", "Hungary", -1, 0, 9263, 286));
        items.add(new Country(1, "is", "Iceland", -1, 0, 9549, 59));
        items.add(new Country(1, "ie", "Ireland", -1, 0, 9608, 162));
        items.add(new Country(1, "it", "Italy", 46, 20, 9770, 584));
        items.add(new Country(0, "jp", "Japan", -1, 0, 239, 142));
        items.add(new Country(1, "lv", "Latvia", -1, 0, 10354, 85));
        items.add(new Country(1, "li", "Liechtenstein", -1, 0, 10439, 13));
        items.add(new Country(1, "lt", "Lithuania", -1, 0, 10452, 65));
        items.add(new Country(1, "lu", "Luxembourg", -1, 0, 10517, 67));
        items.add(new Country(1, "mk", "Macedonia", -1, 0, 10584, 131));
        items.add(new Country(1, "mt", "Malta", -1, 0, 10715, 47));
        items.add(new Country(1, "md", "Moldova", -1, 0, 10762, 55));
        items.add(new Country(1, "mc", "Monaco", -1, 0, 10817, 4));
        items.add(new Country(1, "me", "Montenegro", -1, 0, 10821, 23));
        items.add(new Country(1, "nl", "Netherlands", -1, 0, 10844, 281));
        items.add(new Country(1, "no", "Norway", -1, 0, 11125, 203));
        items.add(new Country(1, "pl", "Poland", -1, 0, 11328, 419));
        items.add(new Country(1, "pt", "Portugal", -1, 0, 11747, 297));
        items.add(new Country(1, "ro", "Romania", -1, 0, 12044, 219));
        items.add(new Country(1, "ru", "Russia", 66, 58, 12263, 652));
        items.add(new Country(1, "sm", "San Marino", -1, 0, 12915, 4));
        items.add(new Country(1, "rs", "Serbia", -1, 0, 12919, 60));
        items.add(new Country(1, "sk", "Slovakia", -1, 0, 12979, 86));
        items.add(new Country(1, "si", "Slovenia", -1, 0, 13065, 60));
        items.add(new Country(1, "es", "Spain", 124, 18, 13125, 471));
        items.add(new Country(1, "se", "Sweden", -1, 0, 13596, 107));
        items.add(new Country(1, "ch", "Switzerland", -1, 0, 13703, 208));
        items.add(new Country(1, "ua", "Ukraine", -1, 0, 13911, 352));
        items.add(new Country(1, "gb", "United Kingdom", 142, 194, 14263, 796));
        items.add(new Country(2, "us", "USA", 349, 51, 16731, 9175));

        // Order in each subset fixes the indices callers pass, so inserting an entry shifts every
        // later index in that subset.
        oceania = new ArrayList<>();
        oceania.add(new Country(0, "au", "Australia", 0, 8, 0, 239));
        oceania.add(new Country(0, "jp", "Japan", -1, 0, 239, 142));

        europe = new ArrayList<>();
        europe.add(new Country(1, "al", "Albania", -1, 0, 381, 63));
        europe.add(new Country(1, "ad", "Andorra", -1, 0, 444, 7));
        europe.add(new Country(1, "at", "Austria", -1, 0, 451, 194));
        europe.add(new Country(1, "by", "Belarus", -1, 0, 645, 66));
        europe.add(new Country(1, "be", "Belgium", -1, 0, 711, 315));
        europe.add(new Country(1, "ba", "Bosnia and Herzegovina", -1, 0, 1026, 94));
        europe.add(new Country(1, "bg", "Bulgaria", -1, 0, 1120, 209));
        europe.add(new Country(1, "hr", "Croatia", -1, 0, 1329, 191));
        europe.add(new Country(1, "cy", "Cyprus", -1, 0, 1520, 76));
        europe.add(new Country(1, "cz", "Czech Republic", -1, 0, 1596, 281));
        europe.add(new Country(1, "dk", "Denmark", -1, 0, 1877, 233));
        europe.add(new Country(1, "ee", "Estonia", -1, 0, 2110, 106));
        europe.add(new Country(1, "fi", "Finland", -1, 0, 2216, 177));
        europe.add(new Country(1, "fr", "France", 8, 22, 2393, 568));
        europe.add(new Country(1, "de", "Germany", 30, 16, 2961, 5992));
        europe.add(new Country(1, "gi", "Gibraltar", -1, 0, 8953, 1));
        europe.add(new Country(1, "gr", "Greece", -1, 0, 8954, 309));
        europe.add(new Country(1, "hu", "Hungary", -1, 0, 9263, 286));
        europe.add(new Country(1, "is", "Iceland", -1, 0, 9549, 59));
        europe.add(new Country(1, "ie", "Ireland", -1, 0, 9608, 162));
        europe.add(new Country(1, "it", "Italy", 46, 20, 9770, 584));
        europe.add(new Country(1, "lv", "Latvia", -1, 0, 10354, 85));
        europe.add(new Country(1, "li", "Liechtenstein", -1, 0, 10439, 13));
        europe.add(new Country(1, "lt", "Lithuania", -1, 0, 10452, 65));
        europe.add(new Country(1, "lu", "Luxembourg", -1, 0, 10517, 67));
        europe.add(new Country(1, "mk", "Macedonia", -1, 0, 10584, 131));
        europe.add(new Country(1, "mt", "Malta", -1, 0, 10715, 47));
        europe.add(new Country(1, "md", "Moldova", -1, 0, 10762, 55));
        europe.add(new Country(1, "mc", "Monaco", -1, 0, 10817, 4));
        europe.add(new Country(1, "me", "Montenegro", -1, 0, 10821, 23));
        europe.add(new Country(1, "nl", "Netherlands", -1, 0, 10844, 281));
        europe.add(new Country(1, "no", "Norway", -1, 0, 11125, 203));
        europe.add(new Country(1, "pl", "Poland", -1, 0, 11328, 419));
        europe.add(new Country(1, "pt", "Portugal", -1, 0, 11747, 297));
        europe.add(new Country(1, "ro", "Romania", -1, 0, 12044, 219));
        europe.add(new Country(1, "ru", "Russia", 66, 58, 12263, 652));
        europe.add(new Country(1, "sm", "San Marino", -1, 0, 12915, 4));
        europe.add(new Country(1, "rs", "Serbia", -1, 0, 12919, 60));
        europe.add(new Country(1, "sk", "Slovakia", -1, 0, 12979, 86));
        europe.add(new Country(1, "si", "Slovenia", -1, 0, 13065, 60));
        europe.add(new Country(1, "es", "Spain", 124, 18, 13125, 471));
        europe.add(new Country(1, "se", "Sweden", -1, 0, 13596, 107));
        europe.add(new Country(1, "ch", "Switzerland", -1, 0, 13703, 208));
        europe.add(new Country(1, "ua", "Ukraine", -1, 0, 13911, 352));
        europe.add(new Country(1, "gb", "United Kingdom", 142, 194, 14263, 796));

        america = new ArrayList<>();
        america.add(new Country(2, "ca", "Canada", 336, 13, 15059, 1672));
        america.add(new Country(2, "us", "USA", 349, 51, 16731, 9175));
    }

    /**
     * Selector 0 counts all countries (49 here), and 1, 2 and 3 count the subsets (2, 45 and 2).
     * Any other selector falls through the switch and returns 0.
     */
    public int getSize(int continent) {
        int size = 0;
        switch (continent) {
            case 0:
                size = items.size();
                break;
            case 1:
                size = oceania.size();
                break;
            case 2:
                size = europe.size();
                break;
            case 3:
                size = america.size();
                break;
        }
        return size;
    }

    /**
     * The same idx names different countries per selector: idx 0 gives Albania for 0, Australia
     * for 1, Albania for 2 and Canada for 3. An unknown selector or an out-of-range idx returns an
     * empty string, not null.
     */
    public String getCountryName(int idx, int continent) {
        String r = "";
        switch (continent) {
            case 0:
                if (idx >= 0 && idx < items.size()) {
                    r = items.get(idx).name;
                }
                break;
            case 1:
                if (idx >= 0 && idx < oceania.size()) {
                    r = oceania.get(idx).name;
                }
                break;
            case 2:
                if (idx >= 0 && idx < europe.size()) {
                    r = europe.get(idx).name;
                }
                break;
            case 3:
                if (idx >= 0 && idx < america.size()) {
                    r = america.get(idx).name;
                }
                break;
        }
        return r;
    }

    /**
     * Returns the stored, already shifted start. For example, Germany is idx 14 under selector 2
     * and gives 30 + 1 = 31. The result -1 covers both a country without regions and an unknown
     * selector or idx, so callers cannot tell those cases apart.
     */
    public int regionStartIndex(int idx, int continent) {
        int r = -1;
        switch (continent) {
            case 0:
                if (idx >= 0 && idx < items.size()) {
                    r = items.get(idx).regionStart;
                }
                break;
            case 1:
                if (idx >= 0 && idx < oceania.size()) {
                    r = oceania.get(idx).regionStart;
                }
                break;
            case 2:
                if (idx >= 0 && idx < europe.size()) {
                    r = europe.get(idx).regionStart;
                }
                break;
            case 3:
                if (idx >= 0 && idx < america.size()) {
                    r = america.get(idx).regionStart;
                }
                break;
        }
        return r;
    }

    /**
     * Returns 0 for countries without regions and for bad arguments, so a loop from
     * regionStartIndex over this count runs zero times in either case. Germany gives 16.
     */
    public int regionCount(int idx, int continent) {
        int r = 0;
        switch (continent) {
            case 0:
                if (idx >= 0 && idx < items.size()) {
                    r = items.get(idx).regionLen;
                }
                break;
            case 1:
                if (idx >= 0 && idx < oceania.size()) {
                    r = oceania.get(idx).regionLen;
                }
                break;
            case 2:
                if (idx >= 0 && idx < europe.size()) {
                    r = europe.get(idx).regionLen;
                }
                break;
            case 3:
                if (idx >= 0 && idx < america.size()) {
                    r = america.get(idx).regionLen;
                }
                break;
        }
        return r;
    }

    /**
     * Every real country has a shifted start of at least 1, so -1 here can only mean a bad
     * selector or idx. For example, USA is idx 1 under selector 3 and gives 16731 + 1 = 16732.
     */
    public int cityStartIndex(int idx, int continent) {
        int r = -1;
        switch (continent) {
            case 0:
                if (idx >= 0 && idx < items.size()) {
                    r = items.get(idx).cityStart;
                }
                break;
            case 1:
                if (idx >= 0 && idx < oceania.size()) {
                    r = oceania.get(idx).cityStart;
                }
                break;
            case 2:
                if (idx >= 0 && idx < europe.size()) {
                    r = europe.get(idx).cityStart;
                }
                break;
            case 3:
                if (idx >= 0 && idx < america.size()) {
                    r = america.get(idx).cityStart;
                }
                break;
        }
        return r;
    }

    /**
     * Counts are unshifted. The last range ends at 16731 + 9175 = 25906 before the shift, and bad
     * arguments return 0.
     */
    public int cityCount(int idx, int continent) {
        int r = 0;
        switch (continent) {
            case 0:
                if (idx >= 0 && idx < items.size()) {
                    r = items.get(idx).cityLen;
                }
                break;
            case 1:
                if (idx >= 0 && idx < oceania.size()) {
                    r = oceania.get(idx).cityLen;
                }
                break;
            case 2:
                if (idx >= 0 && idx < europe.size()) {
                    r = europe.get(idx).cityLen;
                }
                break;
            case 3:
                if (idx >= 0 && idx < america.size()) {
                    r = america.get(idx).cityLen;
                }
                break;
        }
        return r;
    }

    /**
     * One table row. cid is 0, 1 or 2 for the first, second or third subset, which is the lookup
     * selector minus one.
     */
    private class Country {
        public int cid;
        public String id;
        public String name;
        public int regionStart;
        public int regionLen;
        public int cityStart;
        public int cityLen;

        public Country(int cid, String id, String name, int regionStart, int regionLen, int cityStart, int cityLen) {
            this.cid = cid;
            this.id = id;
            this.name = name;
            // Start indices are stored shifted by one; a region start of -1 means the country has no regions
            this.regionStart = (regionStart == -1 ? regionStart : regionStart + 1);
            this.regionLen = regionLen;
            // Unlike regionStart, the city start is shifted without exception, since every row has
            // a city range. For example, Gibraltar's 8953 becomes 8954.
            this.cityStart = cityStart + 1;
            this.cityLen = cityLen;
        }
    }
}
