package hk.com.melvavex.lib.iconnectpro.weather;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

public class DetailFragment extends ForecastFragment {
    private static final String ARGS = "args";

    public static DetailFragment newInstance(int pos) {
        DetailFragment f = new DetailFragment();
        Bundle b = new Bundle();
        b.putInt(ARGS, pos);
        f.setArguments(b);
        // Set before attachment, matching the daily fragment's value.
        f.fragment_index = 0;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the layout root's own layout parameters are not applied.
        root = (ViewGroup) inflater.inflate(R.layout.detail_fragment, null);
        // Missing arguments fall back to the first location.
        pos = getArguments() != null ? getArguments().getInt(ARGS) : 0;
        // Makes the first refreshIfNeeded draw unconditionally.
        toShow = true;
        unit = Gateway.getInstance().getTempUnit();
        setupView(root);
        return root;
    }

    private void setupView(ViewGroup root) {
        final LocationList locList = LocationList.getInstance();
        loc = locList.get(pos);
        // Data-less copy used only to detect a change at this position in the live list.
        loc = new Location(loc.continent, loc.country, loc.region, loc.city);
        TextView tv = (TextView) root.findViewById(R.id.city_name);
        // Unlike the daily view, no temperature placeholders are set, so those fields keep the
        // layout's contents until a draw succeeds.
        tv.setText(loc.getCityName());

        ImageView iv = (ImageView) root.findViewById(R.id.view_bg);
        Common.OnReturnListener l = new Common.OnReturnListener() {
            @Override
            public void onReturn(Object ret) {
                refreshIfNeeded();
            }
        };
        // The draw waits for this callback because the bitmaps below are sized from the image
        // views.
        Common.setupViewWhenReady(iv, l);
    }

    @Override
    public void refreshIfNeeded() {
        final LocationList locList = LocationList.getInstance();
        // The size check guards the comparison from indexing past a shortened list.
        boolean notChanged = locList.size() > pos && loc.equal(locList.get(pos));
        if (toShow || !notChanged || unit != Gateway.getInstance().getTempUnit()) {
            // loc now points at the live entry, so its data is the current forecast.
            loc = locList.get(pos);
            ForecaData data = loc.data;
            ForecaData.DData item = data.getCurrent();
            // A forecast that failed or has no rows has no current day: the rows stay empty.
            if (item == null)
                return;
            WeatherHelper helper = WeatherHelper.getInstance();

            TextView tv = (TextView) root.findViewById(R.id.current_temp);
            tv.setText(helper.getTempInString(getActivity(), item.ctemp));
            tv = (TextView) root.findViewById(R.id.low_temp);
            tv.setText("L: " + helper.getTempInString(getActivity(), item.ltemp));
            tv = (TextView) root.findViewById(R.id.high_temp);
            tv.setText("H: " + helper.getTempInString(getActivity(), item.htemp));

            ImageView iv = (ImageView) root.findViewById(R.id.view_bg);
            Bitmap bm = Common.getDrawable(getActivity(),
                    WCodeTable.getInstance().getDetailFilename(item.wcode, item.isDay),
                    iv.getWidth(), iv.getHeight());
            iv.setImageBitmap(bm);
            iv = (ImageView) root.findViewById(R.id.wcode_image);
            bm = Common.getRaw(getActivity(), WCodeTable.getInstance().getWCodeFilename(item.wcode, item.isDay),
                    iv.getWidth(), iv.getHeight());
            iv.setImageBitmap(bm);

            tv = (TextView) root.findViewById(R.id.status_msg);
            // Text description looked up from the same weather code that picks the images.
            tv.setText(WCodeTable.getInstance().getCodeDesc(item.wcode));

            // Feels-like, dew point and visibility are read from the forecast object, not from the
            // day entry.
            fillRowData((ViewGroup) root.findViewById(R.id.r1), getString(R.string.feels_like),
                    helper.getTempInString(getActivity(), data.feels_like));
            fillRowData((ViewGroup) root.findViewById(R.id.r2), getString(R.string.uv_index),
                    helper.getUVIInString(item.uvi));
            fillRowData((ViewGroup) root.findViewById(R.id.r3), getString(R.string.dew_point),
                    helper.getTempInString(getActivity(), data.dew_point));
            fillRowData((ViewGroup) root.findViewById(R.id.r4), getString(R.string.visibility),
                    helper.getVisibilityInString(data.visibility));
            // Sunrise and sunset come from the current day and are formatted as 12-hour times.
            fillRowData((ViewGroup) root.findViewById(R.id.r5), getString(R.string.sunrise),
                    Common.getHHMMInAMPM(getActivity(), item.sunRise));
            fillRowData((ViewGroup) root.findViewById(R.id.r6), getString(R.string.sunset),
                    Common.getHHMMInAMPM(getActivity(), item.sunSet));

            // Skipped when there is no current day, so toShow stays set and a later call retries
            // the draw.
            toShow = false;
            unit = Gateway.getInstance().getTempUnit();
        }
    }

    /**
     * Writes a label and an already formatted value into one two-column row.
     */
    private void fillRowData(ViewGroup vg, String title, String value) {
        TextView tv = (TextView) vg.findViewById(R.id.c1);
        tv.setText(title);
        tv = (TextView) vg.findViewById(R.id.c2);
        tv.setText(value);
    }
}
