/*
 * Shows the wind readings of one weather sensor, chosen by its position in WeatherSensorList.
 * onCreateView inflates the layout, reads that position into pos and passes root to
 * initDataOnFragment from SensorDetailFragment. initView overrides the parent to fill a two-by-two
 * grid with titles, a question-mark placeholder and the configured speed unit. fillData overrides
 * the parent to resolve the sensor. It then writes the direction text and a needle image rotated
 * for that direction, and replaces only the value text of each of the four cells through
 * setRowValues.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class WindFragment extends SensorDetailFragment {
	private final String TAG = "WindFragment";
	private static final String ARGS = "args";

	// return a new instance of WindFragment
	static public WindFragment newInstance(int sensor_pos) {
		WindFragment f = new WindFragment();

		Bundle args = new Bundle();
		args.putInt(ARGS, sensor_pos);
		f.setArguments(args);
		// Unlike the weekly view, the index here is the sensor position itself.
		f.fragment_index = sensor_pos;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = (ViewGroup) inflater.inflate(R.layout.wind_fragment, null);
		pos = 0;
		if (getArguments() != null)
			pos = getArguments().getInt(ARGS);

		setupView(root);
		return root;
	}

	private void setupView(ViewGroup root) {
		initDataOnFragment(root);

	}

	@Override
	protected void initView(ViewGroup root) {

		// One unit label, taken from the gateway's wind speed setting, is shared by all four
		// cells.
		String u = WeatherHelper.getInstance().getWindSpeedUnitInString(
				Gateway.getInstance().getWindspeedUnit());
		// The grid is r1 c1 average speed, r1 c2 gust, r2 c1 maximum average and r2 c2 maximum
		// gust.
		setRowValues(root, R.id.r1, R.id.c1, getString(R.string.ave_speed),
				getString(R.string.question_mark), u);
		setRowValues(root, R.id.r1, R.id.c2, getString(R.string.gust),
				getString(R.string.question_mark), u);
		setRowValues(root, R.id.r2, R.id.c1, getString(R.string.max_ave),
				getString(R.string.question_mark), u);
		setRowValues(root, R.id.r2, R.id.c2, getString(R.string.max_gust),
				getString(R.string.question_mark), u);

	}

	/**
	 * Finds cell cellId inside row rowId; a null title or unit leaves that TextView as it is.
	 */
	private void setRowValues(ViewGroup root, int rowId, int cellId, String title,
			String value, String unit) {
		ViewGroup vg = (ViewGroup) root.findViewById(rowId);
		ViewGroup cell = (ViewGroup) vg.findViewById(cellId);
		TextView txt;
		if (title != null) {
			txt = (TextView) cell.findViewById(R.id.title);
			txt.setText(title);
		}
		// The value text is written on every call, including fillData's calls that pass null title
		// and unit.
		txt = (TextView) cell.findViewById(R.id.value);
		txt.setText(value);
		if (unit != null) {
			txt = (TextView) cell.findViewById(R.id.unit);
			txt.setText(unit);
		}

	}

	@Override
	public void fillData() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherHelper whelper = WeatherHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();

		// The list entry supplies the type and index used to look up the actual Sensor.
		WeatherSensorList.Data d = sensors.get(pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);

		Common.logWithTID(TAG,
				"has updated data, refresh screen info");

		// The direction field is cast to int, dropping any fraction. The same number drives both
		// the text lookup and the needle's rotation steps.
		int dir_no = (int) helper.getWindSpeedField(sensor, SensorHelper.WIND_FIELD_DIRECTION);
		String dir = whelper.getSensorWindDirectionInString(getActivity(),
				dir_no);
		TextView direction = (TextView) root.findViewById(R.id.direction);
		direction.setText(dir);

		// Rotate the needle by 22.5 degrees per direction step
		Bitmap bMap = BitmapFactory.decodeResource(getResources(),
				R.drawable.needle);

		Common.logWithTID(TAG, ".fillData: bMap' w = "
				+ bMap.getWidth() + ", h = " + bMap.getHeight());

		ImageView needle = (ImageView) root.findViewById(R.id.needle);

		// Direction 0 shows the source bitmap unrotated and skips the extra bitmap copies.
		if (dir_no == 0) {
			needle.setImageBitmap(bMap);
		} else {
			Matrix matrix = new Matrix();
			// For example, step 4 gives 90 degrees and step 6 gives 135 degrees.
			matrix.postRotate(22.5f * dir_no);
			// A rotation that is not a multiple of 90 degrees grows the bounding box: a 100x100
			// needle at 45 degrees becomes about 141x141. The crop below then starts at
			// (141-100)/2 = 20 on each axis to get back to 100x100.
			Bitmap bMapR = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
					bMap.getHeight(), matrix, true);

			Common.logWithTID(TAG, ".fillData: bMapR' w = "
					+ bMapR.getWidth() + ", h = "
					+ bMapR.getHeight());

			// take the central rectangle
			Bitmap scaled = Bitmap.createBitmap(bMapR,
					(bMapR.getWidth() - bMap.getWidth()) / 2,
					(bMapR.getHeight() - bMap.getHeight()) / 2, bMap
							.getWidth(), bMap.getHeight());
			// In both branches the needle image keeps the source bitmap's size and stays centred.
			needle.setImageBitmap(scaled);
		}

		// Wind speed
		String avg = whelper.getSensorWindSpeedInString(helper
				.getWindSpeedField(sensor, SensorHelper.WIND_FIELD_AVG));
		// Null title and unit keep the labels set by initView, so only the reading changes.
		setRowValues(root, R.id.r1, R.id.c1, null, avg, null);
		String gust = whelper.getSensorWindSpeedInString(helper
				.getWindSpeedField(sensor, SensorHelper.WIND_FIELD_GUST_AVG));
		// The gust cell reads the gust average field.
		setRowValues(root, R.id.r1, R.id.c2, null, gust, null);
		String max = whelper.getSensorWindSpeedInString(helper
				.getWindSpeedField(sensor, SensorHelper.WIND_FIELD_MAX));
		setRowValues(root, R.id.r2, R.id.c1, null, max, null);
		String gmax = whelper.getSensorWindSpeedInString(helper
				.getWindSpeedField(sensor, SensorHelper.WIND_FIELD_GUST_MAX));
		// The maximum gust cell reads the gust maximum field.
		setRowValues(root, R.id.r2, R.id.c2, null, gmax, null);

	}

}
