/*
 * Shows the collection screen as a list of rows with three cat icons each. Each cat index uses the
 * coloured icon from catIcons if CatCatching has stored a "cat<index>" flag for it, and the
 * matching catIconsOff icon if not. CatCatching also picks its random cat from catIcons, so both
 * screens use the same array indices. Tapping any row shows an interstitial ad.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import us.dalvetor.pocketedition.animaltranslators2.R;

public class CatdexActivity extends Activity {
	/**
	 * These are parallel arrays, with catIcons[i] and catIconsOff[i] being the same cat; both must
	 * stay the same length, since getView reads from both by one index.
	 */
	public final static Integer[] catIcons = {R.drawable.cat1, R.drawable.cat2, R.drawable.cat3, R.drawable.cat4, R.drawable.cat5, R.drawable.cat6, R.drawable.cat7, R.drawable.cat8, R.drawable.cat9, R.drawable.cat10, R.drawable.cat11, R.drawable.cat12, R.drawable.cat13, R.drawable.cat14, R.drawable.cat15, R.drawable.cat16, R.drawable.cat17, R.drawable.cat18, R.drawable.cat19, R.drawable.cat21, R.drawable.cat22, R.drawable.cat23, R.drawable.cat24, R.drawable.cat25, R.drawable.cat26, R.drawable.cat27, R.drawable.cat28, R.drawable.cat29, R.drawable.cat30, R.drawable.cat31};
	public final static Integer[] catIconsOff = {R.drawable.cat1off, R.drawable.cat2off, R.drawable.cat3off, R.drawable.cat4off, R.drawable.cat5off, R.drawable.cat6off, R.drawable.cat7off, R.drawable.cat8off, R.drawable.cat9off, R.drawable.cat10off, R.drawable.cat11off, R.drawable.cat12off, R.drawable.cat13off, R.drawable.cat14off, R.drawable.cat15off, R.drawable.cat16off, R.drawable.cat17off, R.drawable.cat18off, R.drawable.cat19off, R.drawable.cat21off, R.drawable.cat22off, R.drawable.cat23off, R.drawable.cat24off, R.drawable.cat25off, R.drawable.cat26off, R.drawable.cat27off, R.drawable.cat28off, R.drawable.cat29off, R.drawable.cat30off, R.drawable.cat31off};
	private SharedPreferences prefs;
	Interstitial interstitialAd;
	private void showAd() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitialAd.isAdLoaded()) {
				interstitialAd.showAd();
				interstitialAd.loadAd();
			} else {
				StartAppAd.showAd(this);
				interstitialAd.loadAd();
			}
		} else {
			StartAppAd.showAd(this);
		}
	}
	@Override
	public void onBackPressed() {
	    StartAppAd.onBackPressed(this);
	    super.onBackPressed();
	}
	/**
	 * Holds the activity for the anonymous ad error callback, where this would refer to the
	 * callback itself.
	 */
	Context context = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.catdex);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitialAd.loadAd();
			interstitialAd.setOnAdErrorCallback(new OnAdError() {
				@Override
				public void adError(String arg0) {
					StartAppAd.showAd(context);
				}
			});
		}
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		ListView listView = (ListView) findViewById(R.id.listview);
		// The off icons are passed only so the adapter has backing data; the images actually shown
		// are chosen in getView.
		listView.setAdapter(new CatAdapter(this, catIconsOff));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showAd();
			}
		});
	}
	/**
	 * An inner class, so it reads the outer activity's prefs directly; each row is inflated fresh
	 * from rowcatdex.
	 */
	class CatAdapter extends ArrayAdapter<Integer> {
		private final Context context;
		private final Integer[] icons;
		public CatAdapter(Context context, final Integer[] icons) {
			super(context, -1, icons);
			this.context = context;
			this.icons = icons;
		}
		/**
		 * Integer division gives one row per three icons, so 30 icons make 10 rows; any icons past
		 * the last full group of three would not be shown.
		 */
		@Override
		public int getCount() {
			return icons.length / 3;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.rowcatdex, parent, false);
			ImageView iconView1 = (ImageView) rowView.findViewById(R.id.icon);
			ImageView iconView2 = (ImageView) rowView.findViewById(R.id.icon2);
			ImageView iconView3 = (ImageView) rowView.findViewById(R.id.icon3);
			// Row p covers cat indices 3p, 3p+1 and 3p+2, for example row 4 covers 12, 13 and 14,
			// and a missing flag defaults to not caught.
			if (prefs.getBoolean("cat"+(position*3), false)) {
				iconView1.setImageResource(catIcons[position*3]);
			} else {
				iconView1.setImageResource(catIconsOff[position*3]);
			}
			if (prefs.getBoolean("cat"+(position*3+1), false)) {
				iconView2.setImageResource(catIcons[position*3+1]);
			} else {
				iconView2.setImageResource(catIconsOff[position*3+1]);
			}
			if (prefs.getBoolean("cat"+(position*3+2), false)) {
				iconView3.setImageResource(catIcons[position*3+2]);
			} else {
				iconView3.setImageResource(catIconsOff[position*3+2]);
			}
			return rowView;
		}
	}
}
