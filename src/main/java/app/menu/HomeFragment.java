/*
 * Hosts the home screen: it owns one MainController and the helpers built on it, and shows the
 * controller's description text. onCreate builds the controller and helpers, and onCreateView
 * wires the menu button. onStart attaches a fresh overflow menu controller and listens to the
 * moment model, and onStop undoes both. onDestroy disposes the controller. Each moment change
 * posts a text refresh to the main thread, and the first start also starts the renderer and asks
 * for weather.
 */
package app.menu;

import android.app.Activity;
import android.app.Fragment;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import engine.MainController;
import me.ActivityEvents;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadManager;
import yo.activity.LocationsActivity;
import yo.activity.MainActivity;
import yo.activity.ProblemActivity;
import yo.activity.RateActivity;
import yo.activity.SettingsActivity;
import yo.activity.WeatherActivity;
import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;

/** The home screen: the landscape with the weather, and the menu button. */
public class HomeFragment extends Fragment {
    private MainController controller;
    private OverflowMenuController overflowMenuController;
    private ShareController shareController;
    private TestMenu testMenu;
    private RateHelper rateHelper;
    private LandscapeController landscapeController;
    private LandscapeOpener landscapeOpener;
    private LandscapesController landscapesController;
    private final ActivityEvents activityEvents = new ActivityEvents();
    private TextView homeText;
    private View menuButton;
    /**
     * Kept across stop and start, so the renderer starts and the weather loads only on the first
     * onStart of this fragment instance.
     */
    private boolean weatherRequested;

    /**
     * MainController fires the moment model's onChange from its home thread, so the refresh is
     * posted to the main thread before it touches the view.
     */
    private final EventListener<Object> weatherListener = event -> ThreadManager.INSTANCE.mainThread().post(() -> {
        showHome();
        return kotlin.Unit.INSTANCE;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller needs the hosting MainActivity; the cast in getMainActivity fails for any
        // other activity.
        controller = new MainController(getMainActivity());
        shareController = new ShareController(this);
        testMenu = new TestMenu(this);
        rateHelper = new RateHelper();
        landscapeController = new LandscapeController(getActivity());
        landscapeOpener = new LandscapeOpener(this);
        landscapesController = new LandscapesController(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        homeText = view.findViewById(R.id.home_text);
        menuButton = view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(v -> {
            v.setSelected(true);
            // The button stays selected until onOverflowMenuClosed clears it; the menu controller
            // used is the one made in the latest onStart.
            overflowMenuController.show();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new menu controller is built on every start and detached in onStop, so each one is
        // paired with a single start and stop.
        overflowMenuController = new OverflowMenuController(this);
        overflowMenuController.attach();
        // The raw cast lets the Object listener join the moment model's typed onChange; onStop
        // removes this same instance.
        controller.getModel().getMomentModel().getOnChange().add((EventListener) weatherListener);
        // Refreshes the text at once, since changes made while stopped were not heard.
        showHome();
        // The landscape starts and the weather is loaded once, when the screen first starts with its launch input applied.
        if (!weatherRequested) {
            weatherRequested = true;
            controller.getRenderer().start();
            controller.reloadWeather();
        }
    }

    @Override
    public void onStop() {
        // Unsubscribing first stops weather events from refreshing the view while the fragment is
        // stopped.
        controller.getModel().getMomentModel().getOnChange().remove((EventListener) weatherListener);
        overflowMenuController.detach();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        controller.dispose();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityEvents reacts only to its own request code and gets no result data.
        activityEvents.onActivityResult(requestCode, resultCode);
    }

    /** Acts on the launch intent: selects its location and sets the moment when a date or time is given. */
    public void applyInput(String locationId, long date, long time) {
        // A null locationId keeps the current selection; setLocal is called with date and time in
        // every case.
        if (locationId != null) controller.getModel().getLocation().select(locationId);
        controller.getModel().getMomentModel().getMoment().setLocal(date, time);
    }

    void showHome() {
        // Does nothing until onCreateView has found the text view.
        if (homeText != null) homeText.setText(controller.describe());
    }

    public MainController getController() {
        return controller;
    }

    public MainController getHomeContext() {
        return controller;
    }

    /**
     * Unlike getActivity, this throws IllegalStateException instead of returning null when the
     * fragment is detached.
     */
    public Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public Context requireContext() {
        return requireActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public OverflowMenuController getOverflowMenuController() {
        return overflowMenuController;
    }

    public LocationInfo getLocationInfo() {
        return controller.getModel().getLocation().requireInfo();
    }

    public void openWeather() {
        startActivity(new Intent(getActivity(), WeatherActivity.class));
    }

    public void openLocations() {
        startActivity(new Intent(getActivity(), LocationsActivity.class));
    }

    public void openSettings() {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    /** The system's live-wallpaper chooser, on the app's wallpaper service. */
    public void openWallpaperSetup() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // The component pairs the app's own package with the class yo.wallpaper.Wallpaper, so the
        // chooser shows that wallpaper service.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getActivity().getPackageName(), "yo.wallpaper.Wallpaper"));
        startActivity(intent);
    }

    public void openRate() {
        startActivity(new Intent(getActivity(), RateActivity.class));
    }

    public void openProblem() {
        startActivity(new Intent(getActivity(), ProblemActivity.class));
    }

    public RateHelper getRateHelper() {
        return rateHelper;
    }

    public TestMenu getTestMenu() {
        return testMenu;
    }

    public LandscapeController getLandscapeController() {
        return landscapeController;
    }

    public LandscapeOpener getLandscapeOpener() {
        return landscapeOpener;
    }

    public LandscapesController getLandscapesController() {
        return landscapesController;
    }

    public void closeMenus() {
        // Only the test menu's dialog is closed; TestMenu.close() checks for null, so calling this
        // with no dialog open does nothing.
        testMenu.close();
    }

    public void onOverflowMenuClosed() {
        menuButton.setSelected(false);
    }

    public void share() {
        shareController.share();
    }

    /** Brings the home screen back to its plain state before another screen covers it. */
    public void restoreHome() {
        closeMenus();
    }

    public ActivityEvents activityEvents() {
        return activityEvents;
    }

    public void finishShare() {
        // Only logs a share_finished analytics event.
        core.Analytics.INSTANCE.logEvent("share_finished", null);
    }
}
