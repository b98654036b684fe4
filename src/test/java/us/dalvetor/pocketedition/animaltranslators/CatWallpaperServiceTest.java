/*
 * Checks the manifest entry that lets the system bind the live wallpaper. The first service
 * answering the wallpaper intent must be CatWallpaperService, guarded by BIND_WALLPAPER and
 * pointing at R.xml.wallpaper through the wallpaper meta-data key. A created instance must also
 * hand out an engine.
 */
package us.dalvetor.pocketedition.animaltranslators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.dalvetor.pocketedition.animaltranslators2.R;

@RunWith(RobolectricTestRunner.class)
public class CatWallpaperServiceTest {

	@Test
	public void declaredLiveWallpaperGivesTheSystemAnEngine() {
		// Without GET_META_DATA the returned metaData would be null and the third check would
		// throw.
		ServiceInfo declared = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
				.get(0).serviceInfo;
		assertEquals(CatWallpaperService.class.getName(), declared.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, declared.permission);
		assertEquals(R.xml.wallpaper, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		assertNotNull(Robolectric.setupService(CatWallpaperService.class).onCreateEngine());
	}
}
