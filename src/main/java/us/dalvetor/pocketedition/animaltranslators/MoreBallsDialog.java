/*
 * Builds and shows a title-less dialog with a transparent window background, an icon and an accept
 * button. Tapping either the icon or the button opens the store page for the target package and
 * then dismisses the dialog. The activity and package are kept in fields for those listeners. Each
 * show call makes a new Dialog, so the fields only ever refer to the latest one.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import us.dalvetor.pocketedition.animaltranslators2.R;

public class MoreBallsDialog {
    private ImageView acceptButton;
    private ImageView iconView;
    private Activity activity;
    private Dialog dialog;
    private String targetPackage;

    public void show(Activity activity, String targetPackage, Bitmap icon) {

        // A new Dialog is built on every call, replacing the one the fields held before.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.moreballs);
        // The transparent window background leaves only the layout's own graphics visible.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        this.activity = activity;
        this.targetPackage = targetPackage;
        acceptButton = (ImageView) dialog.findViewById(R.id.accept);
        iconView = (ImageView) dialog.findViewById(R.id.iconmain);

        TextView text = (TextView) dialog.findViewById(R.id.install);
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "GROBOLD.ttf");
        text.setTypeface(tf);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If no app handles the market URI, the exception is swallowed and the dialog
                // still closes.
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id="
                            + MoreBallsDialog.this.targetPackage));
                    MoreBallsDialog.this.activity.startActivity(marketIntent);
                } catch (Exception e) {

                }
                dialog.dismiss();
            }
        });

        // The caller passes either the downloaded icon or a bundled drawable.
        iconView.setImageBitmap(icon);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id="
                            + MoreBallsDialog.this.targetPackage));
                    MoreBallsDialog.this.activity.startActivity(marketIntent);
                } catch (Exception e) {

                }
                dialog.dismiss();
            }
        });

        dialog.show();

    }

}
