// Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which android-all 35 lacks; without it WallpaperManager cannot load.
package android.app.wallpaper;

/**
 * Empty on purpose: only the class name has to resolve.
 */
public final class WallpaperDescription {
}
