package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;

import com.bradavan.ar.geo.ui.PaintableIcon;

/**
 * The marker of one GeoElement on the camera view. The engine is told of the element
 * (AddAugmentedMarker), of each user position relative to it (UpdateUserPosition) and of the
 * camera projection (UpdateProjectionCamera). The marker keeps the element's offset from the user
 * in east, north and up meters, and update projects that offset through the user's orientation
 * (GeoLocationManager.getUserOrientation) onto the canvas: X and Y in pixels, Z the depth in
 * front of the camera (not positive when the element is behind the user). draw paints the
 * location pointer at that point and gpsSymbol just above it.
 */
public class AugmentedMarker {

    /**
     * Field of view of the camera across the longer side of the view, in degrees.
     */
    private static final float CAMERA_FIELD_OF_VIEW = 60.0f;
    private static final int NEAR_PLANE = 1;
    private static final int LOC_POINTER_SIZE_DP = 12;

    /**
     * The projection last sent to the engine; shared because the engine has one camera.
     */
    private static int _projectionWidth = 0;
    private static int _projectionHeight = 0;

    /**
     * Orientation and scale of the element's representation in the engine's 3D space.
     */
    public float base_orientation_x, base_orientation_y, base_orientation_z;
    public float base_scale_x = 1, base_scale_y = 1, base_scale_z = 1;
    /**
     * When true, the element is placed at the user's altitude, on the horizon line.
     */
    public boolean noAltitude = false;
    public PaintableIcon gpsSymbol;
    /**
     * Distance in meters on the ground between the user and the element; 0 until a position is
     * known.
     */
    public double distance = 0;
    /**
     * Vertical shift in pixels added to the projected position (moves overlapping markers).
     */
    public float shiftY = 0;
    /**
     * Set by update: the element is in front of the camera, within GeoNativeWrapper's maximum
     * distance, and its icon is at least partly on the canvas.
     */
    public boolean isInView = false;

    private final GeoElement _geoElement;
    private final MarkerViewAdapter _markerViewAdapter;
    private Bitmap _locPointer;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Offset of the element from the user in meters; valid once _positionKnown.
     */
    private double _east, _north, _up;
    private boolean _positionKnown = false;
    private boolean _hidden = false;

    private final ScreenPosition _screenPosition = new ScreenPosition();
    private final RectF _iconRect = new RectF();

    /**
     * A projected position: X and Y in pixels on the canvas, Z the depth in meters in front of
     * the camera.
     */
    public static class ScreenPosition {
        public float X;
        public float Y;
        public float Z;
    }

    public AugmentedMarker(Context context, GeoElement geoElement, MarkerViewAdapter adapter, Location location) {
        _geoElement = geoElement;
        _markerViewAdapter = adapter;
        _locPointer = createLocPointer(context);
        Location geoLocation = geoElement.getGeoLocation();
        GeoNativeWrapper.AddAugmentedMarker(geoElement.getId(), geoLocation.getLatitude(), geoLocation.getLongitude(), geoLocation.getAltitude());
        if (location != null) {
            calcRelativePosition(location);
        }
    }

    /**
     * A small solid dot marking the exact place of the element.
     */
    private static Bitmap createLocPointer(Context context) {
        int size = Math.max(2, (int) MarkerViewAdapter.convertDpToPixel(LOC_POINTER_SIZE_DP, context));
        Bitmap pointer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        new Canvas(pointer).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return pointer;
    }

    public GeoElement getGeoElement() {
        return _geoElement;
    }

    public Bitmap getLocPointer() {
        return _locPointer;
    }

    public void setLocPointer(Bitmap locPointer) {
        _locPointer = locPointer;
    }

    /**
     * Replaces the icon with bitmap at the adapter's size.
     */
    public void setIcon(Bitmap bitmap) {
        gpsSymbol = new PaintableIcon(bitmap, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
    }

    public ScreenPosition getScreenPosition() {
        return _screenPosition;
    }

    /**
     * Computes the element's offset from the user at location, gives the distance to the element
     * and tells the engine the new user position for this marker.
     */
    public void calcRelativePosition(Location location) {
        if (location == null)
            return;
        Location geoLocation = _geoElement.getGeoLocation();
        float[] results = new float[2];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                geoLocation.getLatitude(), geoLocation.getLongitude(), results);
        double bearing = Math.toRadians(results[1]);
        _east = results[0] * Math.sin(bearing);
        _north = results[0] * Math.cos(bearing);
        _up = geoLocation.getAltitude() - location.getAltitude();
        _positionKnown = true;
        distance = results[0];
        _geoElement.setDistance(distance);
        GeoNativeWrapper.UpdateUserPosition(_geoElement.getId(), location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    /**
     * Projects the element onto the canvas, shifted by (addX, addY + shiftY), and decides isInView.
     * Nothing is in view until both a position and an orientation are known.
     */
    public void update(Canvas canvas, float addX, float addY) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (width <= 0 || height <= 0) {
            isInView = false;
            return;
        }
        float focal = (float) (Math.max(width, height) / 2.0 / Math.tan(Math.toRadians(CAMERA_FIELD_OF_VIEW / 2.0)));
        if (width != _projectionWidth || height != _projectionHeight) {
            _projectionWidth = width;
            _projectionHeight = height;
            GeoNativeWrapper.UpdateProjectionCamera(width, height, NEAR_PLANE, (int) GeoNativeWrapper.GetMaxDistance(), (int) focal);
        }
        float[] r = GeoLocationManager.getUserOrientation();
        if (_hidden || !_positionKnown || r == null) {
            isInView = false;
            return;
        }
        double up = noAltitude ? 0 : _up;
        // r maps device coordinates to world (east, north, up) coordinates; its transpose brings
        // the offset into the device frame, where the camera looks along -z.
        double dx = r[0] * _east + r[3] * _north + r[6] * up;
        double dy = r[1] * _east + r[4] * _north + r[7] * up;
        double depth = -(r[2] * _east + r[5] * _north + r[8] * up);
        double d = Math.abs(depth) < 1e-6 ? 1e-6 : depth;
        _screenPosition.X = (float) (width / 2.0 + focal * dx / d) + addX;
        _screenPosition.Y = (float) (height / 2.0 - focal * dy / d) + addY + shiftY;
        _screenPosition.Z = (float) depth;

        float iconWidth = gpsSymbol != null ? gpsSymbol.getWidth() : 0;
        float iconHeight = gpsSymbol != null ? gpsSymbol.getHeight() : 0;
        float pointerHalf = _locPointer != null ? _locPointer.getHeight() / 2f : 0;
        _iconRect.set(_screenPosition.X - iconWidth / 2f, _screenPosition.Y - pointerHalf - iconHeight,
                _screenPosition.X + iconWidth / 2f, _screenPosition.Y + pointerHalf);
        isInView = depth > 0 && distance <= GeoNativeWrapper.GetMaxDistance()
                && RectF.intersects(_iconRect, new RectF(0, 0, width, height));
    }

    /**
     * Paints the location pointer at the projected point and the icon just above it, for
     * elements shown in augmented reality that are in view.
     */
    public void draw(Canvas canvas, View view) {
        if (!isInView || !isShownInAugmentedReality())
            return;
        if (_locPointer != null && !_locPointer.isRecycled()) {
            canvas.drawBitmap(_locPointer, _screenPosition.X - _locPointer.getWidth() / 2f,
                    _screenPosition.Y - _locPointer.getHeight() / 2f, _paint);
        }
        if (gpsSymbol != null) {
            gpsSymbol.paint(canvas, _iconRect.left, _iconRect.top);
        }
    }

    /**
     * True when (x, y) falls on the icon of an element shown in augmented reality and in view.
     */
    public boolean handleClick(float x, float y) {
        return isInView && isShownInAugmentedReality() && gpsSymbol != null && _iconRect.contains(x, y);
    }

    /**
     * True when both markers are in view and their icons overlap on screen.
     */
    public boolean isGpsOnGps(AugmentedMarker other) {
        return isInView && other.isInView && RectF.intersects(_iconRect, other._iconRect);
    }

    /**
     * The marker is no longer projected nor painted.
     */
    public void hide() {
        _hidden = true;
        isInView = false;
    }

    private boolean isShownInAugmentedReality() {
        return _geoElement.getVisibilityParam() == GeoElementVisibility.ON_ALL
                || _geoElement.getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY;
    }
}
