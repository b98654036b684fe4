/*
 * Credits 20 balls when a broadcast's data URI names the package stored under "package";
 * "package:com.x" yields "com.x" via getSchemeSpecificPart.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class MoreCatBallsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // With nothing stored the default "" is compared, so no non-empty package name matches.
        if (prefs.getString("package", "").equals(intent.getData().getSchemeSpecificPart())) {
            prefs.edit().putInt("balls", prefs.getInt("balls", 15) + 20).commit();
            Toast.makeText(context, "You received 20 pokeballs!", Toast.LENGTH_LONG).show();
        }
    }


}
