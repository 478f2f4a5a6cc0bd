package pk.fenterex.fikr_e_naab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens MainActivity with the "start" extra, so that its first load goes to the
 * network and refreshes the stored login.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("start", "true");
        startActivity(main);
        // Finishing here keeps the launcher off the back stack, so Back from MainActivity leaves
        // the app.
        finish();
    }
}
