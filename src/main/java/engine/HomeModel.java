/*
 * Holds the home location and a moment model created for it; get() and getMomentModel() return the
 * same moment model.
 */
package engine;

import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/** The home screen's model: its location and the moment shown there. */
public class HomeModel {
    private final Location location;
    private final MomentModel momentModel;

    public HomeModel(Location location) {
        this.location = location;
        momentModel = new MomentModel(location);
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public MomentModel get() {
        return momentModel;
    }
}
