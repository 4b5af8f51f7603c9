/* STAND-IN for the Play Store's purchase screen: answers at once with PlayStore's verdict. */
package com.zalvavex.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

/**
 * Unlike the Play Store, shows no dialog: the user never confirms or cancels.
 */
public class PlayStorePurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            Intent data = PlayStore.buy(in.getStringExtra("package"), in.getStringExtra("sku"), in.getStringExtra("type"), in.getStringExtra("payload"));
            setResult(data.getIntExtra("RESPONSE_CODE", PlayStore.ERROR) == PlayStore.OK ? RESULT_OK : RESULT_CANCELED, data);
        } catch (JSONException e) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", PlayStore.ERROR));
        }
        finish();
    }
}
