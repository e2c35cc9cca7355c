/*
 * Drives the app's sensor and group screens under Robolectric the way a user moves through them,
 * checking list rows, views, TestPhone.gateway and raw database rows along the way. open pushes
 * each screen the top one started onto two matching stacks, screens and starts. back pops both,
 * replaying the pause, stop, restart and resume order and handing over any result. Every open must
 * therefore be matched by one back, and top() falls back to main when no screen is stacked. setUp
 * seeds nothing: each test adds its own sensors and groups straight into SensorHelper and the
 * gateway through seed and group, then walks the screens with click and tapRow.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.braletia.bresserconnect.MainActivity;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;
import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.MeterNode;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.SocketNode;
import hk.com.melvavex.lib.iconnectpro.emeter.EMeter;
import hk.com.melvavex.lib.iconnectpro.emeter.EMeterSensor;
import hk.com.melvavex.lib.iconnectpro.emeter.EMeterSetting;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.socket.SocketActivity;
import hk.com.melvavex.lib.iconnectpro.socket.SocketSensor;
import hk.com.melvavex.lib.iconnectpro.socket.SocketSetting;
import hk.com.melvavex.lib.iconnectpro.weather.Weather;
import hk.com.melvavex.lib.iconnectpro.weather.WeatherSetting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The sensor and group jobs as a user does them: MainActivity, a section, its settings, then the
 * sensor list and sensor page, or the group list, member choice and group page; against the
 * gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
	/**
	 * Controllers of the screens opened through open, newest at the head; main is never on it, so
	 * top() returns main when it is empty.
	 */
	private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/**
	 * The start request behind each entry of screens, kept in the same order, so back can tell
	 * whether the screen below asked for a result (requestCode >= 0) and must get one.
	 */
	private final ArrayDeque<IntentForResult> starts = new ArrayDeque<IntentForResult>();
	/**
	 * The launcher activity from TestPhone.start; it is replaced when a test starts the app a
	 * second time.
	 */
	private MainActivity main;
	private SensorHelper helper;

	@Before
	public void setUp() throws Exception {
		// Gateway and relay are reset and the phone put on Wi-Fi before the app starts, because
		// TestPhone.start waits for the connection to settle or an alert to appear.
		TestPhone.setUp();
		// every test starts the app anew (App.Init reloads the database) with no sensor or group
		// left by an earlier test of this class, on the launch page
		App.appStarted = false;
		main = TestPhone.start();
		helper = SensorHelper.getInstance();
		for (int type : new int[] {1, 2, 3, 5, 6, 7}) {
			// Always deletes index 0 and re-reads the count, since each deletion shifts the
			// remaining sensors down one index.
			while (helper.getNoOfSensors(type) > 0) {
				helper.deleteSensor(type, helper.getSensorByIndex(type, 0).channel_no);
			}
		}
		for (int type : new int[] {6, 7}) {
			GroupList<Node> list = helper.getSensorGroupList(type);
			// Walks backwards so remove(i) never shifts an entry that has not been checked yet;
			// only the my-house entry survives in each list.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).getType() != Node.NODE_TYPE_MY_HOUSE) {
					list.remove(i);
				}
			}
		}
		DBHelper.getInstance().setPageNo(0);
		// Drains the main looper, then throws away every start request main made during start-up;
		// each getNext call consumes one, so the first open() in a test sees only what its own
		// click started.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
		}
	}

	@After
	public void tearDown() {
		// every screen stops, so no background task of the app outlives the test
		if (!screens.isEmpty()) {
			// Only the top screen is still resumed, because open already paused and stopped each
			// one below it.
			screens.peek().pause().stop();
		}
		while (!screens.isEmpty()) {
			// Destroys from the top down, newest screen first, as the phone would.
			screens.pop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsOneRowPerSensorWithItsStatusFromTheGateway() {
		seed(1, 1, "Garden");
		seed(1, 2, "Attic");
		click(R.id.c1);
		open(Weather.class);
		click(R.id.bar_right_btn);
		open(WeatherSetting.class);
		tapRow(R.id.base_list, 0);
		// the weather page's polling has ended; half a minute later the attic's battery runs low,
		// and the list asks the gateway at once
		backgroundDone();
		// Status 1 is set only after the weather page's polling ended, so no earlier query picks
		// it up; the list must then show Garden as ok and Attic with a warning.
		TestPhone.gateway.sensor(1, 2).status = 1;
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		final SensorListActivity list = open(SensorListActivity.class);
		assertEquals(list.getString(R.string.sensor_list), text(R.id.bar_title));
		assertEquals("[Garden, Attic]", rowTitles(R.id.base_list).toString());
		// The row icons change only when the background status query returns, so the test waits
		// instead of reading them at once.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return R.drawable.signal_ok == rowIcon(R.id.base_list, 0, R.id.row_icon) && R.drawable.signal_warning == rowIcon(R.id.base_list, 1, R.id.row_icon);
			}
		});
		assertEquals(View.VISIBLE, list.findViewById(R.id.bar_right_btn).getVisibility());
	}

	@Test
	public void registerNewMeterFromTheNoSensorPrompt() {
		// No meter exists, so the page opened is the add page: Connect rather than Reconnect, and
		// no save button yet.
		final EMeterSensor page = meterSettingsThenPrompt();
		assertEquals(page.getString(R.string.connect), text(R.id.btn_connect));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.bar_right_btn).getVisibility());
		// a gateway that refuses the registration: its error, and nothing is stored
		TestPhone.gateway.refuse(Codes.CODE_REGISTER_SENSOR);
		click(R.id.btn_connect);
		TestPhone.answer(page, R.string.error_msg1, R.string.ok);
		// After the refusal neither SensorHelper nor the Sensor table holds a meter.
		assertEquals(0, helper.getNoOfSensors(6));
		assertEquals("[]", rows("SELECT channel_no FROM Sensor"));
		TestPhone.gateway.refuse(null);
		click(R.id.btn_connect);
		// On success the first free channel is 1, so the default name is the energy-meter label, "
		// - ", the channel label and " 1".
		connected(page);
		String name = page.getString(R.string.energy_meter) + " - " + page.getString(R.string.channel) + " 1";
		assertEquals(page.getString(R.string.channel) + " 1", text(R.id.channel_no));
		assertEquals(name, text(R.id.sensor_name));
		assertEquals(page.getString(R.string.reconnect), text(R.id.btn_connect));
		assertEquals(page.getString(R.string.sensor_status_ok), text(R.id.status_msg));
		assertEquals(View.VISIBLE, page.findViewById(R.id.bar_right_btn).getVisibility());
		assertNotNull(TestPhone.gateway.sensor(6, 1));
		// A new sensor has no picture path (image is null) and the house drawable as its resource.
		assertEquals("[1|" + name + "|null|" + R.drawable.house + "]", rows("SELECT channel_no, name, image, resource FROM Sensor WHERE type = 6"));
		assertEquals("[1]", rows("SELECT channel_no FROM MeterSensor"));
		// The meter gets its own panel row (node_type 1, channels "1"); the my-house row with
		// node_type 0 is left out of the query.
		assertEquals("[1|1]", rows("SELECT node_type, channels FROM SensorGroup WHERE type = 6 AND node_type <> 0"));
		// saved, and back on the list with an ok status
		click(R.id.bar_right_btn);
		// Pops the page the save button finished and hands its result to the list, which must then
		// show the new meter.
		back();
		assertEquals("[" + name + "]", rowTitles(R.id.base_list).toString());
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return R.drawable.signal_ok == rowIcon(R.id.base_list, 0, R.id.row_icon);
			}
		});
	}

	@Test
	public void theLastChannelIsHandedOutAndThenAddIsHidden() {
		// Channels 1 to 9 are taken, so the add button is still shown and the next registration
		// must hand out 10.
		for (int ch = 1; ch <= 9; ch++) {
			seed(6, ch, "M" + ch);
		}
		SensorListActivity list = meterList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.bar_right_btn).getVisibility());
		click(R.id.bar_right_btn);
		EMeterSensor page = open(EMeterSensor.class);
		click(R.id.btn_connect);
		connected(page);
		assertEquals(page.getString(R.string.channel) + " 10", text(R.id.channel_no));
		assertNotNull(TestPhone.gateway.sensor(6, 10));
		// onBackPressed finishes the page, which back() requires before it pops it.
		page.onBackPressed();
		back();
		// With ten meters the list hides the add button.
		assertEquals(10, rowTitles(R.id.base_list).size());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.bar_right_btn).getVisibility());
	}

	@Test
	public void reRegisterAsksFirstAndRegistersTheSameChannelAgain() {
		seed(6, 3, "Heat pump");
		// The sensor stays in the app's lists and database but is gone at the gateway, so the page
		// offers Reconnect.
		TestPhone.gateway.removeSensor(6, 3); // the gateway lost it
		meterList();
		tapRow(R.id.base_list, 0);
		EMeterSensor page = open(EMeterSensor.class);
		assertEquals(page.getString(R.string.reconnect), text(R.id.btn_connect));
		click(R.id.btn_connect);
		// Cancel sends nothing: the gateway still lacks channel 3.
		TestPhone.answer(page, R.string.add_sensor_msg2, R.string.cancel);
		assertNull(TestPhone.gateway.sensor(6, 3));
		click(R.id.btn_connect);
		TestPhone.answer(page, R.string.add_sensor_msg2, R.string.ok);
		connected(page);
		assertNotNull(TestPhone.gateway.sensor(6, 3));
		assertEquals(page.getString(R.string.sensor_status_ok), text(R.id.status_msg));
		// Registering again keeps the one stored row with its channel and name.
		assertEquals("[3|Heat pump]", rows("SELECT channel_no, name FROM Sensor WHERE type = 6"));
	}

	@Test
	public void renameAndSave() {
		seed(6, 2, "Kitchen");
		meterList();
		tapRow(R.id.base_list, 0);
		EMeterSensor page = open(EMeterSensor.class);
		// The name field is the view with id edit inside the included edit_box layout.
		TextView edit = (TextView) page.findViewById(R.id.edit_box).findViewById(R.id.edit);
		assertEquals("Kitchen", edit.getText().toString());
		edit.setText("Boiler");
		click(R.id.bar_right_btn);
		// Saving finishes the page at once, with no confirmation dialog.
		assertTrue(page.isFinishing());
		back();
		assertEquals("[Boiler]", rowTitles(R.id.base_list).toString());
		assertEquals("[2|Boiler]", rows("SELECT channel_no, name FROM Sensor WHERE type = 6"));
	}

	@Test
	public void galleryPictureShowsAndSurvivesARestart() throws Exception {
		seed(6, 1, "Freezer");
		meterList();
		tapRow(R.id.base_list, 0);
		final EMeterSensor page = open(EMeterSensor.class);
		// The file holds 40x30 pixels, yet both image views end up with an 80x60 bitmap, which is
		// what the checks below expect.
		Uri picture = picture(40, 30);
		click(R.id.sensor_photo);
		pick(picture);
		// The picture is loaded off the main thread, so the test polls for it.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return size(page.findViewById(R.id.sensor_image)).equals("80x60");
			}
		});
		assertEquals("80x60", size(page.findViewById(R.id.sensor_photo)));
		click(R.id.bar_right_btn);
		// The image column stores the picked Uri as text.
		assertEquals("[" + picture + "]", rows("SELECT image FROM Sensor WHERE type = 6"));

		// the app starts again: it reopens the meter page, whose panel shows the picture
		App.appStarted = false;
		main = TestPhone.start();
		// The old controllers belong to the previous app instance; clearing both stacks lets top()
		// and open() start again from the new main.
		screens.clear();
		starts.clear();
		// peek leaves the request in place, so open() below can consume it.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return shadowOf(main).peekNextStartedActivityForResult() != null;
			}
		});
		EMeter meter = open(EMeter.class);
		// The meter's panel is the second child of the sv_view container.
		View panel = ((ViewGroup) meter.findViewById(R.id.sv_view)).getChildAt(1);
		assertEquals("Freezer", ((TextView) panel.findViewById(R.id.name)).getText().toString());
		assertEquals("80x60", size(panel.findViewById(R.id.sensor_image)));
	}

	@Test
	public void defaultPictureOnAnExistingSensorAndOnAnEmptySlot() throws Exception {
		Sensor s = seed(6, 1, "Freezer");
		// Gives the existing meter a picture first, so the default button has something to reset.
		s.setImagePath(picture(40, 30).toString(), main);
		helper.updateSensor(s);
		meterList();
		// on the add page there is no sensor yet: the button changes nothing
		click(R.id.bar_right_btn);
		EMeterSensor empty = open(EMeterSensor.class);
		click(R.id.btn_default);
		// On the add page the image view stays invisible after the click.
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.sensor_image).getVisibility());
		empty.onBackPressed();
		// The empty page is finished and popped before the existing meter is opened from the list.
		back();
		tapRow(R.id.base_list, 0);
		EMeterSensor page = open(EMeterSensor.class);
		click(R.id.btn_default);
		assertEquals(R.drawable.house, shadowOf(((ImageView) page.findViewById(R.id.sensor_photo)).getDrawable()).getCreatedFromResId());
		click(R.id.bar_right_btn);
		// The default clears the image path and stores the house resource.
		assertEquals("[null|" + R.drawable.house + "]", rows("SELECT image, resource FROM Sensor WHERE type = 6"));
	}

	@Test
	public void aTurnedSensorPageStillShowsAndDeletesItsSensor() {
		seed(6, 2, "Kitchen");
		meterList();
		tapRow(R.id.base_list, 0);
		open(EMeterSensor.class);
		// The recreated page must still know it is showing channel 2.
		Activity page = turn();
		assertEquals(page.getString(R.string.channel) + " 2", text(R.id.channel_no));
		click(R.id.btn_delete);
		TestPhone.answer(page, R.string.delete_this_sensor, R.string.yes);
		// The page finishes only after the gateway answers, so wait for it.
		finished(page);
		assertNull(TestPhone.gateway.sensor(6, 2));
	}

	@Test
	public void deleteAsksThenTheGatewayListsAndGroupsDropTheSensor() {
		// Lamp (1) is a member of Hall and of All; Fan (2) only of All; Heater (4) of none.
		seed(7, 1, "Lamp");
		group(7, "Hall", 1);
		seed(7, 2, "Fan");
		seed(7, 4, "Heater");
		group(7, "All", 1, 2);
		// Row 0 of the socket settings opens the sensor list.
		settings(R.id.c4, SocketActivity.class, SocketSetting.class, 0, SensorListActivity.class);
		tapRow(R.id.base_list, 0);
		SocketSensor page = open(SocketSensor.class);
		click(R.id.btn_delete);
		// No keeps the socket at the gateway.
		TestPhone.answer(page, R.string.delete_this_sensor, R.string.no);
		assertNotNull(TestPhone.gateway.sensor(7, 1));
		// a gateway that refuses the removal: its error, and the socket stays
		TestPhone.gateway.refuse(Codes.CODE_REMOVE_SENSOR);
		click(R.id.btn_delete);
		TestPhone.answer(page, R.string.delete_this_sensor, R.string.yes);
		// After Yes the refused removal shows the error alert, and the page and all three sockets
		// stay.
		TestPhone.answer(page, R.string.error_msg1, R.string.ok);
		assertFalse(page.isFinishing());
		assertEquals(3, helper.getNoOfSensors(7));
		TestPhone.gateway.refuse(null);
		click(R.id.btn_delete);
		TestPhone.answer(page, R.string.delete_this_sensor, R.string.yes);
		finished(page);
		assertNull(TestPhone.gateway.sensor(7, 1));
		back();
		// Only after the removal succeeds does the list lose the lamp.
		assertEquals("[Fan, Heater]", rowTitles(R.id.base_list).toString());
		assertEquals("[2|Fan, 4|Heater]", rows("SELECT channel_no, name FROM Sensor WHERE type = 7"));
		// its own panel goes, a group left empty goes, the other group keeps the rest
		assertEquals("[1||2, 1||4, 2|All|2]", rows("SELECT node_type, name, channels FROM SensorGroup WHERE type = 7 AND node_type <> 0 ORDER BY _id"));
	}

	@Test
	public void createAMeterGroupWithMembersNameAndPhoto() throws Exception {
		seed(6, 1, "Oven");
		seed(6, 2, "Fridge");
		seed(6, 3, "Washer");
		settings(R.id.c3, EMeter.class, EMeterSetting.class, 2, SettingGroupListActivity.class);
		assertEquals("[]", rowTitles(R.id.base_list).toString());
		click(R.id.bar_right_btn);
		final SettingGroupSelectActivity select = open(SettingGroupSelectActivity.class);
		assertEquals("[Oven, Fridge, Washer]", rowTitles(R.id.selectList).toString());
		// The save button with no row chosen starts nothing.
		click(R.id.bar_right_btn); // nothing chosen yet: no group to edit
		assertNull(shadowOf(select).peekNextStartedActivityForResult());
		tapRow(R.id.selectList, 0);
		tapRow(R.id.selectList, 2);
		// A chosen row shows the blue dot.
		assertEquals(R.drawable.dot_blue, rowIcon(R.id.selectList, 2, R.id.row_select_dot));
		click(R.id.bar_right_btn);
		final SettingGroupDetailActivity detail = open(SettingGroupDetailActivity.class);
		// The detail page lists only the chosen meters, Oven (row 0) and Washer (row 2).
		assertEquals("[Oven, Washer]", rowTitles(R.id.sensor_list).toString());
		TextView name = (TextView) detail.findViewById(R.id.edit_box).findViewById(R.id.edit);
		// A new group starts with the group_name text as its name.
		assertEquals(detail.getString(R.string.group_name), name.getText().toString());
		name.setText("Downstairs");
		Uri picture = picture(40, 30);
		click(R.id.group_photo);
		pick(picture);
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return size(detail.findViewById(R.id.group_photo)).equals("80x60");
			}
		});
		// pick pauses, stops and restarts the detail page, and the typed name must survive that.
		assertEquals("Downstairs", name.getText().toString());
		click(R.id.bar_right_btn);
		// Pops the detail page, then the select page, returning to the group list.
		back();
		back();
		assertEquals("[Downstairs]", rowTitles(R.id.base_list).toString());
		// the meters of the group lose their own panels
		assertEquals("[1|||2, 2|Downstairs|" + picture + "|1,3]", rows("SELECT node_type, name, image, channels FROM SensorGroup WHERE type = 6 AND node_type <> 0 ORDER BY _id"));
	}

	@Test
	public void editAMeterGroupsMembersAndName() {
		seed(6, 1, "Oven");
		seed(6, 2, "Fridge");
		seed(6, 3, "Washer");
		// group() removes the own panels of meters 1 and 2, leaving only Washer's.
		group(6, "Kitchen", 1, 2);
		settings(R.id.c3, EMeter.class, EMeterSetting.class, 2, SettingGroupListActivity.class);
		assertEquals("[Kitchen]", rowTitles(R.id.base_list).toString());
		tapRow(R.id.base_list, 0);
		open(SettingGroupSelectActivity.class);
		// Fridge (row 1) is a member already, so its dot is blue.
		assertEquals(R.drawable.dot_blue, rowIcon(R.id.selectList, 1, R.id.row_select_dot));
		// Tapping Fridge drops it, and tapping Washer (row 2) adds it, leaving Oven and Washer.
		tapRow(R.id.selectList, 1);
		tapRow(R.id.selectList, 2);
		click(R.id.bar_right_btn);
		SettingGroupDetailActivity detail = open(SettingGroupDetailActivity.class);
		assertEquals("[Oven, Washer]", rowTitles(R.id.sensor_list).toString());
		TextView name = (TextView) detail.findViewById(R.id.edit_box).findViewById(R.id.edit);
		assertEquals("Kitchen", name.getText().toString());
		name.setText("Cellar");
		click(R.id.bar_right_btn);
		back();
		back();
		assertEquals("[Cellar]", rowTitles(R.id.base_list).toString());
		// the washer joins the group and loses its panel, the fridge leaves it and gets one back
		assertEquals("[2|Cellar|1,3, 1||2]", rows("SELECT node_type, name, channels FROM SensorGroup WHERE type = 6 AND node_type <> 0 ORDER BY _id"));
	}

	@Test
	public void deleteAMeterGroupGivesItsMetersTheirPanelsBack() {
		seed(6, 1, "Oven");
		seed(6, 2, "Fridge");
		group(6, "Kitchen", 1, 2);
		settings(R.id.c3, EMeter.class, EMeterSetting.class, 2, SettingGroupListActivity.class);
		// the phone is turned first: the list made anew still hands the deletion on
		turn();
		tapRow(R.id.base_list, 0);
		open(SettingGroupSelectActivity.class);
		// Saving on the select page with the members unchanged opens the detail page.
		click(R.id.bar_right_btn);
		SettingGroupDetailActivity detail = open(SettingGroupDetailActivity.class);
		click(R.id.btn_delete);
		// No keeps the detail page open.
		TestPhone.answer(detail, R.string.delete_group, R.string.no);
		assertFalse(detail.isFinishing());
		click(R.id.btn_delete);
		TestPhone.answer(detail, R.string.delete_group, R.string.yes);
		back();
		back();
		assertEquals("[]", rowTitles(R.id.base_list).toString());
		// Both meters get a panel row back, and the group row is gone.
		assertEquals("[1||1, 1||2]", rows("SELECT node_type, name, channels FROM SensorGroup WHERE type = 6 AND node_type <> 0 ORDER BY _id"));
	}

	@Test
	public void aSocketGroupSavedWithAnEmptyNameGetsTheDefaultName() {
		seed(7, 1, "Lamp");
		seed(7, 2, "Fan");
		SettingGroupListActivity list = settings(R.id.c4, SocketActivity.class, SocketSetting.class, 2, SettingGroupListActivity.class);
		click(R.id.bar_right_btn);
		open(SettingGroupSelectActivity.class);
		tapRow(R.id.selectList, 0);
		tapRow(R.id.selectList, 1);
		click(R.id.bar_right_btn);
		open(SettingGroupDetailActivity.class);
		// The clear button empties the name before saving.
		top().findViewById(R.id.edit_box).findViewById(R.id.btn_clear_editbox).performClick();
		click(R.id.bar_right_btn);
		back();
		back();
		// An empty name is stored as the group_name text.
		assertEquals("[" + list.getString(R.string.group_name) + "]", rowTitles(R.id.base_list).toString());
		// a socket group goes before the master switch, and the sockets keep their own panels
		GroupList<Node> groups = helper.getSensorGroupList(7);
		assertEquals(Node.NODE_TYPE_GROUP, groups.get(groups.size() - 2).getType());
		assertEquals(Node.NODE_TYPE_MY_HOUSE, groups.get(groups.size() - 1).getType());
		assertEquals("[1||1, 1||2, 2|" + list.getString(R.string.group_name) + "|1,2]", rows("SELECT node_type, name, channels FROM SensorGroup WHERE type = 7 AND node_type <> 0 ORDER BY _id"));
	}

	// ---- steps

	/** A sensor as a finished registration leaves it: at the gateway, in the lists and the database. */
	private Sensor seed(int type, int ch, String name) {
		// The gateway learns the channel first, then SensorHelper, and the named sensor is passed
		// back through addSensor so it is stored under that name.
		TestPhone.gateway.addSensor(type, ch);
		helper.addSensor(type, ch, main);
		Sensor s = helper.getSensorByIndex(type, helper.getSensorIndex(type, ch));
		s.name = name;
		helper.addSensor(s);
		// Meter panels go after the first entry of list 6; socket panels go before the last entry
		// of list 7, which the socket group test checks is the my-house entry. Other types get no
		// panel.
		if (type == 6) {
			MeterNode node = new MeterNode(Node.NODE_TYPE_NODE);
			node.setChannelForNode(ch);
			helper.<MeterNode>getSensorGroupList(6).addAfterFirst(node);
		} else if (type == 7) {
			SocketNode node = new SocketNode(Node.NODE_TYPE_NODE);
			node.setChannelForNode(ch);
			helper.<SocketNode>getSensorGroupList(7).addBeforeLast(node);
		}
		return s;
	}

	/** A group as the group screens leave it: meters in a group have no panel of their own. */
	private void group(int type, String name, int... channels) {
		// Meter members lose their own panel when grouped; socket members keep theirs, as the
		// delete test's expected rows show.
		GroupList<Node> list = helper.getSensorGroupList(type);
		Node group = list.createGroupNode(type);
		group.setNameForGroup(name);
		for (int ch : channels) {
			group.addChannelToGroup(ch);
			if (type == 6) {
				list.deleteNodeChannel(ch);
			}
		}
		if (type == 6) {
			list.addAfterFirst(group);
		} else {
			list.addBeforeLast(group);
		}
	}

	/** Launch page, meter section, its settings; with no meter yet the prompt's OK opens the add page. */
	private EMeterSensor meterSettingsThenPrompt() {
		click(R.id.c3);
		open(EMeter.class);
		click(R.id.bar_right_btn);
		EMeterSetting setting = open(EMeterSetting.class);
		// With no meter the settings page shows the sensor_list_msg1 prompt; OK opens the sensor
		// list, and the list then starts the add page.
		TestPhone.answer(setting, R.string.sensor_list_msg1, R.string.ok);
		open(SensorListActivity.class);
		return open(EMeterSensor.class);
	}

	/** Launch page, a section's panel, its settings (title bar's right button), a row there. */
	private <T extends Activity> T settings(int panel, Class<? extends Activity> section,
			Class<? extends Activity> settings, int row, Class<T> cls) {
		// panel is the id of the section's entry on the launch page.
		click(panel);
		open(section);
		click(R.id.bar_right_btn);
		open(settings);
		tapRow(R.id.base_list, row);
		return open(cls);
	}

	private SensorListActivity meterList() {
		return settings(R.id.c3, EMeter.class, EMeterSetting.class, 0, SensorListActivity.class);
	}

	private void connected(final SensorActivity page) {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				// An alert also ends the wait, so a failed connection fails on assertNull at once
				// instead of running the 20 s timeout.
				return page.getString(R.string.sensor_status_ok).equals(text(R.id.status_msg)) || TestPhone.dialog() != null;
			}
		});
		assertNull(TestPhone.dialog());
	}

	/** Waits until the background tasks started so far have ended (AsyncTask runs them in turn). */
	private void backgroundDone() {
		// A one-element array is used because the anonymous task cannot assign a local variable.
		final boolean[] ran = {false};
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				ran[0] = true;
				return null;
			}
		}.execute();
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return ran[0];
			}
		});
	}

	private void finished(final Activity a) {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	/** A small PNG in the app's files, as the gallery hands it over. */
	private Uri picture(int w, int h) throws Exception {
		// Every pixel is set to one colour so the file is a complete image; each call writes the
		// same picture.png again.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, Color.ORANGE.getRGB());
			}
		}
		File f = new File(main.getFilesDir(), "picture.png");
		ImageIO.write(img, "png", f);
		return Uri.fromFile(f);
	}

	/** The top screen asked the gallery for a picture: the picker covers it and answers with this one. */
	private void pick(Uri picture) {
		IntentForResult r = shadowOf(top()).getNextStartedActivityForResult();
		// The screen must have asked for the gallery's image picker, not some other activity.
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, r.intent.getData());
		ActivityController<? extends Activity> c = screens.peek();
		// The picker covering the screen is played as pause, stop and restart, and the result is
		// delivered before resume, the order Android uses.
		c.pause().stop();
		c.restart();
		shadowOf(c.get()).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picture));
		c.resume();
	}

	/** The phone is turned: the top screen is made anew from its saved state. */
	private Activity turn() {
		// recreate runs the save, destroy and create cycle on the same controller, so the screens
		// stack stays valid.
		screens.peek().recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	private Activity top() {
		return screens.isEmpty() ? main : screens.peek().get();
	}

	/** Follows the screen the top one started: the top one pauses and stops, the new one starts. */
	private <T extends Activity> T open(Class<T> cls) {
		// getNext consumes the request, so the same start is never opened twice.
		IntentForResult r = shadowOf(top()).getNextStartedActivityForResult();
		assertNotNull("nothing started", r);
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		ActivityController<? extends Activity> below = screens.peek();
		ActivityController<T> c = Robolectric.buildActivity(cls, r.intent);
		// The screen below pauses before the new one is set up and stops only after it has
		// resumed, matching Android's order.
		if (below != null) {
			below.pause();
		}
		c.setup();
		if (below != null) {
			below.stop();
		}
		screens.push(c);
		starts.push(r);
		// Runs what the new screen posted during start-up before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The top screen has finished: the one below comes back (with the result, if it asked for one). */
	private Activity back() {
		ActivityController<? extends Activity> done = screens.pop();
		IntentForResult r = starts.pop();
		// Only a screen that called finish may be popped.
		assertTrue(done.get().isFinishing());
		done.pause();
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null) {
			below.restart();
			if (r.requestCode >= 0) {
				// The result reaches the screen below between restart and resume, as on a phone.
				shadowOf(below.get()).receiveResult(r.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			}
			below.resume();
		}
		// The finished screen stops and is destroyed only after the one below has resumed.
		done.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	private void click(int id) {
		View v = top().findViewById(id);
		// A hidden view fails the test instead of being clicked; performClick returns false when
		// no listener is set.
		assertTrue(v.isShown());
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	private void tapRow(int listId, int pos) {
		ListView l = (ListView) top().findViewById(listId);
		// Child indexes count from the first visible row; a row that is not laid out is built from
		// the adapter instead, and its position doubles as the item id.
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		l.performItemClick(row != null ? row : l.getAdapter().getView(pos, null, l), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rowTitles(int listId) {
		ListView l = (ListView) top().findViewById(listId);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each row is built fresh through the adapter with no view to reuse, so rows scrolled
			// off screen are counted too.
			r.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.row_title)).getText().toString());
		}
		return r;
	}

	private int rowIcon(int listId, int pos, int iconId) {
		ListView l = (ListView) top().findViewById(listId);
		ImageView icon = (ImageView) l.getAdapter().getView(pos, null, l).findViewById(iconId);
		// Returns the resource id the icon's drawable was loaded from.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static String size(View v) {
		// The view must be an ImageView holding a BitmapDrawable; size reports the bitmap's own
		// pixels, not the view's.
		Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	/** Rows of the app's database, columns joined with '|'. */
	private static String rows(String sql) {
		try {
			// Reads the private dbOpenHelper of DBHelper, so the query runs on the same database
			// the app writes.
			Field f = DBHelper.class.getDeclaredField("dbOpenHelper");
			f.setAccessible(true);
			SQLiteDatabase db = ((SQLiteOpenHelper) f.get(DBHelper.getInstance())).getReadableDatabase();
			Cursor c = db.rawQuery(sql, null);
			List<String> r = new ArrayList<String>();
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A SQL null comes back from getString as null and is appended as the text
					// "null", which is why checks such as "1|...|null|..." work.
					b.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				r.add(b.toString());
			}
			c.close();
			return r.toString();
		} catch (Exception e) {
			// Wraps reflection and SQL exceptions so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
