/*
 * Detail screen for one energy meter, or for the whole-house total when channelNo is -1. The
 * channel comes from an intent extra or from saved state, and onUpdateInfo fills the name, usage,
 * share-of-total text and partial colour bar from SensorHelper. It then passes the Meter, or null
 * for the total, to three stacked detail panels. Those panels slide vertically. Their Y offsets
 * and scroll distances are held in fields that initView sets once the header has been laid out.
 * Each scroll method toggles its panel, animates it, and in every frame shifts the panels below by
 * the same amount and resizes the container to fit.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.AnimationCallback;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.GetSensorDataActivity;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class EMeterPanelDetail extends GetSensorDataActivity {

    /**
     * Each detail panel gets one of these through addCallback; setupView uses them to chain
     * panel1's button to panel2 and panel2's button to panel3.
     */
    public interface PanelCallback {
        /*
         * Callback when panel is clicked for toggle switch
         */
        public void onPanelClick();
        /*
         * Callback when button is clicked
         */
        public void onButtonClick();
    }
    /**
     * Row height in dp, used to size panel3's scroll distance: 3.3 × 25 = 82.5, cut to 82 dp.
     */
    private static final int XML_EMETER_PANEL_ROW_HEIGHT = 25;
    /**
     * Shadow-line size in dp; multiplied by 12 or 5, it sets how far one panel's position is
     * pulled back against the one above it.
     */
    private static final int XML_SHADOW_LINE = 1;
    private TextView name;
    private ImageView image;
    private TextView value;
    private TextView title;
    private TextView status;
    private ImageView arrow;
    private EMeterPanelDetail1 panel1;
    /**
     * Each expanded flag is toggled before its animation starts, and its new value picks whether
     * the panel slides down or up.
     */
    private boolean panel1Expanded;
    private int panel1Y;    // panel1 Y position
    private int panel1S;    // panel1's pixels to scroll
    private EMeterPanelDetail2 panel2;
    private boolean panel2Expanded;
    private int panel2Y;    // panel2 Y position
    private int panel2S;    // panel2's pixels to scroll
    private EMeterPanelDetail3 panel3;
    private boolean panel3Expanded;
    private int panel3Y;    // panel3 Y position
    private int panel3S;    // panel3's pixels to scroll
    /**
     * Header height measured in initView; adjustPanelViewHeight never makes the container shorter
     * than this.
     */
    private int panelMinH;
    private ImageView bar;
    /**
     * -1 selects the aggregated whole-house view. With no extra and no saved state, the field
     * keeps its default of 0.
     */
    private int channelNo;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.emeter_panel_detail);

        setupTitleBar(R.string.energy_meter);

        setupView();

        if (icicle != null) {
            channelNo = icicle.getInt(getString(R.string.channel));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(getString(R.string.channel), channelNo);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();

        // The intent survives stop and start, so the extra is removed after it is read; a later
        // onStart then keeps the current or restored channelNo instead of reading the extra again.
        if (intent.hasExtra(getString(R.string.channel))) {
            channelNo = intent.getIntExtra(getString(R.string.channel), -1);
            // remove extra
            intent.removeExtra(getString(R.string.channel));
        }

        SensorHelper helper = SensorHelper.getInstance();

        if (channelNo != -1) {
            // get the sensor by channel number
            int idx = helper.getSensorIndex(SensorHelper.TYPE_METER, channelNo);
            Meter m = (Meter)helper.getSensorByIndex(SensorHelper.TYPE_METER, idx);
            name.setText(m.name);
            image.setImageBitmap(m.getImage());
        } else {
            // get aggregated data
            name.setText(getString(R.string.total));
            image.setImageResource(R.drawable.house);
            title.setText(getString(R.string.total_usage));
        }

        // Fills the screen at once from the data SensorHelper already holds, before any new data
        // is fetched.
        onUpdateInfo(channelNo);

        // start getting sensor's data
        startGetData(SensorHelper.TYPE_METER);
    }

    /*
     * Updates the information on screen from SensorHelper
     */
    @Override
    protected void onUpdateInfo(int channel) {
        super.onUpdateInfo(channel);

        SensorHelper helper = SensorHelper.getInstance();
        // The house total, which is the denominator for every meter's share and the value shown in
        // the aggregate view.
        float total = helper.getTotalFromEMeter(SensorHelper.EMETER_USAGE_SINCE);
        float percent;

        if (channelNo != -1) {
            // get the sensor by channel number
            int idx = helper.getSensorIndex(SensorHelper.TYPE_METER, channelNo);
            Meter m = (Meter)helper.getSensorByIndex(SensorHelper.TYPE_METER, idx);
            float usage = m.meter.kwh;
            // Share of the total in percent, e.g. usage 250 of total 1000 gives 25; 0 while the
            // total is 0.
            percent = total > 0 ? usage * 100 / total : 0;
            logger.debug("EMeterPanelDetail: Usage = " + usage + ", mark = " + m.status_mask);
            // Numbers are shown only when status_mask equals STATUS_CONNECTED exactly; any other
            // mask shows question marks. The panels still get the Meter.
            if (m.status_mask == Sensor.STATUS_CONNECTED) {
                // Usage is shown divided by 100 to one decimal; for example, a kwh of 1234
                // displays as 12.3.
                value.setText(String.format("%.1f", usage / 100));
                title.setText(String.format("%.0f%% %s", percent, getString(R.string.of_total)));
            } else {
                value.setText("?");
                title.setText(String.format("?%% %s", getString(R.string.of_total)));
            }
            panel1.updateInfo(m);
            panel2.updateInfo(m);
            panel3.updateInfo(m);
        } else {
            // get aggregated data
            value.setText(String.format("%.1f", total / 100));
            // The total counts as its own 100 percent, so the colour bar is drawn at full width.
            percent = 100;
            panel1.updateInfo(null);
            panel2.updateInfo(null);
            panel3.updateInfo(null);
        }

        // percent is 0 to 100
        Bitmap b = Common.getPartialWidthImage(EMeterPanelDetail.this, R.drawable.color_bar_blue, percent);
        bar.setImageBitmap(b);
    }

    /**
     * Caches the views and wires the panel callbacks. A click on the header panel toggles panel1,
     * and panel3's button does nothing. initView is deferred until the header is ready because
     * view heights read as 0 before layout.
     */
    private void setupView() {
        View panel = findViewById(R.id.group_panel);
        name = (TextView)findViewById(R.id.name);
        image = (ImageView)findViewById(R.id.sensor_image);
        value = (TextView)findViewById(R.id.value);
        title = (TextView)findViewById(R.id.title);
        status = (TextView)findViewById(R.id.label1);
        arrow = (ImageView)panel.findViewById(R.id.arrow);
        bar = (ImageView)findViewById(R.id.color_bar);

        // set up the sliding panels
        panel1 = (EMeterPanelDetail1)findViewById(R.id.panel1);
        panel1.addCallback(new PanelCallback() {
            @Override
            public void onButtonClick() {
                scrollPanel2();
            }
            @Override
            public void onPanelClick() {
                scrollPanel1();
            }
        });
        panel1Expanded = false;

        panel2 = (EMeterPanelDetail2)findViewById(R.id.panel2);
        panel2.addCallback(new PanelCallback() {
            @Override
            public void onButtonClick() {
                scrollPanel3();
            }
            @Override
            public void onPanelClick() {
                scrollPanel2();
            }
        });
        panel2Expanded = false;

        panel3 = (EMeterPanelDetail3)findViewById(R.id.panel3);
        panel3.addCallback(new PanelCallback() {
            @Override
            public void onButtonClick() {
            }
            @Override
            public void onPanelClick() {
                scrollPanel3();
            }
        });
        panel3Expanded = false;

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollPanel1();
            }
        });

        // set up after panel is ready
        Common.OnReturnListener cb = new Common.OnReturnListener() {
            @Override
            public void onReturn(Object object) {
                initView();
            }
        };
        Common.setupViewWhenReady(panel, cb);
    }

    /**
     * Sets the container height to the largest of panelMinH and each panel's bottom edge (Y plus
     * height). For example, with panelMinH 300 and bottoms at 280, 350 and 320, the height becomes
     * 350. setViewHeight is called only when the height changes.
     */
    private void adjustPanelViewHeight() {
        View panel = findViewById(R.id.panel);
        int nh;
        if (panel1Y + panel1.getHeight() > panelMinH) {
            nh = panel1Y + panel1.getHeight();
        } else {
            nh = panelMinH;
        }
        if (nh <= panel2Y + panel2.getHeight()) {
            nh = panel2Y + panel2.getHeight();
        }
        if (nh <= panel3Y + panel3.getHeight()) {
            nh = panel3Y + panel3.getHeight();
        }
        logger.debug("panel1' Y = (" + panel1Y + ") + panel1' H = (" + panel1.getHeight() + ") >? panel' minH = (" + panelMinH + ")");
        logger.debug("  --> nh = " + nh);
        if (nh != panel.getHeight()) {
            Common.setViewHeight(panel, nh);
        }
    }

    /**
     * Computes each panel's resting Y from the measured header height and panel heights, in px.
     * For example, at 1 px per dp with a header of 400, panel1Y = 400 − 104 − 12 = 284.
     */
    private void initView() {
        View panel = findViewById(R.id.group_panel);
        panelMinH = panel.getHeight();
        panel1S = Common.dpToPixel(getResources(), 104);
        panel1Y = panelMinH - panel1S - Common.dpToPixel(getResources(), XML_SHADOW_LINE * 12);
        Common.setViewY(panel1, -1, -1, panel1Y, false);

        logger.debug("initial: panel' minH = (" + panelMinH + ")");
        logger.debug("initial: panel1' ScrollH = (" + panel1S + "), Y = (" + panel1Y + ")");

        panel2S = Common.dpToPixel(getResources(), 104);
        // panel2 is placed from panel1's Y, its own height, its 104 dp scroll distance and the 12
        // dp shadow offset.
        panel2Y = panel1Y + panel2.getHeight() - panel2S - Common.dpToPixel(getResources(), XML_SHADOW_LINE * 12);
        Common.setViewY(panel2, -1, -1, panel2Y, false);

        // position of panel3 needs to be below panel2 edge
        panel3S = Common.dpToPixel(getResources(), (int)(3.3 * XML_EMETER_PANEL_ROW_HEIGHT));
        // Puts panel3's bottom edge 5 dp above panel2's bottom edge.
        panel3Y = panel2Y + panel2.getHeight() - panel3.getHeight() - Common.dpToPixel(getResources(), XML_SHADOW_LINE * 5);
        Common.setViewY(panel3, -1, -1, panel3Y, false);

        adjustPanelViewHeight();
    }

    private void scrollPanel1() {
        // Toggling first means the branch below animates toward the new state: expanding moves the
        // panel down by panel1S, and collapsing moves it back up.
        panel1Expanded = !panel1Expanded;

        AnimationCallback cb = new AnimationCallback() {
            @Override
            public void cb(float interpolatedTime, int newY) {
                // Runs for each animation frame with the panel's new Y. The panels below move by
                // the same difference, so the stack stays in step, and the container is resized on
                // every frame.
                if (panel1Y != newY) {
                    int diff = panel1Y - newY;
                    panel1Y = newY;
                    panel2Y -= diff;
                    Common.setViewY(panel2, -1, -1, panel2Y, false);
                    panel3Y -= diff;
                    Common.setViewY(panel3, -1, -1, panel3Y, false);
                    adjustPanelViewHeight();

                    logger.debug("panel1 Y = (" + panel1Y + ")");
                }
            }
        };

        if (panel1Expanded) {
            status.setText(getString(R.string.socket_panel_msg2));
            arrow.setImageResource(R.drawable.black_arrow_up);

            logger.debug("move panel1 Y from (" + panel1Y + ") to (" + (panel1Y + panel1S) + ")");
            Common.animateMoveToY(panel1, -1, -1, false, panel1Y, panel1Y + panel1S, 800, cb);
        } else {
            status.setText(getString(R.string.socket_panel_msg1));
            arrow.setImageResource(R.drawable.black_arrow_down);

            logger.debug("move panel1 Y from (" + panel1Y + ") to (" + (panel1Y - panel1S) + ")");
            Common.animateMoveToY(panel1, -1, -1, false, panel1Y, panel1Y - panel1S, 800, cb);
        }
    }

    private void scrollPanel2() {
        panel2Expanded = !panel2Expanded;

        AnimationCallback cb = new AnimationCallback() {
            @Override
            public void cb(float interpolatedTime, int newY) {
                if (panel2Y != newY) {
                    int diff = panel2Y - newY;
                    panel2Y = newY;

                    panel3Y -= diff;
                    Common.setViewY(panel3, -1, -1, panel3Y, false);
                    adjustPanelViewHeight();

                    logger.debug("panel1 Y = (" + panel2Y + ")");
                }
            }
        };

        // panel1's arrow shows panel2's state, because panel2 is opened from panel1's button.
        panel1.setArrow(panel2Expanded);

        if (panel2Expanded) {
            logger.debug("move panel2 Y from (" + panel2Y + ") to (" + (panel2Y + panel2S) + ")");
            Common.animateMoveToY(panel2, -1, -1, false, panel2Y, panel2Y + panel2S, 800, cb);
        } else {
            logger.debug("move panel2 Y from (" + panel2Y + ") to (" + (panel2Y - panel2S) + ")");
            Common.animateMoveToY(panel2, -1, -1, false, panel2Y, panel2Y - panel2S, 800, cb);
        }
    }

    private void scrollPanel3() {
        panel3Expanded = !panel3Expanded;

        AnimationCallback cb = new AnimationCallback() {
            @Override
            public void cb(float interpolatedTime, int newY) {
                if (panel3Y != newY) {
                    // No panel lies below panel3, so each frame only records its Y and resizes the
                    // container.
                    panel3Y = newY;
                    adjustPanelViewHeight();

                    logger.debug("panel3 Y = (" + panel3Y + ")");
                }
            }
        };

        // panel2's arrow shows panel3's state, because panel3 is opened from panel2's button.
        panel2.setArrow(panel3Expanded);

        if (panel3Expanded) {
            logger.debug("move panel3 Y from (" + panel3Y + ") to (" + (panel3Y + panel3S) + ")");
            Common.animateMoveToY(panel3, -1, -1, false, panel3Y, panel3Y + panel3S, 800, cb);
        } else {
            logger.debug("move panel3 Y from (" + panel3Y + ") to (" + (panel3Y - panel3S) + ")");
            Common.animateMoveToY(panel3, -1, -1, false, panel3Y, panel3Y - panel3S, 800, cb);
        }
    }
}
