/*
 * Builds a compound view for one tariff rate: a decimal rate field plus a "from" row and a "to"
 * row, each with hour and minute fields and an AM/PM button. The layout is inflated into the panel
 * itself, and its child views are found through their row. The public fields then expose those
 * views to the owner. setStaticInfo supplies the rate label and a Callback, and until it is called
 * every event is dropped. Each time field checks its value when it loses focus, writes back a
 * two-digit form and reports the result through the Callback.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;

public class EMeterTariffRatePanel extends LinearLayout {
    public             ImageView currency;

    public             EditText rate;
    public             EditText fromHH, toHH, fromMM, toMM;
    /**
     * The visibility of these buttons selects how hours are checked: INVISIBLE means 24-hour
     * input, and any other state means 12-hour input.
     */
    public             View btnFromAMPM, btnToAMPM;
    public             TextView fromAMPM, toAMPM;
    private TextView lbl_rate;

    private Callback callback;
    private static final App.Logger logger = App.logger;

    public EMeterTariffRatePanel(Context c) {
        super(c);
        loadViews();
    }

    public EMeterTariffRatePanel(Context c, AttributeSet attrs) {
        super(c, attrs);
        loadViews();
    }

    /**
     * The listener replaces any earlier one, and passing null silences all events again.
     */
    public void setStaticInfo(String lRate, Callback listener) {
        lbl_rate.setText(lRate);
        callback = listener;
    }

    private void loadViews() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(infService);
        // attachToRoot is true, so the layout becomes this LinearLayout's children and the
        // findViewById calls below search the panel itself.
        li.inflate(R.layout.emeter_tariff_rate_panel, this, true);

        callback = null;

        // The rows reuse the same child ids (label1, edit_box, edit, btn), so each lookup goes
        // through its row first; a findViewById on the panel would return only the first match.
        ViewGroup r1 = (ViewGroup)findViewById(R.id.r1);
        lbl_rate = (TextView)r1.findViewById(R.id.label1);
        currency = (ImageView)r1.findViewById(R.id.currency);
        ViewGroup rateBox = (ViewGroup)r1.findViewById(R.id.edit_box);
        rate = (EditText)rateBox.findViewById(R.id.edit);

        rate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On blur the rate is rewritten with two decimals, e.g. "3.5" becomes "3.50"; the
                // text is replaced only when it differs, so already formatted input is left alone.
                if(!hasFocus) {
                    float f = Common.editTextToFloat(rate, 0, true);
                    if(!rate.getText().toString().equals(String.format("%.2f", f)))
                        rate.setText(String.format("%.2f", f));
                }
            }
        });
        // No sign flag is set, so the keyboard offers digits and a decimal point but no minus key.
        rate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        ViewGroup r2 = (ViewGroup)findViewById(R.id.r2);
        TextView fromLabel = (TextView)r2.findViewById(R.id.label1);
        fromLabel.setText(getContext().getString(R.string.from)); // static text. no need to save the reference of the TextView.
        btnFromAMPM = r2.findViewById(R.id.btn);

        btnFromAMPM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null) callback.btnFrom();
            }
        });

        fromAMPM = (TextView)r2.findViewById(R.id.ampm);
        ViewGroup fromHHBox = (ViewGroup)r2.findViewById(R.id.edit_box);
        fromHH = (EditText)fromHHBox.findViewById(R.id.edit);
        fromHH.setInputType(InputType.TYPE_CLASS_NUMBER);
        fromHH.setOnFocusChangeListener(new OnFocusChangeListener() {
            // The hour shown when focus arrived; it is set to -1 on rejected input so the check
            // below always writes back, since no accepted value equals -1.
            int before = 0;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    before = Common.editTextToInt(fromHH, 0, true);
                } else {
                    int value;
                    value = Common.editTextToInt(fromHH, 0, true);
                    // In 24-hour mode hours 0 to 24 are accepted, but 24 only when the minute
                    // field reads 0, e.g. hour 24 with minute 30 restores the previous hour.
                    if(btnFromAMPM.getVisibility() == View.INVISIBLE) {    // 24-hour format
                        int minute = Common.editTextToInt(fromMM, 0, true);
                        if(value == 24 && minute != 0) {     // ignore if hour is 24 and not zero minute.
                            value = before;
                            before = -1;    // force the previous value to be written back
                        } else if(value > 24 || value < 0) {   // ignore if hour is greater than 24 or smaller than zero.
                            value = before;
                            before = -1;
                        }
                    } else { // check if hour exceeds 12 for 12-hour format
                        // In 12-hour mode hours 0 to 12 are accepted; anything else restores the
                        // previous hour.
                        if(value > 12 || value < 0) {
                            value = before;
                            before = -1;
                        }
                    }
                    // After a rejection this restores the earlier value and still reports it, e.g.
                    // before 8 and typed 25 in 24-hour mode gives value 8, before -1, text "08"
                    // and onFromHHChanged(8). If an accepted value equals the focus-time value,
                    // nothing is written or reported.
                    if(before != value) {
                        // "%02d" pads to two digits, e.g. 7 becomes "07".
                        fromHH.setText(String.format("%02d", value));
                        before = value;

                        if(callback != null)
                            callback.onFromHHChanged(value);
                    }
                }
            }
        });

        ViewGroup fromMMBox = (ViewGroup)r2.findViewById(R.id.edit1);
        fromMM = (EditText)fromMMBox.findViewById(R.id.edit);
        fromMM.setInputType(InputType.TYPE_CLASS_NUMBER);
        fromMM.setOnFocusChangeListener(new OnFocusChangeListener() {
            int before = 0;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    before = Common.editTextToInt(fromMM, 0, true);
                } else {
                    int value;
                    value = Common.editTextToInt(fromMM, 0, true);
                    if(btnFromAMPM.getVisibility() == View.INVISIBLE) {    // 24-hour format
                        // The hour is read from the field's current text, so this check depends on
                        // what fromHH shows now, not on its last reported value.
                        int hour = Common.editTextToInt(fromHH, 0, true);
                        // This mirrors the hour rule, so 24:00 is the only time allowed at hour
                        // 24.
                        if(value != 0 && hour == 24) {     // ignore if hour is 24 and not zero minute.
                            value = before;
                            before = -1;    // force the previous value to be written back
                        } else if(value > 59 || value < 0) {   // ignore if minute is greater than 59 or smaller than zero.
                            value = before;
                            before = -1;
                        }
                    } else {
                        // In 12-hour mode only the range 0 to 59 is checked; the hour field is not
                        // consulted.
                        if(value > 59 || value < 0) {
                            value = before;
                            before = -1;
                        }
                    }

                    if(before != value) {
                        fromMM.setText(String.format("%02d", value));
                        before = value;
                        if(callback != null)
                            callback.onFromMMChanged(value);
                    }
                }
            }
        });

        ViewGroup r3 = (ViewGroup)findViewById(R.id.r3);
        TextView toLabel = (TextView)r3.findViewById(R.id.label1);
        toLabel.setText(getContext().getString(R.string.to)); // static text. no need to save the reference of the TextView.
        btnToAMPM = r3.findViewById(R.id.btn);

        btnToAMPM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null) callback.btnTo();
            }
        });

        toAMPM = (TextView)r3.findViewById(R.id.ampm);
        ViewGroup toHHBox = (ViewGroup)r3.findViewById(R.id.edit_box);
        toHH = (EditText)toHHBox.findViewById(R.id.edit);
        // The same rules as for fromHH apply here, but they use toMM and the visibility of
        // btnToAMPM.
        toHH.setOnFocusChangeListener(new OnFocusChangeListener() {
            int before = 0;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    before = Common.editTextToInt(toHH, 0, true);
                } else {
                    int value;
                    value = Common.editTextToInt(toHH, 0, true);
                    if(btnToAMPM.getVisibility() == View.INVISIBLE) {    // 24-hour format
                        int minute = Common.editTextToInt(toMM, 0, true);
                        if(value == 24 && minute != 0) {     // ignore if hour is 24 and not zero minute.
                            value = before;
                            before = -1;    // force the previous value to be written back
                        } else if(value > 24 || value < 0) {   // ignore if hour is greater than 24 or smaller than zero.
                            value = before;
                            before = -1;
                        }
                    } else { // check if hour exceeds 12 for 12-hour format
                        if(value > 12 || value < 0) {
                            value = before;
                            before = -1;
                        }
                    }
                    if(before != value) {
                        toHH.setText(String.format("%02d", value));
                        before = value;

                        if(callback != null)
                            callback.onToHHChanged(value);
                    }
                }
            }
        });

        ViewGroup toMMBox = (ViewGroup)r3.findViewById(R.id.edit1);
        toMM = (EditText)toMMBox.findViewById(R.id.edit);
        // The same rules as for fromMM apply here, but they use toHH and the visibility of
        // btnToAMPM.
        toMM.setOnFocusChangeListener(new OnFocusChangeListener() {
            int before = 0;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    before = Common.editTextToInt(toMM, 0, true);
                } else {
                    int value;
                    value = Common.editTextToInt(toMM, 0, true);
                    if(btnToAMPM.getVisibility() == View.INVISIBLE) {    // 24-hour format
                        int hour = Common.editTextToInt(toHH, 0, true);
                        if(value != 0 && hour == 24) {     // ignore if hour is 24 and not zero minute.
                            value = before;
                            before = -1;    // force the previous value to be written back
                        } else if(value > 59 || value < 0) {   // ignore if minute is greater than 59 or smaller than zero.
                            value = before;
                            before = -1;
                        }
                    } else {
                        if(value > 59 || value < 0) {
                            value = before;
                            before = -1;
                        }
                    }
                    if(before != value) {
                        toMM.setText(String.format("%02d", value));
                        before = value;
                        if(callback != null)
                            callback.onToMMChanged(value);
                    }
                }
            }
        });
    }

    /**
     * btnFrom and btnTo fire on the AM/PM button clicks. The four change methods receive the
     * accepted or restored value after a field loses focus.
     */
    public static interface Callback {
        public void btnFrom();
        public void btnTo();
        public void onFromHHChanged(int hh);
        public void onFromMMChanged(int mm);
        public void onToHHChanged(int hh);
        public void onToMMChanged(int mm);
    }
}
