/*
 * Shows one saved location's current-day forecast: temperatures, a background and weather icon,
 * and four rows for the parts of the day. newInstance stores the location's position in the
 * arguments, and onCreateView reads it back and draws placeholders. Once the background view has
 * its size, a callback calls refreshIfNeeded. That method redraws only on first show, when the
 * location at that position has changed, or when the temperature unit setting differs from the one
 * last drawn. It compares the kept copy, toShow and unit, then updates them after a full redraw.
 */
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

public class DailyFragment extends ForecastFragment {
    /**
     * Bundle key under which the location position survives fragment re-creation.
     */
    private static final String ARGS = "args";

    public static DailyFragment newInstance(int pos) {
        DailyFragment f = new DailyFragment();
        Bundle b = new Bundle();
        b.putInt(ARGS, pos);
        f.setArguments(b);
        // Set on the fragment before it is attached, alongside the position in the arguments.
        f.fragment_index = 0;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // here.
        root = (ViewGroup) inflater.inflate(R.layout.daily_fragment, null);
        // With no arguments the fragment falls back to the first location.
        pos = getArguments() != null ? getArguments().getInt(ARGS) : 0;
        // Forces the first refreshIfNeeded to draw even though nothing has changed yet.
        toShow = true;
        unit = Gateway.getInstance().getTempUnit();
        setupView(root);
        return root;
    }

    private void setupView(ViewGroup root) {
        final LocationList locList = LocationList.getInstance();
        loc = locList.get(pos);
        // Keeps a copy built only from continent, country, region and city, so later comparisons
        // with the live list entry test identity fields rather than the same object.
        loc = new Location(loc.continent, loc.country, loc.region, loc.city);
        TextView tv = (TextView) root.findViewById(R.id.city_name);
        tv.setText(loc.getCityName());

        tv = (TextView) root.findViewById(R.id.high_temp);
        // The question marks stay until a forecast with a current day is drawn.
        tv.setText("H: ?" + getString(R.string.degree));
        tv = (TextView) root.findViewById(R.id.low_temp);
        tv.setText("L: ?" + getString(R.string.degree));
        tv = (TextView) root.findViewById(R.id.current_temp);
        tv.setText("?" + getString(R.string.degree));

        ImageView iv = (ImageView) root.findViewById(R.id.view_bg);
        Common.OnReturnListener l = new Common.OnReturnListener() {
            @Override
            public void onReturn(Object ret) {
                refreshIfNeeded();
            }
        };
        // The first real draw is started from this callback rather than directly, because
        // refreshIfNeeded sizes its bitmaps from the image views' width and height.
        Common.setupViewWhenReady(iv, l);
    }

    @Override
    public void refreshIfNeeded() {
        final LocationList locList = LocationList.getInstance();
        // The size check comes first so that a shorter list counts as changed instead of indexing
        // past its end.
        boolean notChanged = locList.size() > pos && loc.equal(locList.get(pos));
        if (toShow || !notChanged || unit != Gateway.getInstance().getTempUnit()) {
            // From here loc is the live entry carrying the forecast data, no longer the data-less
            // copy.
            loc = locList.get(pos);
            ForecaData data = loc.data;
            ForecaData.DData item = data.getCurrent();
            // A forecast that failed or has no rows has no current day: the placeholders stay.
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
            // Bitmaps are decoded at the view's current width and height.
            Bitmap bm = Common.getDrawable(getActivity(), WCodeTable.getInstance().getDailyFilename(item.wcode, item.isDay),
                    iv.getWidth(), iv.getHeight());
            iv.setImageBitmap(bm);
            iv = (ImageView) root.findViewById(R.id.wcode_image);
            bm = Common.getRaw(getActivity(), WCodeTable.getInstance().getWCodeFilename(item.wcode, item.isDay),
                    iv.getWidth(), iv.getHeight());
            iv.setImageBitmap(bm);

            // session indices 0 to 3 feed the morning, afternoon, evening and night rows in that
            // fixed order.
            fillSessionData((ViewGroup) root.findViewById(R.id.r1), getString(R.string.morning),
                    item.session[0]);
            fillSessionData((ViewGroup) root.findViewById(R.id.r2), getString(R.string.afternoon),
                    item.session[1]);
            fillSessionData((ViewGroup) root.findViewById(R.id.r3), getString(R.string.evening),
                    item.session[2]);
            fillSessionData((ViewGroup) root.findViewById(R.id.r4), getString(R.string.night),
                    item.session[3]);

            // Reached only after a full draw, so the early return for a missing current day leaves
            // toShow set and the next call tries again.
            toShow = false;
            unit = Gateway.getInstance().getTempUnit();
        }
    }

    /**
     * Fills one part-of-day row: title, small weather icon, temperature and precipitation
     * percentage.
     */
    private void fillSessionData(ViewGroup vg, String title, ForecaData.DDataSession item) {
        WeatherHelper helper = WeatherHelper.getInstance();
        TextView tv = (TextView) vg.findViewById(R.id.c1);
        tv.setText(title);
        // A part of the day missing from the session feed leaves its row empty but for the title.
        if (item == null)
            return;
        ImageView iv = (ImageView) vg.findViewById(R.id.c2);
        Bitmap bm = Common.getRaw(getActivity(),
                WCodeTable.getInstance().getWeatherCodeSmallFilename(item.wcode, item.isDay),
                iv.getWidth(), iv.getHeight());
        iv.setImageBitmap(bm);
        tv = (TextView) vg.findViewById(R.id.c3);
        tv.setText(helper.getTempInString(getActivity(), item.temp));
        tv = (TextView) vg.findViewById(R.id.c4);
        tv.setText(helper.getPercentInString(item.precip));
    }
}
