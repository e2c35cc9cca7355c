/*
 * Stores the app's settings, sensors, sensor groups, saved weather locations and city and region
 * lookup rows in a local SQLite database, and loads them back into the in-memory singletons. One
 * shared DBHelper wraps a DBOpenHelper. The first open in the process checks whether a database
 * file can be opened, and if not copies a prebuilt database from the app's assets and flags it as
 * new. Every query and write goes through that helper, so open must come before any accessor, and
 * after close the helper stays unset until the next open. Public read methods turn Cursors into
 * model objects or arrays and close them. Sensor writes change the shared Sensor row and a
 * per-type detail row (SoilSensor or MeterSensor) inside one transaction.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.weather.Location;
import hk.com.melvavex.lib.iconnectpro.weather.LocationList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Single shared access point to the database; all table and column names used by the queries below
 * are declared here as constants.
 */
public class DBHelper {

  // Config table
  public static final String TBL_CFG_KEY_ID = "_id";
  /**
   * The Config table is a key/value store: each row pairs a parameter name in the key column with
   * its value, kept as text.
   */
  public static final String TBL_CFG_PARAM = "key";
  public static final String TBL_CFG_VALUE = "value";

  /**
   * Values of the Config key column. setConfigValue only updates an existing row, so each key must
   * already be present, either from the copied asset or from addConfigValue.
   */
  public static final String PARAM_DB_VERSION = "DB_VERSION";
  public static final String PARAM_CURRENT_PAGE = "CURRENT_PAGE";
  public static final String PARAM_COST_DATE = "COST_DATE";
  public static final String PARAM_TEMP_UNIT = "TEMP_UNIT";
  public static final String PARAM_SOIL_TEMP_UNIT = "SOIL_TEMP_UNIT";
  public static final String PARAM_RAINFALL_UNIT = "RAINFALL_UNIT";
  public static final String PARAM_WINDSPEED_UNIT = "WINDSPEED_UNIT";
  public static final String PARAM_CURRENCY_INDEX = "CURRENCY_INDEX";
  public static final String PARAM_RATE1 = "RATE1";
  public static final String PARAM_RATE2 = "RATE2";
  public static final String PARAM_FROM_HHMM = "FROM_HHMM";
  public static final String PARAM_TO_HHMM = "TO_HHMM";
  public static final String PARAM_GATEWAY_ID = "GATEWAY_ID";
  public static final String PARAM_PASSWORD = "PASSWORD";
  public static final String PARAM_GATEWAY_IP = "GATEWAY_IP";

  /**
   * MeterSensor has one row per meter channel. The kWh and cost columns are written as text with
   * two decimals and read back with Float.parseFloat.
   */
  public static final String TBL_METER_KEY_ID = "_id";
  public static final String TBL_METER_CHANNEL = "channel_no";
  public static final String TBL_METER_UPDATE_DATE = "update_date";
  public static final String TBL_METER_TODAY1_KWH = "today1_kwh";
  public static final String TBL_METER_TODAY2_KWH = "today2_kwh";
  public static final String TBL_METER_WEEK1_KWH = "week1_kwh";
  public static final String TBL_METER_WEEK2_KWH = "week2_kwh";
  public static final String TBL_METER_MONTH_KWH = "month_kwh";
  public static final String TBL_METER_WEEKLY_COST = "weekly_cost";
  public static final String TBL_METER_MONTHLY_COST = "monthly_cost";
  public static final String TBL_METER_COST_SINCE = "cost_since";

  /**
   * SoilSensor has one row per soil channel, holding the chosen warning level and reference plant
   * index.
   */
  public static final String TBL_SOIL_KEY_ID = "_id";
  public static final String TBL_SOIL_CHANNEL = "channel_no";
  public static final String TBL_SOIL_WARNING_LEVEL = "warning_level";
  public static final String TBL_SOIL_PLANT_INDEX = "plant_index";

  /**
   * Sensor has one row per (type, channel) pair. image holds a file path, and resource holds an
   * image resource id that loadSensors uses when the path is null or empty.
   */
  public static final String TBL_SENSOR_KEY_ID = "_id";
  public static final String TBL_SENSOR_TYPE = "type";
  public static final String TBL_SENSOR_CHANNEL = "channel_no";
  public static final String TBL_SENSOR_NAME = "name";
  public static final String TBL_SENSOR_IMAGE = "image";
  public static final String TBL_SENSOR_RES = "resource";

  /**
   * SensorGroup rows are filtered by type. channels holds a comma-separated channel list for group
   * nodes, or a single number for single-channel nodes.
   */
  public static final String TBL_GROUP_KEY_ID = "_id";
  public static final String TBL_GROUP_TYPE = "type";
  public static final String TBL_GROUP_NODE_TYPE = "node_type";
  public static final String TBL_GROUP_NAME = "name";
  public static final String TBL_GROUP_IMAGE = "image";
  public static final String TBL_GROUP_CHANNELS = "channels";

  /**
   * Location rows store four integer indexes plus the row _id, which is carried in Location.idx.
   */
  public static final String TBL_LOCATION_KEY_ID = "_id";
  public static final String TBL_LOCATION_CONTINENT = "continent";
  public static final String TBL_LOCATION_COUNTRY = "country";
  public static final String TBL_LOCATION_REGION = "region";
  public static final String TBL_LOCATION_CITY = "city";

  /**
   * City rows are fetched by ranges of _id, so _id acts as the city's position in the table.
   */
  public static final String TBL_CITY_KEY_ID = "_id";
  public static final String TBL_CITY_CITY_ID = "city_id";
  public static final String TBL_CITY_CITY_NAME = "city_name";

  /**
   * Region rows give a country, a name and a run of City rows described by a start and a length.
   */
  public static final String TBL_REGION_KEY_ID = "_id";
  public static final String TBL_REGION_CNTY = "cnty";
  public static final String TBL_REGION_NAME = "name";
  public static final String TBL_REGION_CITY_START = "city_start";
  public static final String TBL_REGION_CITY_LEN = "city_len";

  /**
   * Created eagerly when the class loads; getInstance always returns this same object.
   */
  private static DBHelper _instance = new DBHelper();
  private static final App.Logger logger = App.logger;

  public class Region {
    public String cnty;
    public String name;
    public int cityStart;
    public int cityLen;
    public Region(String c, String n, int start, int len) {
      this.cnty = c;
      this.name = n;
      // The stored start is shifted up by one, so a city_start of 0 becomes cityStart 1 and a
      // city_start of 40 becomes 41.
      this.cityStart = start + 1;
      this.cityLen = len;
    }
  }

  /**
   * Holds a city's id as text, as read from city_id, together with its display name.
   */
  public class City {
    public String id;
    public String name;
    public City(String id, String n) {
      this.id = id;
      this.name = n;
    }
  }

  /**
   * Null before open and after close; every database method dereferences it.
   */
  private DBOpenHelper dbOpenHelper;
  /**
   * Set on the first open and never cleared, so later opens, even after close, skip the existence
   * check and the asset copy.
   */
  private boolean checked = false;

  private DBHelper() {
  }

  public static synchronized DBHelper getInstance() {
    return _instance;
  }

  /**
   * True only when this helper's createDB copied the asset. A helper created by a later open
   * starts at false.
   */
  public boolean isNew() {
    return dbOpenHelper.isNew;
  }

  public void setIsNew() {
    dbOpenHelper.isNew = false;
  }

  /**
   * Does nothing if a helper is already open, so repeated calls keep the same connection.
   */
  public void open(Context ctx) throws IOException {
    if (dbOpenHelper == null) {
      dbOpenHelper = new DBOpenHelper(ctx);
      if (!checked) {
        checked = true;
        dbOpenHelper.createDB();
      }
    }
  }

  /**
   * Closes the underlying database and drops the helper; open must be called again before further
   * use.
   */
  public void close() {
    dbOpenHelper.close();
    dbOpenHelper = null;
  }

  /**
   * Fills the in-memory state in a fixed sequence: gateway id, password, units and meter info
   * through Gateway, then the saved locations, then the sensor list, then the meter group list and
   * the socket group list.
   */
  public void loadInfo(Context context) {
    Gateway gateway = Gateway.getInstance();

    gateway.loadGatewayID();
    gateway.loadPassword();

    gateway.loadUnits();
    gateway.loadMeterInfo();

    LocationList locations = LocationList.getInstance();
    locations.loadList(getLocationsValues());

    SensorHelper helper = SensorHelper.getInstance();

    helper.loadList(context);

    GroupList mlist = helper.getSensorGroupList(SensorHelper.TYPE_METER);
    mlist.load(SensorHelper.TYPE_METER, context);

    GroupList slist = helper.getSensorGroupList(SensorHelper.TYPE_SOCKET);
    slist.load(SensorHelper.TYPE_SOCKET, context);
  }

  /**
   * The page number is kept as a decimal string and parsed on read.
   */
  public int getPageNo() {
    return getConfigInt(PARAM_CURRENT_PAGE);
  }

  public void setPageNo(int page_no) {
    setConfigValue(PARAM_CURRENT_PAGE, String.format("%d", page_no));
  }

  /**
   * A missing key makes getConfigString return null, and Integer.parseInt then throws
   * NumberFormatException.
   */
  public int getConfigInt(String param) {
    return Integer.parseInt(getConfigString(param));
  }

  /**
   * With a missing key, Float.parseFloat receives null and throws NullPointerException.
   */
  public float getConfigFloat(String param) {
    return Float.parseFloat(getConfigString(param));
  }

  /**
   * Returns the value from the first row that matches the key, or null when no row matches.
   */
  public String getConfigString(String param) {
    Cursor cursor = getConfig(param);

    int value_idx = cursor.getColumnIndexOrThrow(TBL_CFG_VALUE);

    String value = null;

    if (cursor.moveToNext()) {
      value = cursor.getString(value_idx);
    }

    cursor.close();
    return value;
  }

  /**
   * Inserts unconditionally, without looking for an existing row with the same key; setConfigValue
   * is the way to change a key that already exists.
   */
  public void addConfigValue(String param, String value) {
    //---insert a row into the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    ContentValues newValues = new ContentValues();

    newValues.put(TBL_CFG_PARAM, param);
    newValues.put(TBL_CFG_VALUE, value);

    db.insert("Config", null, newValues);
    //---insert a row into the database---
  }

  /**
   * Update only: if no row has this key, no row is changed and the value is not stored.
   */
  public void setConfigValue(String param, String value) {
    //---set a row into the database---
    ContentValues newValues = new ContentValues();
    String where;

    where = TBL_CFG_PARAM + " = ?";

    newValues.put(TBL_CFG_VALUE, value);

    dbOpenHelper.getWritableDatabase().update("Config",
                                              newValues, where, new String[] { param });
    //---set a row into the database---
  }

  /**
   * The key is passed as a bound argument rather than spliced into the where text.
   */
  private Cursor getConfig(String param) {
    String[] cols = new String[] {
      TBL_CFG_KEY_ID, TBL_CFG_PARAM, TBL_CFG_VALUE
    };

    String where = TBL_CFG_PARAM + " = ?";
    String[] whereArgs = new String[] { param };
    String groupBy = null;
    String having = null;
    String order = null;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("Config", cols, where, whereArgs,
                    groupBy, having, order);
  }

  // Load all group nodes from database
  public void loadGroupList(int gtype, Context context, boolean houseNodeAtStart) {
    // Builds a Meter node or a Socket node for each row of the given group type, in ascending _id
    // order. Group rows get a capacity of 10 channels for meters and 20 otherwise, plus a name, an
    // image and their channel list. Single-node rows get one channel. Any other node type gets
    // only its row id and is handed to list.load.
    Node node;
    Cursor cursor = getGroup(gtype);

    int db_idx = cursor.getColumnIndexOrThrow(TBL_GROUP_KEY_ID);
    int node_idx = cursor.getColumnIndexOrThrow(TBL_GROUP_NODE_TYPE);

    int name_idx = cursor.getColumnIndexOrThrow(TBL_GROUP_NAME);
    int image_idx = cursor.getColumnIndexOrThrow(TBL_GROUP_IMAGE);
    int chn_idx = cursor.getColumnIndexOrThrow(TBL_GROUP_CHANNELS);

    SensorHelper helper = SensorHelper.getInstance();

    GroupList list = helper.getSensorGroupList(gtype);

    while (cursor.moveToNext()) {
      int type = cursor.getInt(node_idx);

      // Node type 2: a group holding several channels
      if (type == Node.NODE_TYPE_GROUP) {
        int max;

        if (gtype == SensorHelper.TYPE_METER)
          max = 10;
        else
          max = 20;

        if (gtype == SensorHelper.TYPE_METER)
          node = new MeterNode(type, max);
        else
          node = new SocketNode(type, max);

        node.db_index = cursor.getInt(db_idx);
        node.setNameForGroup(cursor.getString(name_idx));
        node.setImagePathForGroup(cursor.getString(image_idx), context);

        // A value of "3,5,7" adds channels 3, 5 and 7 in that order. An empty value splits to one
        // empty string, and parseInt then throws.
        String[] channel = cursor.getString(chn_idx).split(",");

        for (int i=0; i<channel.length; i++)
          node.addChannelToGroup(Integer.parseInt(channel[i]));

        // houseNodeAtStart chooses where the node goes: after the list's first entry, or before
        // its last entry.
        if (houseNodeAtStart)
          list.loadAfterFirst(node);
        else
          list.loadBeforeLast(node);
            
        continue;
      }

      // Node type 1: a single channel
      if (type == Node.NODE_TYPE_NODE) {
        if (gtype == SensorHelper.TYPE_METER)
          node = new MeterNode(type);
        else
          node = new SocketNode(type);

        node.db_index = cursor.getInt(db_idx);
        node.setChannelForNode(Integer.parseInt(cursor.getString(chn_idx)));

        if (houseNodeAtStart)
          list.loadAfterFirst(node);
        else
          list.loadBeforeLast(node);
            
        continue;
      }

      // Node types other than group and single channel keep no channel data; only their row id is
      // restored.
      if (gtype == SensorHelper.TYPE_METER)
        node = new MeterNode(type);
      else
        node = new SocketNode(type);

      node.db_index = cursor.getInt(db_idx);

      list.load(node);
    }

    cursor.close();
  }

  /**
   * The type is numeric and is concatenated into the where clause. Ordering by _id makes nodes
   * load in the order their rows were created.
   */
  private Cursor getGroup(int type) {
    String[] cols = new String[] {
      TBL_GROUP_KEY_ID, TBL_GROUP_TYPE, TBL_GROUP_NODE_TYPE, TBL_GROUP_NAME,
      TBL_GROUP_IMAGE, TBL_GROUP_CHANNELS
    };

    String where = TBL_GROUP_TYPE + " = " + type;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = TBL_GROUP_KEY_ID;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("SensorGroup", cols, where, whereArgs,
                    groupBy, having, order);
  }

  /**
   * Returns the largest _id across all group types, found by sorting ascending and moving to the
   * last row. The table must hold at least one row, or getInt has no row to read.
   */
  public int getLastGroupID() {
    String[] cols = new String[] {
      TBL_GROUP_KEY_ID
    };

    String where = null;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = TBL_GROUP_KEY_ID;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    Cursor cursor = db.query("SensorGroup", cols, where, whereArgs, groupBy, having, order);

    cursor.moveToLast();
    int index = cursor.getInt(cursor.getColumnIndexOrThrow(TBL_GROUP_KEY_ID));

    cursor.close();

    return index;	
  }

  // Add a group node
  public void addGroupNode(int type, Node nd) {
    //---insert a row into the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    // Writes a new SensorGroup row but does not set nd.db_index. For a group node holding channels
    // 3, 5 and 7, the channels column becomes "3,5,7". A single node stores an empty name and
    // image and its one channel.
    ContentValues newValues = new ContentValues();

    newValues.put(TBL_GROUP_TYPE, type);
    newValues.put(TBL_GROUP_NODE_TYPE, nd.getType());

    if (nd.getType() == Node.NODE_TYPE_GROUP) {
      newValues.put(TBL_GROUP_NAME, nd.getNameForGroup());
      newValues.put(TBL_GROUP_IMAGE, nd.getImagePathForGroup());
      // The first channel is read unconditionally, so a group node must hold at least one channel.
      String chn = String.format("%d", nd.getChannelFromGroupWithIndex(0));

      for (int i=1; i<nd.getNoOfChannelsFromGroup(); i++)
        chn += String.format(",%d", nd.getChannelFromGroupWithIndex(i));

      newValues.put(TBL_GROUP_CHANNELS, chn);
    } else {
      newValues.put(TBL_GROUP_NAME, "");
      newValues.put(TBL_GROUP_IMAGE, "");
      String chn = String.format("%d", nd.getChannelForNode());
      newValues.put(TBL_GROUP_CHANNELS, chn);
    }

    db.insert("SensorGroup", null, newValues);
    //---insert a row into the database---
  }

  // Update a group node
  public void updateGroupNode(int type, Node nd) {
    //---update a row in the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    // The row is found by the node's db_index. The type and node_type columns are left unchanged,
    // and name, image and channels are rewritten the same way addGroupNode builds them.
    String where = TBL_GROUP_KEY_ID + " = " + nd.db_index;
    ContentValues newValues = new ContentValues();

    if (nd.getType() == Node.NODE_TYPE_GROUP) {
      newValues.put(TBL_GROUP_NAME, nd.getNameForGroup());
      newValues.put(TBL_GROUP_IMAGE, nd.getImagePathForGroup());
      String chn = String.format("%d", nd.getChannelFromGroupWithIndex(0));

      for (int i=1; i<nd.getNoOfChannelsFromGroup(); i++)
        chn += String.format(",%d", nd.getChannelFromGroupWithIndex(i));

      newValues.put(TBL_GROUP_CHANNELS, chn);
    } else {
      newValues.put(TBL_GROUP_NAME, "");
      newValues.put(TBL_GROUP_IMAGE, "");
      String chn = String.format("%d", nd.getChannelForNode());
      newValues.put(TBL_GROUP_CHANNELS, chn);
    }

    db.update("SensorGroup", newValues, where, null);
    //---update a row in the database---
  }

  // Remove a group node
  public void removeGroup(int index) {
    //---delete a row in the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    // Deletes the SensorGroup row whose _id equals index. Nodes in memory are not touched here.
    String where = TBL_GROUP_KEY_ID + " = " + index;

    db.delete("SensorGroup", where, null);
    //---delete a row in the database---
  }

  /**
   * For each Sensor row, ordered by type then channel, registers the sensor with SensorHelper and
   * fetches it back to set its name and image. A non-empty path is preferred over the resource id.
   * Soil and meter sensors then take their settings from the detail row for the same channel.
   */
  public void loadSensors(Context context) {
    Cursor cursor = getSensor();

    int type_idx = cursor.getColumnIndexOrThrow(TBL_SENSOR_TYPE);
    int chn_idx = cursor.getColumnIndexOrThrow(TBL_SENSOR_CHANNEL);
    int name_idx = cursor.getColumnIndexOrThrow(TBL_SENSOR_NAME);
    int image_idx = cursor.getColumnIndexOrThrow(TBL_SENSOR_IMAGE);
    int res_idx = cursor.getColumnIndexOrThrow(TBL_SENSOR_RES);

    SensorHelper helper = SensorHelper.getInstance();

    while (cursor.moveToNext()) {
      int type = cursor.getInt(type_idx);
      int channel_no = cursor.getInt(chn_idx);
      String image = cursor.getString(image_idx);
      int resource = cursor.getInt(res_idx);

      helper.addSensor(type, channel_no, context);

      // The sensor object is looked up again after addSensor because the fields below are set on
      // the instance SensorHelper holds.
      int index = helper.getSensorIndex(type, channel_no);
      Sensor sensor = helper.getSensorByIndex(type, index);

      sensor.name = cursor.getString(name_idx);

      if (image != null && !image.isEmpty()) {
        sensor.setImagePath(image, context);
      } else {
        sensor.setImageResource(resource, context);
      }

      // Type 5: soil sensor
      if (type == SensorHelper.TYPE_SOIL) {
        Cursor c = getSoilSensor(channel_no);

        // Values come from the first detail row for the channel, so a soil or meter sensor needs a
        // matching row in its detail table.
        c.moveToNext();

        // Sensors of type TYPE_SOIL are created as Soil instances, so this cast holds for this
        // branch.
        Soil soil = (Soil)sensor;

        soil.set_warning_level = c.getInt(c.getColumnIndexOrThrow(TBL_SOIL_WARNING_LEVEL));
        soil.set_ref_plant_index = c.getInt(c.getColumnIndexOrThrow(TBL_SOIL_PLANT_INDEX));

        c.close();

        continue;
      }

      // Type 6: meter sensor
      if (type == SensorHelper.TYPE_METER) {
        Cursor c = getMeterSensor(channel_no);

        c.moveToNext();

        MeterInfo meter = ((Meter)sensor).meter;

        int d = c.getInt(c.getColumnIndexOrThrow(TBL_METER_UPDATE_DATE));

        // update_date is an integer in the form named by the helper; addSensor and updateSensor
        // write it with Common.getYYMMDD on the same field.
        meter.updateDate = Common.getDateFromYYMMDD(d);

        // The writes use "%.2f" with Locale.US, so 3.14159 is stored as "3.14" with a dot
        // separator, which is the form Float.parseFloat reads.
        meter.today1_kwh = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_TODAY1_KWH)));
        meter.today2_kwh = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_TODAY2_KWH)));
        meter.week1_kwh = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_WEEK1_KWH)));
        meter.week2_kwh = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_WEEK2_KWH)));
        meter.month_kwh = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_MONTH_KWH)));

        meter.weeklyCost = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_WEEKLY_COST)));
        meter.monthlyCost = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_MONTHLY_COST)));
        meter.costSince = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(TBL_METER_COST_SINCE)));

        c.close();

        continue;
      }
    }

    cursor.close();
  }

  /**
   * Filters on channel alone; the MeterSensor table holds only meter channels.
   */
  private Cursor getMeterSensor(int channel_no) {
    String[] cols = new String[] {
      TBL_METER_CHANNEL, TBL_METER_UPDATE_DATE, TBL_METER_TODAY1_KWH, TBL_METER_TODAY2_KWH,
      TBL_METER_WEEK1_KWH, TBL_METER_WEEK2_KWH, TBL_METER_MONTH_KWH, TBL_METER_WEEKLY_COST, 
      TBL_METER_MONTHLY_COST, TBL_METER_COST_SINCE
    };

    String where = TBL_METER_CHANNEL + " = " + channel_no;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = null;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("MeterSensor", cols, where, whereArgs,
                    groupBy, having, order);
  }

  private Cursor getSoilSensor(int channel_no) {
    String[] cols = new String[] {
      TBL_SOIL_CHANNEL, TBL_SOIL_WARNING_LEVEL, TBL_SOIL_PLANT_INDEX
    };

    String where = TBL_SOIL_CHANNEL + " = " + channel_no;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = null;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("SoilSensor", cols, where, whereArgs,
                    groupBy, having, order);
  }

  /**
   * The result has no _id column; sensors are identified by the type and channel pair.
   */
  private Cursor getSensor() {
    String[] cols = new String[] {
      TBL_SENSOR_TYPE, TBL_SENSOR_CHANNEL, TBL_SENSOR_NAME,
      TBL_SENSOR_IMAGE, TBL_SENSOR_RES
    };

    String where = null;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = TBL_SENSOR_TYPE + ", " + TBL_SENSOR_CHANNEL;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("Sensor", cols, where, whereArgs,
                    groupBy, having, order);
  }

  /**
   * Inserts the detail row for soil or meter sensors, then the common Sensor row, all in one
   * transaction so the rows are committed together.
   */
  public void addSensor(Sensor sensor) {
    //---insert a row into the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    db.beginTransaction();

    if (sensor.type == SensorHelper.TYPE_SOIL) {
      Soil soil = (Soil)sensor;
      ContentValues newValues = new ContentValues();

      newValues.put(TBL_SOIL_CHANNEL, sensor.channel_no);
      newValues.put(TBL_SOIL_WARNING_LEVEL, soil.set_warning_level);
      newValues.put(TBL_SOIL_PLANT_INDEX, soil.set_ref_plant_index);

      db.insert("SoilSensor", null, newValues);
    } else if (sensor.type == SensorHelper.TYPE_METER) {
      MeterInfo meter = ((Meter)sensor).meter;
      ContentValues newValues = new ContentValues();

      newValues.put(TBL_METER_CHANNEL, sensor.channel_no);
      newValues.put(TBL_METER_UPDATE_DATE, Common.getYYMMDD(meter.updateDate));

      newValues.put(TBL_METER_TODAY1_KWH, String.format(Locale.US, 
                                                        "%.2f", meter.today1_kwh));
      newValues.put(TBL_METER_TODAY2_KWH, String.format(Locale.US, 
                                                        "%.2f", meter.today2_kwh));
      newValues.put(TBL_METER_WEEK1_KWH, String.format(Locale.US, "%.2f", 
                                                       meter.week1_kwh));
      newValues.put(TBL_METER_WEEK2_KWH, String.format(Locale.US, 
                                                       "%.2f", meter.week2_kwh));
      newValues.put(TBL_METER_MONTH_KWH, String.format(Locale.US, 
                                                       "%.2f", meter.month_kwh));

      newValues.put(TBL_METER_WEEKLY_COST, String.format(Locale.US, 
                                                         "%.2f", meter.weeklyCost));
      newValues.put(TBL_METER_MONTHLY_COST, String.format(Locale.US, "%.2f", 
                                                          meter.monthlyCost));
      newValues.put(TBL_METER_COST_SINCE, String.format(Locale.US, 
                                                        "%.2f", meter.costSince));

      db.insert("MeterSensor", null, newValues);
    }

    // Every sensor type gets this row; only soil and meter types also get a detail row above.
    ContentValues newValues = new ContentValues();

    newValues.put(TBL_SENSOR_TYPE, sensor.type);
    newValues.put(TBL_SENSOR_CHANNEL, sensor.channel_no);
    newValues.put(TBL_SENSOR_NAME, sensor.name);
    newValues.put(TBL_SENSOR_IMAGE, sensor.getImagePath());
    newValues.put(TBL_SENSOR_RES, sensor.getImageResource());

    db.insert("Sensor", null, newValues);

    // Marking success before endTransaction makes it commit; without this call, endTransaction
    // would roll back every insert above.
    db.setTransactionSuccessful();
    db.endTransaction();
    //---insert a row into the database---
  }

  /**
   * Rewrites the detail row, matched by channel, and the Sensor row, matched by type and channel,
   * in one transaction. Type and channel values are not changed.
   */
  public void updateSensor(Sensor sensor) {
    //---update a row in the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    db.beginTransaction();

    if (sensor.type == SensorHelper.TYPE_SOIL) {
      Soil soil = (Soil)sensor;
      ContentValues newValues = new ContentValues();

      String wh = TBL_SOIL_CHANNEL + " = " + sensor.channel_no;

      newValues.put(TBL_SOIL_WARNING_LEVEL, soil.set_warning_level);
      newValues.put(TBL_SOIL_PLANT_INDEX, soil.set_ref_plant_index);

      db.update("SoilSensor", newValues, wh, null);
    } else if (sensor.type == SensorHelper.TYPE_METER) {
      MeterInfo meter = ((Meter)sensor).meter;
      ContentValues newValues = new ContentValues();
      
      String wh = TBL_METER_CHANNEL + " = " + sensor.channel_no;

      newValues.put(TBL_METER_UPDATE_DATE, Common.getYYMMDD(meter.updateDate));

      newValues.put(TBL_METER_TODAY1_KWH, String.format(Locale.US, 
                                                        "%.2f", meter.today1_kwh));
      newValues.put(TBL_METER_TODAY2_KWH, String.format(Locale.US, 
                                                        "%.2f", meter.today2_kwh));
      newValues.put(TBL_METER_WEEK1_KWH, String.format(Locale.US, "%.2f", 
                                                       meter.week1_kwh));
      newValues.put(TBL_METER_WEEK2_KWH, String.format(Locale.US, 
                                                       "%.2f", meter.week2_kwh));
      newValues.put(TBL_METER_MONTH_KWH, String.format(Locale.US, 
                                                       "%.2f", meter.month_kwh));

      newValues.put(TBL_METER_WEEKLY_COST, String.format(Locale.US, 
                                                         "%.2f", meter.weeklyCost));
      newValues.put(TBL_METER_MONTHLY_COST, String.format(Locale.US, "%.2f", 
                                                          meter.monthlyCost));
      newValues.put(TBL_METER_COST_SINCE, String.format(Locale.US, 
                                                        "%.2f", meter.costSince));

      db.update("MeterSensor", newValues, wh, null);
    }

    String where =
      TBL_SENSOR_TYPE + " = " + sensor.type + " and " +
      TBL_SENSOR_CHANNEL + " = " + sensor.channel_no;

    ContentValues newValues = new ContentValues();

    newValues.put(TBL_SENSOR_NAME, sensor.name);
    newValues.put(TBL_SENSOR_IMAGE, sensor.getImagePath());
    newValues.put(TBL_SENSOR_RES, sensor.getImageResource());

    db.update("Sensor", newValues, where, null);

    db.setTransactionSuccessful();
    db.endTransaction();
    //---update a row in the database---
  }

  /**
   * Deletes the detail row, if the type has one, and then the Sensor row, together in one
   * transaction.
   */
  public void removeSensor(int type, int channelNo) {
    //---delete a row in the database---
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    db.beginTransaction();

    if (type == SensorHelper.TYPE_SOIL) {
      String wh = TBL_SOIL_CHANNEL + " = " + channelNo;

      db.delete("SoilSensor", wh, null);
    } else if (type == SensorHelper.TYPE_METER) {
      String wh = TBL_METER_CHANNEL + " = " + channelNo;

      db.delete("MeterSensor", wh, null);
    }

    String where =
      TBL_SENSOR_TYPE + " = " + type + " and " +
      TBL_SENSOR_CHANNEL + " = " + channelNo;

    db.delete("Sensor", where, null);

    db.setTransactionSuccessful();
    db.endTransaction();
    //---delete a row in the database---
  }

  /**
   * Inserts the four location indexes; the row id is not written back into loc.
   */
  public void addLocation(Location loc) {
    //---insert a row into the database---
    ContentValues newValues = new ContentValues();

    newValues.put(TBL_LOCATION_CONTINENT, loc.continent);
    newValues.put(TBL_LOCATION_COUNTRY, loc.country);
    newValues.put(TBL_LOCATION_REGION, loc.region);
    newValues.put(TBL_LOCATION_CITY, loc.city);

    dbOpenHelper.getWritableDatabase().insert("Location", null, newValues);
    //---insert a row into the database---
  }

  // Get location index
  public int getLocationID(Location loc) {
    // Reads every saved location and returns the idx of the first one that loc.equal reports as
    // matching, or -1 when none does. Each call rereads the whole table.
    Location [] locs = getLocationsValues();
    int id = -1;

    for (int i=0; i<locs.length; i++) {
      if (loc.equal(locs[i])) {
        id = locs[i].idx;
        break;
      }
    }

    return id;
  }

  public void removeLocation(Location loc) {
    //---delete a row in the database---
    String where = TBL_LOCATION_KEY_ID + " = " + loc.idx;

    dbOpenHelper.getWritableDatabase().delete("Location", where, null);
    //---delete a row in the database---
  }

  // Get all location values
  public Location [] getLocationsValues() {
    // The array is sized from the row count before reading. An empty table returns a zero-length
    // array, never null. No order is requested, so row order is whatever SQLite returns.
    Cursor cursor = getLocation();

    int id_idx = cursor.getColumnIndexOrThrow(TBL_LOCATION_KEY_ID);
    int cont_idx = cursor.getColumnIndexOrThrow(TBL_LOCATION_CONTINENT);
    int cnty_idx = cursor.getColumnIndexOrThrow(TBL_LOCATION_COUNTRY);
    int regn_idx = cursor.getColumnIndexOrThrow(TBL_LOCATION_REGION);
    int city_idx = cursor.getColumnIndexOrThrow(TBL_LOCATION_CITY);

    Location [] loc = new Location[cursor.getCount()];

    int i = 0;

    while (cursor.moveToNext()) {
      // Arguments are continent, country, region and city indexes, followed by the row _id.
      loc[i] = new Location(cursor.getInt(cont_idx),
                            cursor.getInt(cnty_idx),
                            cursor.getInt(regn_idx),
                            cursor.getInt(city_idx),
                            cursor.getInt(id_idx));

      i++;
    }

    cursor.close();

    return loc;
  }

  private Cursor getLocation() {
    String[] cols = new String[] {
      TBL_LOCATION_KEY_ID, TBL_LOCATION_CONTINENT, TBL_LOCATION_COUNTRY,
      TBL_LOCATION_REGION, TBL_LOCATION_CITY
    };

    String where = null;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = null;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("Location", cols, where, whereArgs,
                    groupBy, having, order);
  }

  /**
   * Returns the cities with _id in the half-open range [from, to). For example, from 11 and to 15
   * returns the rows with ids 11 to 14, at most four cities.
   */
  public City [] getCityValues(int from, int to) {
    logger.debug("DBHelper.getCityValues(" + from + ", " + to + ")");
    Cursor cursor = getCity(from, to);

    int id_idx = cursor.getColumnIndexOrThrow(TBL_CITY_CITY_ID);
    int name_idx = cursor.getColumnIndexOrThrow(TBL_CITY_CITY_NAME);

    City [] city = new City[cursor.getCount()];

    int i = 0;

    while (cursor.moveToNext()) {
      city[i] = new City(cursor.getString(id_idx), cursor.getString(name_idx));

      i++;
    }

    cursor.close();

    return city;
  }

  private Cursor getCity(int from, int to) {
    String[] cols = new String[] {
      TBL_CITY_KEY_ID, TBL_CITY_CITY_ID, TBL_CITY_CITY_NAME
    };

    // Lower bound inclusive, upper bound exclusive; from equal to to selects nothing.
    String where = TBL_CITY_KEY_ID + " >= " + from + " and " + TBL_CITY_KEY_ID + " < " + to;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = null;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("City", cols, where, whereArgs,
                    groupBy, having, order);
  }

  /**
   * Only city_id and city_name are written.
   */
  public void addCity(int no, String id, String name) {
    //---insert a row into the database---
    ContentValues newValues = new ContentValues();

    newValues.put(TBL_CITY_CITY_ID, id);
    newValues.put(TBL_CITY_CITY_NAME, name);

    dbOpenHelper.getWritableDatabase().insert("City", null, newValues);
    logger.debug("city added: " + name);
    //---insert a row into the database---
  }

  /**
   * A null where clause makes delete remove every row in City.
   */
  public void removeAllCities() {
    //---delete all rows in the table---
    dbOpenHelper.getWritableDatabase().delete("City", null, null);
    //---delete all rows in the table---
  }

  /**
   * Uses the same half-open _id range as getCityValues. Each Region shifts its city start by one,
   * as its constructor shows.
   */
  public Region [] getRegionValues(int from, int to) {
    Cursor cursor = getRegion(from, to);

    int cnty_idx = cursor.getColumnIndexOrThrow(TBL_REGION_CNTY);
    int name_idx = cursor.getColumnIndexOrThrow(TBL_REGION_NAME);
    int start_idx = cursor.getColumnIndexOrThrow(TBL_REGION_CITY_START);
    int len_idx = cursor.getColumnIndexOrThrow(TBL_REGION_CITY_LEN);

    Region [] region = new Region[cursor.getCount()];

    int i = 0;

    while (cursor.moveToNext()) {
      region[i] = new Region(cursor.getString(cnty_idx), cursor.getString(name_idx), 
                             cursor.getInt(start_idx), cursor.getInt(len_idx));

      i++;
    }

    cursor.close();

    return region;
  }

  private Cursor getRegion(int from, int to) {
    String[] cols = new String[] {
      TBL_REGION_KEY_ID, TBL_REGION_CNTY, TBL_REGION_NAME,
      TBL_REGION_CITY_START, TBL_REGION_CITY_LEN
    };

    String where = TBL_REGION_KEY_ID + " >= " + from + " and " + TBL_REGION_KEY_ID + " < " + to;
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String order = null;

    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

    return db.query("Region", cols, where, whereArgs,
                    groupBy, having, order);
  }

  /**
   * DB_VERSION is 1, and onCreate and onUpgrade do nothing, so the schema and seed rows come
   * entirely from the copied asset file.
   */
  private static class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "database.db";
    private static final int DB_VERSION = 1;

    // Existing tables
    private static final String TBL_CFG = "Config";
    private static final String TBL_METER_SENSOR = "MeterSensor";
    private static final String TBL_SOIL_SENSOR = "SoilSensor";
    private static final String TBL_SENSOR = "Sensor";
    private static final String TBL_GROUP = "SensorGroup";
    private static final String TBL_LOCATION = "Location";
    private static final String TBL_CITY = "City";
    private static final String TBL_REGION = "Region";

    /**
     * Used to resolve the database path and to open the bundled asset.
     */
    private final Context ctx;

    /**
     * Set by copyDB after a successful copy; DBHelper.setIsNew clears it.
     */
    public boolean isNew;

    public DBOpenHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
      this.ctx = context;

      isNew = false;
    }

    /**
     * Copies the asset only when checkDB cannot open an existing file. A copy failure is rethrown
     * as an Error, not as the declared IOException.
     */
    public void createDB() throws IOException {
      boolean dbExist = checkDB();

      if (!dbExist) {
        // Opening through the helper first makes SQLiteOpenHelper create the database file and its
        // folder; it is closed again before copyDB writes over that file with the asset.
        getReadableDatabase();
        close();

        try {
          copyDB();
        } catch (IOException e) {
          throw new Error("Error copying database");
        }
      }
    }

    /**
     * Tests for the database by trying a read-only open: an SQLiteException means no usable file,
     * and a successful open is closed at once.
     */
    private boolean checkDB() {
      SQLiteDatabase db = null;
	
      try {
        String myPath = ctx.getDatabasePath(DB_NAME).toString();
        db = SQLiteDatabase.openDatabase(myPath, null,
                                         SQLiteDatabase.OPEN_READONLY);
      } catch (SQLiteException e) {
      }
		
      if (db != null) {
        db.close();
      }
  
      return (db == null ? false : true);
    }

    // Copy the bundled database asset into the app's database path
    private void copyDB() throws IOException {
      // Streams the asset into the database path in 1024-byte chunks. read returns -1 at end of
      // stream, which stops the loop. isNew is set only after the whole file has been written and
      // closed.
      InputStream myInput = ctx.getAssets().open("database.bin");
      String outFileName = ctx.getDatabasePath(DB_NAME).toString();
      OutputStream myOutput = new FileOutputStream(outFileName);

      byte[] buffer = new byte[1024];
      int length;
	
      while ((length = myInput.read(buffer)) > 0){
        myOutput.write(buffer, 0, length);
      }
 
      myOutput.flush();
      myOutput.close();
      myInput.close();

      isNew = true;
    }

    /**
     * When createDB opens a missing file, the platform calls this to build a fresh database. It
     * creates nothing, because copyDB replaces that file right afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs only when DB_VERSION is greater than the version stored in the file. With this empty
     * body, raising the version would change no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
