/*
 * Edits the meter tariff: a currency, rate 1 with a from/to time window, and rate 2 whose window
 * is rate 1's window reversed and is read-only. The values live in fields and
 * buildAndUpdateViewWithData redraws both panels from them, while keepEdits copies the screen back
 * into the fields before the currency picker opens or instance state is saved. Values come from
 * Gateway only on the first onStart after launch. Saving parses the times into 24-hour HHMM, sends
 * the hours to the gateway in SetEMPeriodTask, and writes everything to Gateway only when the
 * reply matches CODE_SET_EM_PERIOD; any other reply leaves exit as the only choice.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Currencies;
import hk.com.melvavex.lib.iconnectpro.db.Currency;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EMeterSettingGeneral extends BaseActivity {
    private static final String TAG = "EMeterSettingGeneral";
    /**
     * Held so onStop can cancel a save still in progress.
     */
    private AsyncTask<Void, Integer, Integer> _bgTask = null;

    /**
     * Index into Currencies.getInstance().list; the chosen currency sets the panel images and
     * whether times are shown in 12- or 24-hour form.
     */
    private int currencyIndex;
    private EMeterTariffRatePanel rate1;
    private EMeterTariffRatePanel rate2;
    private float rate1Rate;
    /**
     * Times are stored as hour * 100 + minute in 24-hour form, e.g. 1830 for 6:30 PM, even while
     * the screen shows 12-hour values.
     */
    private int rate1FromHHMM;
    private int rate1ToHHMM;
    /**
     * Rate 2 has no stored times of its own; its window is always derived from rate 1.
     */
    private float rate2Rate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emeter_setting_general);
        // Must follow setContentView, since setupView looks the panels up by id.
        setupView();
        setupTitleBar(R.string.general_setting, R.drawable.save);

        if (savedInstanceState != null) {
            // The rates and times come back with the currency, as onStart reloads them only while
            // the launch extra is still there.
            currencyIndex = savedInstanceState.getInt(getString(R.string.currency));
            rate1Rate = savedInstanceState.getFloat("rate1");
            rate1FromHHMM = savedInstanceState.getInt("from");
            rate1ToHHMM = savedInstanceState.getInt("to");
            rate2Rate = savedInstanceState.getFloat("rate2");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(getString(R.string.currency), currencyIndex);
        // Called before writing, so the saved values are what is on screen rather than what was
        // last loaded.
        keepEdits();
        outState.putFloat("rate1", rate1Rate);
        outState.putInt("from", rate1FromHHMM);
        outState.putInt("to", rate1ToHHMM);
        outState.putFloat("rate2", rate2Rate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The edit fields share one id, so the texts put back by the framework are not theirs.
        buildAndUpdateViewWithData();
    }

    private void setupView() {
        EMeterTariffRatePanel.Callback cb = null;
        rate1 = (EMeterTariffRatePanel) findViewById(R.id.panel1);
        cb = new EMeterTariffRatePanel.Callback() {
            @Override
            public void btnFrom() {
                // Flips rate 1's start AM/PM and copies it to rate 2's end, because rate 2 ends
                // where rate 1 begins.
                String ampm = "AM".equals(rate1.fromAMPM.getText().toString()) ? "PM" : "AM";
                rate1.fromAMPM.setText(ampm);
                rate2.toAMPM.setText(ampm);
                hideRate2();
            }

            @Override
            public void btnTo() {
                String ampm = "AM".equals(rate1.toAMPM.getText().toString()) ? "PM" : "AM";
                rate1.toAMPM.setText(ampm);
                rate2.fromAMPM.setText(ampm);
                hideRate2();
            }

            @Override
            public void onFromHHChanged(int hh) {
                // The hour argument is not used; the text is copied straight from rate 1's field.
                rate2.toHH.setText(rate1.fromHH.getText());
                hideRate2();
            }

            @Override
            public void onFromMMChanged(int mm) {
                rate2.toMM.setText(rate1.fromMM.getText());
                hideRate2();
            }

            @Override
            public void onToHHChanged(int hh) {
                rate2.fromHH.setText(rate1.toHH.getText());
                hideRate2();
            }

            @Override
            public void onToMMChanged(int mm) {
                rate2.fromMM.setText(rate1.toMM.getText());
                hideRate2();
            }

            // The flag ends up true only when rate 1 covers the whole day (00:00 to 24:00 in
            // 24-hour mode, 12:00 AM to 12:00 AM in 12-hour mode), and rate 2 is then made
            // INVISIBLE. The mode is read from the visibility of rate 1's AM/PM button, as set by
            // buildAndUpdateViewWithData.
            private void hideRate2() {
                boolean visible = true;
                if (rate1.btnToAMPM.getVisibility() == View.INVISIBLE) {
                    // 24hr
                    int fromHH = Integer.parseInt(rate1.fromHH.getText().toString());
                    int fromMM = Integer.parseInt(rate1.fromMM.getText().toString());
                    int toHH = Integer.parseInt(rate1.toHH.getText().toString());
                    int toMM = Integer.parseInt(rate1.toMM.getText().toString());
                    if (fromHH != 0 || fromMM != 0 || 24 != toHH || toMM != 0) {
                        visible = false;
                    }
                } else {
                    // 12hr
                    if (!("AM".equals(rate1.fromAMPM.getText().toString()) && 12 == Integer.parseInt(rate1.fromHH.getText().toString()) && 0 == Integer.parseInt(rate1.fromMM.getText().toString()) && "AM".equals(rate1.toAMPM.getText().toString())&& 12 == Integer.parseInt(rate1.toHH.getText().toString()) && 0 == Integer.parseInt(rate1.toMM.getText().toString()))) {
                        visible = false;
                    }
                }
                // E.g. 24-hour 00:00 to 24:00 keeps visible true and hides rate 2, while 00:00 to
                // 18:00 shows it.
                rate2.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            }
        };
        rate1.setStaticInfo(getString(R.string.tariff_rate) + " 1", cb);

        rate2 = (EMeterTariffRatePanel) findViewById(R.id.panel2);
        // Rate 2 gets no callback and all its time fields are disabled, so its times change only
        // by mirroring rate 1.
        rate2.setStaticInfo(getString(R.string.tariff_rate) + " 2", null);
        rate2.fromAMPM.setEnabled(false);
        rate2.fromHH.setEnabled(false);
        rate2.fromMM.setEnabled(false);
        rate2.toAMPM.setEnabled(false);
        rate2.toHH.setEnabled(false);
        rate2.toMM.setEnabled(false);

        View v = this.findViewById(R.id.two_title_row);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EMeterSettingGeneral.this, EMeterSettingCurrency.class);
                intent.putExtra(getString(R.string.currency), currencyIndex);
                // The picked currency returns in onActivityResult, which rebuilds the view from
                // the edits kept here.
                keepEdits();
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The extra is removed after the first read, so later onStart calls (back from the picker
        // or after recreation) keep the edited fields instead of reloading from Gateway.
        if (intent.hasExtra(getString(R.string.currency))) {
            currencyIndex = intent.getIntExtra(getString(R.string.currency), 0);
            intent.removeExtra(getString(R.string.currency));

            Gateway gateway = Gateway.getInstance();
            rate1Rate = gateway.getRate1();
            rate1FromHHMM = gateway.getFromHHMM();
            rate1ToHHMM = gateway.getToHHMM();
            rate2Rate = gateway.getRate2();
        }
        // Runs on every start, so the panels always show the current field values.
        buildAndUpdateViewWithData();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (_bgTask != null) {
            _bgTask.cancel(true);
            _bgTask = null;
        }
    }

    private void buildAndUpdateViewWithData() {
        ArrayList<Currency> currencies = Currencies.getInstance().list;
        Currency currency = currencies.get(currencyIndex);
        rate1.currency.setImageResource(currency.resource);
        rate1.rate.setText(String.format("%.2f", rate1Rate));
        // E.g. 1830 splits into hour 18 and minute 30.
        int hh = rate1FromHHMM / 100, mm = rate1FromHHMM % 100;
        rate1.fromHH.setText(String.format("%02d", hh));
        rate1.fromMM.setText(String.format("%02d", mm));
        hh = rate1ToHHMM / 100;
        mm = rate1ToHHMM % 100;
        rate1.toHH.setText(String.format("%02d", hh));
        rate1.toMM.setText(String.format("%02d", mm));

        if (!currency.use24HrFormat) {
            // 12hr
            rate1.btnFromAMPM.setVisibility(View.VISIBLE);
            rate1.btnToAMPM.setVisibility(View.VISIBLE);
            rate2.btnFromAMPM.setVisibility(View.VISIBLE);
            rate2.btnToAMPM.setVisibility(View.VISIBLE);
            // Rewrites the hour fields in place, so the whole-day check below reads the converted
            // 12-hour text.
            convertFrom24To12(rate1.fromHH, rate1.fromAMPM);
            convertFrom24To12(rate1.toHH, rate1.toAMPM);
            // Rate 2
            boolean visible = true;
            // Stored 0 to 0 (or 0 to 2400) converts to 12 AM to 12 AM, which is the only case that
            // hides rate 2 here.
            if (!("AM".equals(rate1.fromAMPM.getText().toString()) && 12 == Integer.parseInt(rate1.fromHH.getText().toString()) && 0 == Integer.parseInt(rate1.fromMM.getText().toString()) && "AM".equals(rate1.toAMPM.getText().toString())&& 12 == Integer.parseInt(rate1.toHH.getText().toString()) && 0 == Integer.parseInt(rate1.toMM.getText().toString()))) {
                visible = false;
            }
            rate2.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        } else {
            // 24hr
            rate1.btnFromAMPM.setVisibility(View.INVISIBLE);
            rate1.btnToAMPM.setVisibility(View.INVISIBLE);
            rate2.btnFromAMPM.setVisibility(View.INVISIBLE);
            rate2.btnToAMPM.setVisibility(View.INVISIBLE);
            // 0 to 0 (or 0 to 2400, as saved in 24-hour mode) is shown as 00:00 to 24:00, the
            // whole day, and rate 2 is hidden.
            if (rate1FromHHMM == 0 && (rate1ToHHMM == 0 || rate1ToHHMM == 2400)) {
                rate1.toHH.setText("24");
                rate2.setVisibility(View.INVISIBLE);
            }
        }
        rate2.currency.setImageResource(currency.resource);
        rate2.rate.setText(String.format("%.2f", rate2Rate));
        // Rate 2 is rate 1 reversed: its start is rate 1's end and its end is rate 1's start, so
        // in the whole-day case its start shows 24.
        rate2.fromAMPM.setText(rate1.toAMPM.getText());
        rate2.fromHH.setText(rate1.toHH.getText());
        rate2.fromMM.setText(rate1.toMM.getText());
        rate2.toAMPM.setText(rate1.fromAMPM.getText());
        rate2.toHH.setText(rate1.fromHH.getText());
        rate2.toMM.setText(rate1.fromMM.getText());


        this.showCostSince();
    }

    /**
     * Only the hour and AM/PM label change: 0 or 24 becomes 12 AM, 9 stays 09 AM, 12 becomes 12
     * PM, 18 becomes 06 PM.
     */
    private void convertFrom24To12(EditText et, TextView tv) {
        int value = Integer.parseInt(et.getText().toString());
        if (value == 0 || value == 24) {
            tv.setText("AM");
            et.setText("12");
        } else if (value < 12) {
            tv.setText("AM");
        } else if (value == 12) {
            tv.setText("PM");
        } else {
            tv.setText("PM");
            value -= 12;
            et.setText(String.format("%02d", value));
        }
    }

    /**
     * Inverse of convertFrom24To12: 12 AM gives 0, 9 AM gives 9, 12 PM gives 12, 6 PM gives 18.
     */
    private int convertFrom12To24(int value, boolean am) {
        if (am) {
            if (value == 12) value = 0;
        } else {
            if (value != 12) value += 12;
        }
        return value;
    }

    /**
     * Keeps the rates and times as shown, e.g. 6 PM and 30 minutes as 1830, for the next rebuild
     * of the view.
     */
    private void keepEdits() {
        rate1Rate = Common.editTextToFloat(rate1.rate, 0, true);
        rate2Rate = Common.editTextToFloat(rate2.rate, 0, true);
        int fromhh = Common.editTextToInt(rate1.fromHH, 0, true);
        int tohh = Common.editTextToInt(rate1.toHH, 0, true);
        // 12-hour mode is detected from the visibility of the start AM/PM button, which
        // buildAndUpdateViewWithData sets from the currency.
        if (rate1.btnFromAMPM.getVisibility() == View.VISIBLE) {
            // 12hr
            fromhh = convertFrom12To24(fromhh, "AM".equals(rate1.fromAMPM.getText().toString()));
            tohh = convertFrom12To24(tohh, "AM".equals(rate1.toAMPM.getText().toString()));
        }
        // E.g. 06 PM and 30 gives 18 * 100 + 30 = 1830.
        rate1FromHHMM = fromhh * 100 + Common.editTextToInt(rate1.fromMM, 0, true);
        rate1ToHHMM = tohh * 100 + Common.editTextToInt(rate1.toMM, 0, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the picker closes without OK, currencyIndex stays as it was.
        if (resultCode == RESULT_OK) {
            currencyIndex = data.getIntExtra(getString(R.string.currency), 0);
            buildAndUpdateViewWithData();
        }
    }

    private void showCostSince() {
        // Locale.US keeps the month/day/year digits the same whatever the device language.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        TextView tv = (TextView) findViewById(R.id.cost);
        tv.setText(getString(R.string.energy_and_cost) + "\n" + getString(R.string.since) + " " + df.format(Gateway.getInstance().getCostDate()));
    }

    public void resetCost(View v) {
        Common.OnReturnListener cb = new Common.OnReturnListener() {
            @Override
            public void onReturn(Object object) {
                alert = null;
                String button = (String) object;
                // Cancel leaves the cost date and meter data untouched.
                if (button.equals(getString(R.string.cancel))) {
                } else if (button.equals(getString(R.string.ok))) {
                    // The new date is set and each meter's since-data is reset before the label is
                    // redrawn with that date.
                    Gateway.getInstance().setCostDate(new Date());
                    AllSensors all = AllSensors.getInstance();
                    for (Meter meter : all.meter.list) {
                        meter.resetSinceData();
                    }
                    showCostSince();
                }
            }
        };

        // Cancel is passed as the first button and OK as the second.
        alert = Common.alertUser(this, getString(R.string.warning), getString(R.string.em_msg2), getString(R.string.cancel), getString(R.string.ok), cb);
    }

    public void saveSetting() {
        Gateway gateway = Gateway.getInstance();
        gateway.setCurrencyIndex(currencyIndex);
        // The rates are read again from the fields here, while the times come from the fields set
        // in barRightBtnAction.
        gateway.setRate1(Common.editTextToFloat(rate1.rate, 0, true));
        gateway.setFromHHMM(rate1FromHHMM);
        gateway.setToHHMM(rate1ToHHMM);
        gateway.setRate2(Common.editTextToFloat(rate2.rate, 0, true));

        finish();
    }

    public void barRightBtnAction(View v) {
        // Parses only the times; the rates are read later, in saveSetting.
        int fromhh = Common.editTextToInt(rate1.fromHH, 0, true);
        int frommm = Common.editTextToInt(rate1.fromMM, 0, true);
        int tohh = Common.editTextToInt(rate1.toHH, 0, true);
        int tomm = Common.editTextToInt(rate1.toMM, 0, true);
        if (rate1.btnFromAMPM.getVisibility() == View.VISIBLE) {
            // 12hr
            fromhh = convertFrom12To24(fromhh, "AM".equals(rate1.fromAMPM.getText().toString()));
            tohh = convertFrom12To24(tohh, "AM".equals(rate1.toAMPM.getText().toString()));
        }
        rate1FromHHMM = fromhh * 100 + frommm;
        rate1ToHHMM = tohh * 100 + tomm;

        // Stored so onStop can cancel it.
        _bgTask = new SetEMPeriodTask();
        _bgTask.execute();
    }

    private class SetEMPeriodTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog _dialog = null;
        private final int STATE_DONE = 0;
        private final int STATE_ERROR = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be dismissed by the user; only onPostExecute or onCancelled closes
            // it.
            _dialog = ProgressDialog.show(EMeterSettingGeneral.this, getString(R.string.please_wait), getString(R.string.update_msg6), true, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            GatewayHelper helper = GatewayHelper.getInstance();
            // Only the hours are sent, e.g. 1830 sends 18; minutes are stored locally by
            // saveSetting.
            Packet packet = helper.setEMPeriod(rate1FromHHMM / 100, rate1ToHHMM / 100);

            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this value
            // only ends the task.
            if (isCancelled()) return STATE_DONE;

            // Success means the reply echoes the CODE_SET_EM_PERIOD command; any other reply is an
            // error.
            if (packet.getCommand() == Codes.CODE_SET_EM_PERIOD) return STATE_DONE;
            return STATE_ERROR;
        }

        @Override
        protected void onCancelled(Integer result) {
            if (_dialog != null) {
                _dialog.dismiss();
                _dialog = null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (_dialog != null) {
                _dialog.dismiss();
                _dialog = null;
            }

            // A task cancelled after finishing its work still must not save or alert.
            if (isCancelled()) return;

            if (result == STATE_DONE) {
                // Writes every value to Gateway and closes the screen.
                saveSetting();
            } else {
                Common.OnReturnListener cb = new Common.OnReturnListener() {
                    @Override
                    public void onReturn(Object object) {
                        alert = null;
                        // Whatever button is pressed, the app exits.
                        Common.exitApp(thisActivity());
                    }
                };
                alert = Common.alertUser(EMeterSettingGeneral.this, getString(R.string.error), getString(R.string.em_msg3), getString(R.string.exit_app), cb);
            }

        }
    }

}
