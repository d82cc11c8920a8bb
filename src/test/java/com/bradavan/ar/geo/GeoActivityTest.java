/*
 * Robolectric tests for GeoActivity, run through a subclass that logs each geo-listener callback
 * as a string. start grants location permissions, can add three sensors to the shadow
 * SensorManager, builds and idles the activity, and then uses reflection to read the fragment's
 * GeoLocationManager. Fixes and sensor events are pushed through Robolectric's shadow
 * LocationManager and SensorManager. The calls made into the native engine are read as strings
 * from ShadowGeoNativeWrapper.calls, which is reset before each test. arrange puts a RecordingMap
 * into a private manager field, so that selections sent to the map are logged, and then supplies
 * four elements, a fix, a north-facing orientation and one drawn overlay before clearing the event
 * log.
 */
package com.bradavan.ar.geo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GeoActivity behind the licence (InitRecognition answers 0, so it finishes itself): its
 * GeoFragment's GeoLocationManager still builds the map and the camera overlay, hears location
 * and sensors, and keeps the selection in step; the activity is the geo listener.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoActivityTest {

    /** The geo listener callbacks the activity gets, one line each. */
    public static class RecordingGeoActivity extends GeoActivity {
        /**
         * Kept in arrival order, because tests compare whole lists or read entries by index.
         */
        final List<String> events = new ArrayList<>();
        @Override public void onGeolocationChanged(Location location) { events.add("location " + location.getLatitude()); }
        @Override public void onMapOrCameraClicked() { events.add("mapOrCamera"); }
        @Override public void onGeoElementClicked(GeoElement element) { events.add("clicked " + element.getId()); }
        @Override public void onGeoBringInterfaceOnTop() { events.add("onTop"); }
        @Override public void onCompassAccuracyChanged(int accuracy) { events.add("accuracy " + accuracy); }
        @Override public void sensorsMissing(List<String> sensorsName) { events.add("missing " + sensorsName); }
    }

    /** The map's side of the selection, which has no markers without Google Play services. */
    static class RecordingMap extends GoogleMapManager {
        final List<String> calls = new ArrayList<>();
        /**
         * Passes null as the second constructor argument and hands the GeoLocationManager in as
         * the listener.
         */
        RecordingMap(Context context, IArMapListener listener) { super(context, null, listener); }
        @Override void selectMarker(GeoElement geoElement) { calls.add("select " + geoElement.getId()); }
        @Override void deselectMarker() { calls.add("deselect"); }
        /**
         * Both overrides are empty, so the real map view and its markers are never touched.
         */
        @Override public void setVisibility(int visibility) { }
        @Override public void updateUI(Set<GeoElement> elements) { }
    }

    /**
     * DEG_100M is the change in latitude, in degrees, for 100 m, taking 111195 m per degree. For
     * example, hundredsNorth 2 gives a latitude of 45 + 2 × 0.00089932 ≈ 45.0017986, which is 200
     * m north of the user's fix at LAT.
     */
    private static final double LAT = 45.0, LON = 7.0, DEG_100M = 100 / 111195.0;
    /**
     * These are the types that start(true) adds, and sensorsMissing names them in this order when
     * none are present.
     */
    private static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};

    private RecordingGeoActivity activity;
    private GeoFragment fragment;
    private GeoLocationManager manager;
    private ViewGroup container;
    private SensorManager sensorManager;
    /**
     * Holds the static log that ShadowGeoNativeWrapper fills; each entry is a call name followed
     * by its arguments, separated by spaces.
     */
    private final List<String> engine = ShadowGeoNativeWrapper.calls;

    // Near: north 100 m; far: north 200 m (its id comes first in a HashSet); mapOnly: north 50 m
    // on the map only; south: south 100 m, in AR only.
    private final GeoElement near = element("N", 1, GeoElementVisibility.ON_ALL);
    /**
     * far, mapOnly and south differ from near in distance or visibility, so each touch and
     * selection test can show which element wins.
     */
    private final GeoElement far = element("F", 2, GeoElementVisibility.ON_ALL);
    private final GeoElement mapOnly = element("M", 0.5, GeoElementVisibility.ON_MAP);
    private final GeoElement south = element("S", -1, GeoElementVisibility.ON_AUGMENTED_REALITY);

    private static GeoElement element(String id, double hundredsNorth, GeoElementVisibility visibility) {
        // Every element shares the user's longitude and differs only in latitude, so distances
        // follow from the latitude alone and the elements line up north and south.
        Location location = new Location("");
        location.setLatitude(LAT + hundredsNorth * DEG_100M);
        location.setLongitude(LON);
        return new GeoElement(location, id, id, visibility);
    }

    @Before
    public void resetEngine() {
        // Robolectric runs the resetters of its own shadows only.
        ShadowGeoNativeWrapper.reset();
    }

    private void start(boolean withSensors) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and sensors are put on the shadows before buildActivity, so the activity
        // sees them while it starts. With withSensors false, no sensors are added, which makes the
        // activity report all three as missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (withSensors) {
            for (int type : SENSORS) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        activity = Robolectric.buildActivity(RecordingGeoActivity.class).setup().get();
        idle();
        fragment = activity._recognitionFragment;
        // getDeclaredField looks only at the runtime class, so these names must be declared on the
        // exact class of the object that owns them.
        manager = (GeoLocationManager) field(fragment, "_geoLocationManager");
        container = (ViewGroup) fragment.getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private void fix(double latitude) {
        // The fix has an accuracy of 5 m and both the wall-clock and elapsed-realtime stamps set
        // to now. GPS is enabled before simulateLocation so the fix is delivered to the registered
        // listeners, and the idle then runs anything they posted.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LON);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    private void sensor(int type, long timestamp, float... values) {
        // Sends one event from the default sensor of that type to every registered listener. The
        // timestamp is what the engine log echoes as ComputeOrientation's argument.
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
    }

    /** Upright portrait, camera facing north: gravity along +y, the field north (-z) and down. */
    private void faceNorth() {
        // Two events are needed because, as the sensor test shows, no user orientation is computed
        // from gravity alone; the field must come next.
        sensor(Sensor.TYPE_ACCELEROMETER, 1, 0f, 9.81f, 0f);
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 2, 0f, -30f, -20f);
    }

    private AugmentedView augmentedView() {
        // Searches only the direct children of the fragment's root view.
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof AugmentedView) return (AugmentedView) container.getChildAt(i);
        throw new AssertionError("no AugmentedView in the fragment's view");
    }

    private MapView mapView() {
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof MapView) return (MapView) container.getChildAt(i);
        throw new AssertionError("no MapView in the fragment's view");
    }

    private void drawOverlay() {
        AugmentedView view = augmentedView();
        // Draws into a bitmap the size of the view. This needs the view to be laid out with a
        // non-zero size, since createBitmap rejects zero dimensions. The drawing pass is run again
        // after any turn, before touching, so that hits use the new screen positions.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(float x, float y) {
        // Dispatches a lone ACTION_DOWN with no matching UP, and recycles the event once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        augmentedView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Started, given the elements, a fix and the orientation, with a recording map in place. */
    private RecordingMap arrange() throws Exception {
        start(true);
        // The recording map is put in place before setGeoElements, so every selection call from
        // then on goes to it. The events are cleared last, so tests see only their own callbacks.
        RecordingMap map = new RecordingMap(activity, manager);
        Field f = GeoLocationManager.class.getDeclaredField("_googleMapManager");
        f.setAccessible(true);
        f.set(manager, map);
        fragment.setGeoElements(new ArrayList<>(Arrays.asList(near, far, mapOnly, south)));
        fix(LAT);
        faceNorth();
        drawOverlay();
        activity.events.clear();
        return map;
    }

    @Test
    public void geoActivityBehindTheLicenceBuildsTheViewsAndHandsFixesToTheOverlayAndItself() throws Exception {
        start(false);

        assertTrue("the refused licence closes the activity", activity.isFinishing());
        assertTrue(GeoLocationManager._GeoLocAugmentationActive);
        assertEquals(View.VISIBLE, augmentedView().getVisibility());
        assertTrue(activity.events.contains("onTop"));
        assertTrue(activity.events.toString(), activity.events.contains(
                "missing [android.sensor.accelerometer, android.sensor.magnetic_field, android.sensor.gyroscope]"));

        fragment.setGeoElements(new ArrayList<>(Arrays.asList(near, south)));
        // Each element becomes an engine marker with its id, its latitude, a longitude of 7.0 and
        // a third value of 0.0, whether the element is near or south.
        assertTrue(engine.toString(), engine.contains("AddAugmentedMarker N " + near.getGeoLocation().getLatitude() + " 7.0 0.0"));
        assertTrue(engine.toString(), engine.contains("AddAugmentedMarker S " + south.getGeoLocation().getLatitude() + " 7.0 0.0"));

        fix(LAT);
        assertTrue(activity.events.toString(), activity.events.contains("location 45.0"));
        // near lies 100 m north and south lies 100 m south of the fix, so both have a distance of
        // about 100 m.
        assertEquals(100, near.getDistance(), 1);
        assertEquals(100, south.getDistance(), 1);
        assertTrue(engine.toString(), engine.contains("UpdateUserPosition N 45.0 7.0 0.0"));

        // A marker added later starts from the last fix; one dropped is deleted from the engine.
        fragment.setGeoElements(new ArrayList<>(Arrays.asList(near, far)));
        // far is given no new fix here, yet still gets its 200 m distance, because a marker added
        // later is measured from the last fix.
        assertEquals(200, far.getDistance(), 1);
        assertTrue(engine.toString(), engine.contains("DeleteAugmentedMarker S"));
    }

    @Test
    public void sensorEventsFeedTheEngineAndLookingDownShowsTheMap() throws Exception {
        start(true);
        assertFalse(activity.events.toString().contains("missing"));

        // Gravity alone reaches the engine with a ComputeOrientation for timestamp 11, but not yet
        // an UpdateUserOrientation.
        sensor(Sensor.TYPE_ACCELEROMETER, 11, 0f, 9.81f, 0f);
        assertTrue(engine.toString(), engine.containsAll(Arrays.asList("SetAcceleromenter 0.0 9.81 0.0", "ComputeOrientation 11")));
        assertFalse("no orientation before the magnetic field is known", engine.toString().contains("UpdateUserOrientation"));
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 12, 0f, -30f, -20f);
        sensor(Sensor.TYPE_GYROSCOPE, 13, 0.1f, 0.2f, 0.3f);
        assertTrue(engine.toString(), engine.containsAll(Arrays.asList("SetMagnetic 0.0 -30.0 -20.0", "ComputeOrientation 12",
                "SetGyro 0.1 0.2 0.3", "ComputeOrientation 13")));
        assertTrue(engine.toString(), engine.stream().anyMatch(s -> s.startsWith("UpdateUserOrientation user [")));
        // The indices are checked against the north-facing pose set by the two events above.
        float[] r = GeoLocationManager.getUserOrientation();
        assertEquals(1, r[0], 1e-3);   // screen x is east
        assertEquals(-1, r[5], 1e-3);  // the camera (-z) looks north
        assertEquals(1, r[7], 1e-3);   // screen y is up

        // The flag lives on the shadow, and one gyroscope event after it is set is enough for the
        // manager to swap the overlay for the map and clear the active flag.
        ShadowGeoNativeWrapper.lookingDown = true;
        sensor(Sensor.TYPE_GYROSCOPE, 14, 0f, 0f, 0f);
        assertEquals(View.GONE, augmentedView().getVisibility());
        assertEquals(View.VISIBLE, mapView().getVisibility());
        assertFalse(GeoLocationManager._GeoLocAugmentationActive);
        // Without the map the overlay stays, looking down or not.
        fragment.DisableGeoMap();
        assertEquals(View.VISIBLE, augmentedView().getVisibility());
        assertEquals(View.GONE, mapView().getVisibility());
        assertTrue(GeoLocationManager._GeoLocAugmentationActive);

        manager.onAccuracyChanged(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        manager.onAccuracyChanged(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Only the magnetic sensor's change reaches the listener: SENSOR_STATUS_ACCURACY_HIGH is 3
        // and appears as the last event, while the accelerometer's LOW (1) never appears.
        assertEquals(Arrays.asList("accuracy 3"), activity.events.subList(activity.events.size() - 1, activity.events.size()));
        assertFalse(activity.events.contains("accuracy 1"));

        manager.onPause();
        // onPause both unregisters the manager from the SensorManager and clears the active flag.
        assertFalse(shadowOf(sensorManager).hasListener(manager));
        assertFalse(GeoLocationManager._GeoLocAugmentationActive);
    }

    @Test
    public void aTouchHitsTheNearestMarkerShownInARAndReachesTheListenerAndTheMap() throws Exception {
        RecordingMap map = arrange();
        AugmentedView view = augmentedView();
        // Aiming 10 px above the centre picks out near, which is straight ahead to the north.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;

        // mapOnly is nearer and far farther on the same line of sight; south is behind the user.
        touch(cx, cy - 10);
        assertEquals(Arrays.asList("clicked N"), activity.events);
        assertEquals(Arrays.asList("select N"), map.calls);
        assertSame(near, field(view, "_geoElementClicked"));

        touch(5, 5);
        // A touch in the corner hits no marker, so the selection is cleared on the overlay and the
        // map, and the listener hears mapOrCamera.
        assertEquals(Arrays.asList("clicked N", "mapOrCamera"), activity.events);
        assertEquals(Arrays.asList("select N", "deselect"), map.calls);
        assertNull(field(view, "_geoElementClicked"));

        // Turned to face south, south comes into view and near goes behind.
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 3, 0f, -30f, 20f);
        // Flipping the sign of the field's z value turns the pose to face south. The redraw moves
        // the markers on screen before the same touch is repeated.
        drawOverlay();
        touch(cx, cy - 10);
        assertEquals("clicked S", activity.events.get(2));
    }

    @Test
    public void selectionOnTheMapIsMirroredOnTheOverlay() throws Exception {
        RecordingMap map = arrange();
        AugmentedView view = augmentedView();

        // A click that comes from the map is mirrored onto the overlay and the listener, but is
        // not sent back to the map.
        manager.onAugmentedOrMapClickListener(far, GoogleMapManager.class);
        assertSame(far, field(view, "_geoElementClicked"));
        assertEquals(Arrays.asList("clicked F"), activity.events);
        assertTrue("the map is not told of its own click", map.calls.isEmpty());

        manager.onAugmentedOrMapMarkerDeselected(GoogleMapManager.class);
        assertNull(field(view, "_geoElementClicked"));
        assertEquals(Arrays.asList("clicked F", "mapOrCamera"), activity.events);
        assertTrue(map.calls.isEmpty());

        manager.onAugmentedOrMapClickListener(near, GoogleMapManager.class);
        // deselectMarkers is started from the fragment rather than the map, so it clears the
        // overlay and also tells the map.
        fragment.deselectMarkers();
        assertNull(field(view, "_geoElementClicked"));
        assertTrue(map.calls.contains("deselect"));
    }

    @Test
    public void aSelectedElementDroppedAndBroughtBackAsAnotherObjectIsSelectedAgain() throws Exception {
        arrange();
        AugmentedView view = augmentedView();
        // the same elements read again: equal ids in other String objects
        GeoElement near2 = new GeoElement(near.getGeoLocation(), new String("N"), "N");
        // new String gives ids that are equal but not the same object, so the asserts below show
        // that the selection follows the equal id onto the newly read element.
        GeoElement mapOnly2 = new GeoElement(mapOnly.getGeoLocation(), new String("M"), "M", GeoElementVisibility.ON_MAP);

        touch(view.getWidth() / 2f, view.getHeight() / 2f - 10);
        // Dropping near and then bringing near2 back moves the overlay's selection onto near2
        // without a new touch.
        fragment.setGeoElements(new ArrayList<>(Arrays.asList(far, mapOnly, south)));
        fragment.setGeoElements(new ArrayList<>(Arrays.asList(near2, far, mapOnly, south)));
        assertSame(near2, field(view, "_geoElementClicked"));

        // shown on the map only, the overlay's icon pass leaves it to resetSelected
        manager.onAugmentedOrMapClickListener(mapOnly, GoogleMapManager.class);
        // mapOnly is not drawn in AR, so nothing moves its selection to mapOnly2 until
        // resetSelected is called below.
        fragment.setGeoElements(new ArrayList<>(Arrays.asList(near2, far, south)));
        fragment.setGeoElements(new ArrayList<>(Arrays.asList(near2, far, mapOnly2, south)));
        view.resetSelected();
        assertSame(mapOnly2, field(view, "_geoElementClicked"));
    }
}
