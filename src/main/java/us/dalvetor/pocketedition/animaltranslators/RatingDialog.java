/*
 * Builds and shows the rating alert on the given activity. OK first writes the boolean "rated"
 * into the private preferences named after the package, then tries to open this package's store
 * page. Any exception from that start is caught and ignored, for example when no app handles
 * market: links, so the flag stays set either way. Cancel has no listener and only closes the
 * dialog.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the player to rate the app. Rating stores "rated", so MainActivity stops asking; putting it
 * off stores nothing, so it is asked again three runs later.
 */
public class RatingDialog {

	public void showRatingDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Rate us")
				.setMessage("Do you like catching cats? Please rate the app!")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// commit() writes synchronously, so the flag is stored before the
								// store activity is started.
								activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
										.edit().putBoolean("rated", true).commit();
								try {
									Intent marketIntent = new Intent(Intent.ACTION_VIEW);
									marketIntent.setData(Uri.parse("market://details?id="
											+ activity.getPackageName()));
									activity.startActivity(marketIntent);
								} catch (Exception e) {

								}
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}
}
