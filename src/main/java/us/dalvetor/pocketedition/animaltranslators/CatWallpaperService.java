/*
 * Hands the live-wallpaper framework an engine that adds nothing to the base Engine, so it draws
 * nothing itself.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.service.wallpaper.WallpaperService;

public class CatWallpaperService extends WallpaperService
{
    @Override
    public Engine onCreateEngine()
    {
        return new CatWallpaperEngine();
    }

    class CatWallpaperEngine extends Engine
    {
        public CatWallpaperEngine()
        {
            super();
        }
    }
}
