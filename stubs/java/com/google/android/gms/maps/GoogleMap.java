// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): it draws nothing; it keeps the
// camera position and the circles it is given, for a test to read. A camera animation takes effect
// at once here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private LatLng cameraTarget;
    private float cameraZoom = 2f;
    private final List<CircleOptions> circles = new ArrayList<>();

    GoogleMap() {
    }

    public void setMapType(int mapType) {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null)
            cameraZoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }
}
