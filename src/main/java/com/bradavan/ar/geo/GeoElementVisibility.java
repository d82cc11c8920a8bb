package com.bradavan.ar.geo;

/**
 * Where a GeoElement is shown: on both the camera (augmented reality) and the map, only on the
 * camera, or only on the map.
 */
public enum GeoElementVisibility {
    ON_ALL,
    ON_AUGMENTED_REALITY,
    ON_MAP
}
