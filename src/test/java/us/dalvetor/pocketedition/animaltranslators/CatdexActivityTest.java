package us.dalvetor.pocketedition.animaltranslators;

import static org.junit.Assert.assertEquals;
import static us.dalvetor.pocketedition.animaltranslators.TestHelpers.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.dalvetor.pocketedition.animaltranslators2.R;

@RunWith(RobolectricTestRunner.class)
public class CatdexActivityTest {

	@Test
	public void rowsOfThreeShowCaughtCatsInColourAndTheRestOff() {
		// Flag cat0 lights the first slot, drawn as cat1, and cat29 lights the thirtieth, drawn as
		// cat31. Slot 28 next to it stays cat30off.
		prefs().edit().putBoolean("cat0", true).putBoolean("cat29", true).commit();
		CatdexActivity catdex = Robolectric.buildActivity(CatdexActivity.class).setup().get();
		ListView list = catdex.findViewById(R.id.listview);
		ListAdapter rows = list.getAdapter();
		// Thirty icons at three per row give 10 rows.
		assertEquals(10, rows.getCount());

		View first = rows.getView(0, null, list);
		assertEquals(R.drawable.cat1, drawableId((ImageView) first.findViewById(R.id.icon)));
		assertEquals(R.drawable.cat2off, drawableId((ImageView) first.findViewById(R.id.icon2)));
		View last = rows.getView(9, null, list);
		assertEquals(R.drawable.cat30off, drawableId((ImageView) last.findViewById(R.id.icon2)));
		assertEquals(R.drawable.cat31, drawableId((ImageView) last.findViewById(R.id.icon3)));

		list.performItemClick(first, 0, 0);
		assertEquals(1, startAppCalls("showAd"));
	}
}
