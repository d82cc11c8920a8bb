/*
 * Overlays the camera preview with pulsing circles at the interest points that
 * DiscoverNativeWrapper tracks in camera-frame coordinates. Each draw refreshes the point
 * positions and maps them to view coordinates through cameraToScreen. The mapping uses
 * _deviceOrientation (a Surface.ROTATION_* value) and _cameraOrientation (degrees), which callers
 * must set. A tap within _maxRadius of a mapped point reports that point's public id to the
 * listener. When the point list becomes empty after points were drawn, the listener hears
 * onTrackingLost once. A ValueAnimator drives the circle radius for as long as the view is
 * attached.
 */
package bradavan.cordova.recognition.BradavanCordova;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.bradavan.ar.recognition.items.InterestPoint;
import com.bradavan.discover.DiscoverNativeWrapper;

public class InterestPointView extends View {

    public int _deviceOrientation;
    public int _cameraOrientation;

    /**
     * The camera frame is taken as 640 by 480; both values feed the aspect and scale ratios used
     * for mapping.
     */
    private float _cameraHeight = 480;
    private float _cameraWidth = 640;

    /**
     * Serves both as the top of the pulse and as the tap hit radius in view pixels.
     */
    private int _maxRadius = 80;
    private String _circleColor = "#FFFFFF";
    private int _radius = 0;

    private Paint _ipPaint = null;
    /**
     * Records whether the previous draw showed a point, so that tracking loss is reported only on
     * the change to an empty list.
     */
    private boolean _isTrackingPoints = false;
    private boolean _canDrawCircles = true;

    private IDiscoverKeyPointListener _discoverKeyPointListener;

    /**
     * The radius pulse: cancelled when the view is detached, started again when it is attached.
     */
    private ValueAnimator valueAnimator;

    public InterestPointView(Context context, IDiscoverKeyPointListener discoverKeyPointListener, String circleColor) {
        super(context);
        // A null or empty color keeps the white default.
        if(circleColor != null && !circleColor.equals("")) {
            _circleColor = circleColor;
        }
        _discoverKeyPointListener = discoverKeyPointListener;
        initPaint();
        setupAnimation();
    }

    private void initPaint() {
        if (_ipPaint == null) {
            _ipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // bad color fails construction.
            _ipPaint.setColor(Color.parseColor(_circleColor));
            _ipPaint.setTextSize(50);
        }
    }

    /**
     * Sums left offsets up the parent chain until the parent is the root view, giving the position
     * within the root.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled. Returning false means the view does not consume the
        // gesture, so later events of that gesture are not delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int devRot;
            // Converts the Surface rotation constant to degrees; any unknown value is treated as
            // 270.
            switch (_deviceOrientation) {
                case Surface.ROTATION_0:
                    devRot = 0;
                    break;
                case Surface.ROTATION_90:
                    devRot = 90;
                    break;
                case Surface.ROTATION_180:
                    devRot = 180;
                    break;
                default:
                    devRot = 270;
                    break;
            }
            float w_scaled = getWidth();
            float h_scaled = getHeight();

            // Example: camera 90 and ROTATION_0 give (360+90-0)%360 = 90. For a 1080x1920 view,
            // ratio_camera = 480/640 = 0.75 and ratio_screen = 1920/640 = 3. The offset is
            // (0.75*1920-1080)/2 = 180, the amount the scaled frame's short side overhangs each
            // edge.
            int screen_camera_diff_rot = (360 + _cameraOrientation - devRot) % 360;
            float ratio_camera = _cameraHeight / _cameraWidth;
            float ratio_screen = Math.max(h_scaled, w_scaled) / _cameraWidth;
            float offset = (ratio_camera * Math.max(h_scaled, w_scaled) - Math.min(h_scaled, w_scaled)) / 2.0f;
            float[] xytransform = new float[2];

            for (InterestPoint ip : DiscoverNativeWrapper.interest_points) {
                float x_sel = event.getX();
                float y_sel = event.getY();
                float x = ip.getX();
                float y = ip.getY();
                // A point at (-1,-1) has no current position and is skipped.
                if (x == -1 && y == -1) continue;
                cameraToScreen(screen_camera_diff_rot, ratio_screen, offset, w_scaled, h_scaled, x, y, xytransform);
                float x_tr = xytransform[0];
                float y_tr = xytransform[1];
                double dist = Math.sqrt(Math.pow(x_sel - x_tr, 2) + Math.pow(y_sel - y_tr, 2));
                // Every point inside the radius fires the callback, so overlapping points can all
                // report from one tap. Taps are checked even while circles are hidden.
                if (Math.pow(dist, 2) > Math.pow(_maxRadius, 2)) continue;
                _discoverKeyPointListener.onKeyPointClicked(ip.getPublicID());
            }
        }
        return false;
    }

    /**
     * The default branch covers 270 and any other value. Case 0 still matches 0 even though it is
     * written after default. Example at 90 with the numbers above: camera point (320,240) maps to
     * x = 1080+180-240*3 = 540 and y = 320*3 = 960, the view's center.
     */
    protected void cameraToScreen(int diffangle, float ratio_screen_camera, float offset, float canvas_w, float canvas_h, float x, float y, float[] xytransform) {
        switch (diffangle) {
            case 90:
                xytransform[0] = canvas_w + offset - y * ratio_screen_camera;
                xytransform[1] = x * ratio_screen_camera;
                break;
            case 180:
                xytransform[0] = canvas_w - x * ratio_screen_camera;
                xytransform[1] = canvas_h + offset - y * ratio_screen_camera;
                break;
            default:
                xytransform[0] = y * ratio_screen_camera - offset;
                xytransform[1] = canvas_h - x * ratio_screen_camera;
                break;
            case 0:
                xytransform[0] = x * ratio_screen_camera;
                xytransform[1] = y * ratio_screen_camera - offset;
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w_scaled = canvas.getWidth();
        float h_scaled = canvas.getHeight();
        int devRot = 0;
        switch (_deviceOrientation) {
            case Surface.ROTATION_0:
                devRot = 0;
                break;
            case Surface.ROTATION_90:
                devRot = 90;
                break;
            case Surface.ROTATION_180:
                devRot = 180;
                break;
            default:
                devRot = 270;
                break;
        }

        int screen_camera_diff_rot = (360 + _cameraOrientation - devRot) % 360;
        float ratio_camera = _cameraHeight / _cameraWidth;
        float ratio_screen = Math.max(h_scaled, w_scaled) / _cameraWidth;
        float offset = (ratio_camera * Math.max(h_scaled, w_scaled) - Math.min(h_scaled, w_scaled)) / 2.0f;
        float[] xytransform = new float[2];

        // Positions are refreshed from the native tracker on every draw, before mapping.
        DiscoverNativeWrapper.UpdateInterestPointPositions();


        if (DiscoverNativeWrapper.interest_points.size() > 0) {
            for (InterestPoint ip : DiscoverNativeWrapper.interest_points) {
                float x = ip.getX();
                float y = ip.getY();
                if (x == -1 && y == -1) continue;
                cameraToScreen(screen_camera_diff_rot, ratio_screen, offset, w_scaled, h_scaled, x, y, xytransform);
                float x_tr = xytransform[0];
                float y_tr = xytransform[1];
                Log.e("onDraw", "X: " + x + ", Y:" + y);
                // Hiding circles skips only the drawing; tracking state and tap handling go on.
                if(_canDrawCircles) canvas.drawCircle(x_tr, y_tr, _radius, _ipPaint);
                // Set only when at least one point has a position. A non-empty list whose points
                // are all (-1,-1) neither sets this flag nor reports loss.
                _isTrackingPoints = true;
            }
        } else {
            // Loss is reported once per change from drawn points to an empty list.
            if(_isTrackingPoints) {
                _discoverKeyPointListener.onTrackingLost();
            }
            _isTrackingPoints = false;
        }

    }

    private void setupAnimation() {
        // The radius swings between 40 and _maxRadius (80) over 2 s each way, reversing while the
        // view is attached.
        PropertyValuesHolder pulse = PropertyValuesHolder.ofInt("radius", 40, _maxRadius);
        valueAnimator = new ValueAnimator();
        valueAnimator.setValues(pulse);
        valueAnimator.setDuration(2000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the radius field changes here; the new value is picked up by the next draw.
                _radius = (Integer) animation.getAnimatedValue("radius");
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animator after a detach has cancelled it; the isStarted check avoids
        // restarting the one begun in the constructor.
        if (!valueAnimator.isStarted())
            valueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A repeating animator would otherwise run on, holding the view and its activity.
        valueAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Turns circle drawing on or off; tracking and taps keep working either way.
     */
    public void canDrawCircles(boolean can) {
        _canDrawCircles = can;
    }

}
