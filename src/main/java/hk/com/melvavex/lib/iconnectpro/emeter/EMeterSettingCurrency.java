/*
 * Currency picker built on the SelectImageListActivity hooks: it lists every currency of the
 * Currencies singleton with its image, pre-marks the index passed in the launch intent and returns
 * the chosen index under the currency key when the title bar's right button is pressed.
 * onListViewBuilt depends on _selectedPos having been read in onStartGetSelectedPos first.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SelectImageItem;
import hk.com.melvavex.lib.iconnectpro.SelectImageListActivity;
import hk.com.melvavex.lib.iconnectpro.SelectItem;
import hk.com.melvavex.lib.iconnectpro.db.Currencies;
import hk.com.melvavex.lib.iconnectpro.db.Currency;

import java.util.ArrayList;

public class EMeterSettingCurrency extends SelectImageListActivity {
    /**
     * -1 means no currency is marked; it is also what the result carries if none was passed in and
     * none picked.
     */
    private int _selectedPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateTitleOnBar(R.string.currency);
    }

    @Override
    protected int onStartGetSelectedPos() {
        super.onStartGetSelectedPos();

        Intent intent = getIntent();
        // Defaults to -1 when the intent has no currency extra.
        _selectedPos = intent.getIntExtra(getString(R.string.currency), -1);
        return _selectedPos;
    }

    @Override
    protected ArrayList<SelectImageItem> onBuildDataList() {
        super.onBuildDataList();


        ArrayList<SelectImageItem> items = new ArrayList<SelectImageItem>();
        Currencies currencies = Currencies.getInstance();
        for (int i = 0; i < currencies.list.size(); i++) {
            Currency currency = currencies.list.get(i);
            // 8 = first row, 10 = last row, 9 = middle row
            int style = 0;
            // The first check wins, so a list with a single currency gets the top style only.
            if (i == 0) style = BaseItem.ITEM_TYPE_TOP_SELECT; else if (i == currencies.list.size() - 1) style = BaseItem.ITEM_TYPE_BOTTOM_SELECT; else style = BaseItem.ITEM_TYPE_MIDDLE_SELECT;
            Bitmap image = BitmapFactory.decodeResource(getResources(), currency.resource);
            SelectImageItem item = new SelectImageItem(currency.name, image, style);
            items.add(item);
        }

        return items;
    }

    @Override
    protected void onListViewBuilt() {
        super.onListViewBuilt();

        if (_selectedPos != -1) {
            // Positions match currency indexes because onBuildDataList adds one item per currency
            // in list order.
            SelectItem item = items.get(_selectedPos);
            item.selected = true;
        }
    }

    @Override
    protected void onUpdateSelectedPos(int pos) {
        super.onUpdateSelectedPos(pos);

        _selectedPos = pos;
    }

    public void barRightBtnAction(View v) {
        Intent intent = new Intent();
        // The result is an index into Currencies.getInstance().list, the same form received at
        // launch.
        intent.putExtra(getString(R.string.currency), _selectedPos);
        setResult(RESULT_OK, intent);
        finish();
    }

}
