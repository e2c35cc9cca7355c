/*
 * Shows the name and warning level of one RefPlantList entry, chosen by a position passed in the
 * starting Intent. When OK is pressed it returns that same position with RESULT_OK.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.RefPlantList;

public class GardenNote extends BaseActivity {
    /**
     * This is -1 until onStart reads the Intent, and the value is sent back unchanged in the
     * result.
     */
    int pos = -1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.garden_note);
        setupTitleBar(R.string.notes);

        Button btn = (Button)findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra(GardenNote.this.getString(R.string.position), pos);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    protected void onStart() {
        super.onStart();

        buildAndUpdateViewWithData();
    }

    private void buildAndUpdateViewWithData() {
        RefPlantList ref = RefPlantList.getInstance();

        // Get info
        Intent intent = getIntent();
        // It is read again on each start.
        pos = intent.getIntExtra(getString(R.string.position), -1);

        // Display data
        TextView name = (TextView)findViewById(R.id.name);
        // pos indexes ref.list directly, so the caller must pass a position inside the list.
        name.setText(ref.list.get(pos).name);
        TextView value = (TextView)findViewById(R.id.ref_value);
        // The warning level is shown as a plain decimal integer.
        String v = String.format("%d", ref.list.get(pos).warning_level);
        value.setText(v);
    }
}
