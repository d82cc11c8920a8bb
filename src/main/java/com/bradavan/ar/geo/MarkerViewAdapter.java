/*
 * Provides the single marker view used for map markers. It is inflated from custom_marker or
 * replaced through setMarkerView. getView and getSelectedView return that same view object. When
 * isDefaultMarker is set, they first switch its image to the red or the blue drawable. Because the
 * view is shared, the caller must render it before asking for the other state. Width and height
 * are kept in dp and converted to pixels when read.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bradavan.geo.R;

public class MarkerViewAdapter {

    /**
     * When false, the view is returned unchanged, so a custom view set through setMarkerView keeps
     * its own image.
     */
    public boolean isDefaultMarker = true;
    private int _width;
    private int _height;
    private Context _context;

    View _markerView;

    public MarkerViewAdapter(Context ctx, int width, int height){
        _width = width;
        _height = height;
        _context = ctx;
        LayoutInflater inflater  =  (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root gets no layout params from a container.
        _markerView = inflater.inflate(R.layout.custom_marker, null);
	}

    public void setMarkerView(View markerView){
        _markerView = markerView;
    }

    protected View getMarkerView() {
        return _markerView;
    }

    public View getView(GeoElement geoElement) {
        if(isDefaultMarker) {
            ImageView image = getMarkerView().findViewById(R.id.image);
            image.setImageResource(R.drawable.map_marker_red);
        }
        return getMarkerView();
	}

    public View getSelectedView(GeoElement geoElement) {
        if(isDefaultMarker) {
            ImageView image = getMarkerView().findViewById(R.id.image);
            image.setImageResource(R.drawable.map_marker_blue);
        }
        return getMarkerView();
    }

    /**
     * The cast truncates any fractional pixel.
     */
    public int getWidth() {
        return (int)convertDpToPixel(_width,_context);
    }

    public int getHeight() {
        return (int)convertDpToPixel(_height,_context);
    }

    /**
     * densityDpi is divided by DENSITY_DEFAULT (160). For example, on a 480 dpi screen the factor
     * is 3, so 40 dp gives 120 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float)metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * After this, getView and getSelectedView have no view until setMarkerView is called again.
     */
    public void destroy() {
        _markerView = null;
    }
}
