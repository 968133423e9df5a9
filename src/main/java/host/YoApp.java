/*
 * Keeps a static reference to the running application and hands its context to ContextHolder. It
 * then loads YoModel and checks whether the ru config download is due. The context is set before
 * the model loads, and both happen before the download check. The model getters return the YoModel
 * singleton, and the wallpaper flag is only stored and read back.
 */
package host;

import android.app.Application;
import support.ContextHolder;
import yo.host.worker.RuConfigDownloadWorker;
import yo.lib.mp.model.YoModel;

/** The application: keeps its context, loads the model and fetches the ru config when due. */
public class YoApp extends Application {
    private static YoApp instance;
    private boolean wallpaperRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextHolder.INSTANCE.setContext(this);
        YoModel.INSTANCE.load(this);
        RuConfigDownloadWorker.DownloadScheduler.downloadIfDue();
    }

    public static YoApp getInstance() {
        return instance;
    }

    public static YoApp instance() {
        return instance;
    }

    public YoModel getModel() {
        return YoModel.INSTANCE;
    }

    public YoModel model() {
        return YoModel.INSTANCE;
    }

    public boolean isWallpaperRunning() {
        return wallpaperRunning;
    }

    public void setWallpaperRunning(boolean running) {
        wallpaperRunning = running;
    }
}
