/*
 * Draws geolocated markers over the camera image and keeps at most one of them selected. updateUI
 * compares each incoming GeoElement set with the previous one: it creates an AugmentedMarker for
 * each new element, indexed by id in _markersHashMap, removes the markers of missing elements, and
 * then rebuilds every icon according to visibility. onLocationChanged recomputes each marker's
 * relative position. onDraw sorts the markers by distance, updates all of them, paints them far to
 * near, and shows a left or right arrow when the selected marker is off screen. Touch handling,
 * selectMarker, deselectMarker and resetSelected share the selection through _markerClicked and
 * _geoElementClicked.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bradavan.ar.geo.ui.PaintableIcon;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Augmented view is used to called to rendering the augmentation's items
 * which are items which have a value of something in the real world.
 */
public class AugmentedView extends View implements View.OnTouchListener {
    /**
     * The selected marker. While this is set, its icon comes from the adapter's selected view, and
     * onDraw steers the arrows toward it.
     */
    private AugmentedMarker _markerClicked;
    private GeoElement _geoElementClicked;
    /**
     * Becomes true after a successful hit or selection. It becomes false at the start of each
     * touch on a non-empty list and in deselectMarker.
     */
    private boolean _thereIsAMarkerClicked = false;
    /**
     * Set only by onDraw's counterpart, onDestroy. Once it is true, onDraw returns at once.
     */
    private boolean destroyed = false;
    private Context _context;
    /**
     * Static, so the guard is shared by every instance. A pass that finds it already true skips
     * updating and drawing the markers, but still runs the arrow logic.
     */
    private static final AtomicBoolean _drawing = new AtomicBoolean(false);
    /**
     * Orders markers by ascending distance, so after sorting the nearest marker is at index 0.
     */
    private Comparator<AugmentedMarker> _distanceSorter;

    /**
     * The last set given to updateUI. The next call compares against it to find additions and
     * removals.
     */
    private Set<GeoElement> _geoElements;
    private IMarkerClickListener _markerClickListener;
    private AugmentedMarker _augmentedMarker;
	private MarkerViewAdapter _markerViewAdapter;
	private ArrowView _arrowView;
	
	/**
	 * The live markers. onDraw sorts them again on every pass, so touch hit-testing also runs
	 * nearest first.
	 */
	private List<AugmentedMarker> _augmentedMarkers;
    private AugmentedMarker _markerBehind;
	/**
	 * Maps element id to marker. modifyAugmentedMarkerVisibility relies on every element in the
	 * set having an entry here.
	 */
	private HashMap<String,AugmentedMarker> _markersHashMap;
	private PaintableIcon _testPaintableIcon;
    private Location _location;
	
	private DisplayMetrics _metrics;
	/**
	 * Taken once from display metrics in the constructor. onDraw compares a marker's screen X
	 * against _width to choose which arrow to show.
	 */
	private int _width;
	private int _height;

	/**
	 * Static scratch collections shared by every instance. _cache holds the markers of the last
	 * draw pass in sorted order, and _updated holds the markers adjustForCollisions has already
	 * handled.
	 */
	private static final List<AugmentedMarker> _cache = new ArrayList<>();
	private static final Set<AugmentedMarker> _updated = new HashSet<>();
	
	/**
	 * Both arrow images start animating here, so arrows must not be null. Hiding and showing them
	 * later is done through setAlpha, not by stopping the animation.
	 */
	public AugmentedView(Context context, MarkerViewAdapter adapter,ArrowView arrows, IMarkerClickListener markerClickListener){
		super(context);
		this._context=context;
		this._markerClickListener=markerClickListener;
		this._markerViewAdapter=adapter;
		this._arrowView=arrows;
		this._augmentedMarkers=new ArrayList<>();
		this._markersHashMap=new HashMap<>();
		this._testPaintableIcon = new PaintableIcon(null, 0, 0);
		destroyed = false;
        Animation arrowanim;
        _metrics = this._context.getResources().getDisplayMetrics();
		_width = _metrics.widthPixels;
		_height = _metrics.heightPixels;

		// Fades from 0 to 1 over 500 ms, then back, and repeats forever, so a visible arrow
		// blinks.
		arrowanim = new AlphaAnimation(0.0f, 1.0f);
		arrowanim.setDuration(500); //You can manage the time of the blink with this parameter
		arrowanim.setInterpolator(new LinearInterpolator());
		arrowanim.setRepeatCount(Animation.INFINITE);
		arrowanim.setRepeatMode(Animation.REVERSE);
		_arrowView._arrowLeft.startAnimation(arrowanim);
		_arrowView._arrowRight.startAnimation(arrowanim);

		_distanceSorter = new Comparator<AugmentedMarker>() {
            @Override
			public int compare(AugmentedMarker first, AugmentedMarker second) {
                return Double.compare(first.distance, second.distance);
			}
		};
		// The view listens to its own touches so that onTouch can hit-test the markers.
		this.setOnTouchListener(this);

	}

    /**
     * Builds the bitmap on every call. It asks the adapter for the selected or the normal view of
     * the element, then extracts that view's image through createBitmapFromView.
     */
    public Bitmap getBitmapFromCache(GeoElement e, boolean clicked) {
        View v;
        if (clicked)
            v = _markerViewAdapter.getSelectedView(e);
        else
            v = _markerViewAdapter.getView(e);
        return createBitmapFromView(_context, v);
    }

    /**
     * Tests markers in list order and stops at the first one whose handleClick accepts the point.
     * A hit on a different marker restores the previous marker's normal icon and gives the new
     * marker the selected icon; both icon changes happen only for elements visible in augmented
     * reality. A touch that hits nothing clears the selection and hides both arrows. The method
     * always returns false, so the event is never consumed. With no markers it does nothing at
     * all.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!_augmentedMarkers.isEmpty()) {
            _thereIsAMarkerClicked = false;
            for (AugmentedMarker mk : _augmentedMarkers) {
                if (mk.handleClick(event.getX(), event.getY())) {
                    if (_markerClicked != mk) { // 'new' marker clicked
                        if (_markerClicked != null) {
                            // unclick previously clicked marker
                            if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                    || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
                                _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
                            }

                        }
                        // select new marker
                        _markerClicked = mk;
                        if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
                            _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
                        }
                        _geoElementClicked = _markerClicked.getGeoElement();
                    }
                    // The listener is called on every hit, including a repeated touch on the
                    // marker that is already selected. This view's class identifies the source.
                    _markerClickListener.onAugmentedOrMapClickListener(_geoElementClicked, AugmentedView.this.getClass());
                    _thereIsAMarkerClicked = true;
                    break;
                }
            }
            if (!_thereIsAMarkerClicked) {// unclicking previously clicked marker
                if (_markerClicked != null) {
                    if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                            || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
                        _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
                    }

                    _markerClicked = null;
                    _geoElementClicked = null;
					_arrowView._arrowRight.setAlpha(0.0f);
					_arrowView._arrowLeft.setAlpha(0.0f);
                }
                // This is reported on every miss, even when nothing was selected before.
                _markerClickListener.onAugmentedOrMapMarkerDeselected(AugmentedView.this.getClass());
            }
            return false;
        }
        return false;
    }

    /**
     * Works like a touch hit but is driven by code. It matches markers with GeoElement.equals and
     * swaps icons the same way. It never notifies the listener, and it leaves the selection
     * unchanged if no marker matches.
     */
    public void selectMarker(GeoElement geoElement) {
        for (AugmentedMarker mk : _augmentedMarkers) {
            if (mk.getGeoElement().equals(geoElement)) {
                if (_markerClicked != mk) { // 'new' marker clicked
                    if (_markerClicked != null) {
                        // unclick previously clicked marker
                        if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
                            _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
                        }

                    }
                    // select new marker
                    _markerClicked = mk;
                    if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                            || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
                        _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
                    }
                    _geoElementClicked = _markerClicked.getGeoElement();
                }
                _thereIsAMarkerClicked = true;
                break;
            }
        }
    }

    /**
     * Rebinds the selection to the current marker object whose element getId() matches the
     * selected one, then applies the selected icon again. This path applies the icon without
     * checking visibility. If no marker matches, the old reference stays in place.
     */
    public void resetSelected() {
        if (_markerClicked != null) {
            for (AugmentedMarker am : _augmentedMarkers) {
                if (am.getGeoElement().getId().equals(_markerClicked.getGeoElement().getId())) {
                    _markerClicked = am;
                    _geoElementClicked = _markerClicked.getGeoElement();
                    _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
                    _thereIsAMarkerClicked = true;
                }
            }
        }
    }
    /**
     * Clears the selection without calling the listener. Both arrows are hidden even when nothing
     * was selected.
     */
    public void deselectMarker() {
        if (_markerClicked != null) { // unclicking previously clicked marker
            if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                    || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
                _markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
            }
            _markerClicked = null;
            _geoElementClicked = null;
        }
        _thereIsAMarkerClicked = false;
        _arrowView._arrowRight.setAlpha(0.0f);
        _arrowView._arrowLeft.setAlpha(0.0f);
    }

	/**
	 * Each pass sorts the markers, then updates and paints them only when
	 * GeoLocationManager._GeoLocAugmentationActive is true. After onDestroy nothing runs.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        if(destroyed)
            return;
        Collections.sort(_augmentedMarkers, _distanceSorter);

        if (GeoLocationManager._GeoLocAugmentationActive) {
            // classic update & draw
            if (_drawing.compareAndSet(false, true)) {
                // dlist is the live list, not a copy, so _cache ends up holding the same marker
                // objects.
                List<AugmentedMarker> dlist = _augmentedMarkers;
                _cache.clear();
                for (AugmentedMarker dm : dlist) {
                    dm.shiftY=0;
                    dm.update(canvas, 0, 0);
                    _cache.add(dm);
                }
                // The list is nearest first, so walking it backwards paints the farthest marker
                // first and the nearest last, leaving the nearest on top.
                ListIterator<AugmentedMarker> ri = _cache.listIterator(_cache.size());
                while (ri.hasPrevious()) {
                    AugmentedMarker marker = ri.previous();
                    marker.draw(canvas, this);
                }
                // The guard is released only when this line is reached. If update or draw throws,
                // it stays true, and later passes skip marker drawing.
                _drawing.set(false);
            }

            // Both arrows are hidden while the selected marker is in view. Otherwise one arrow is
            // raised to full alpha toward a screen edge, but only if the element is visible in
            // augmented reality.
            if (_markerClicked != null) {
                // When Z is not positive, the side test is reversed (> instead of <), which swaps
                // the arrows. Example with width 1080 and X = -200: |X| is 200 and |X - 1080| is
                // 1280. With Z > 0 the left arrow shows; with Z <= 0 the right arrow shows.
                if (_markerClicked.getScreenPosition().Z > 0) {
                    if (_markerClicked.isInView) {
						_arrowView._arrowLeft.setAlpha(0.0f);
						_arrowView._arrowRight.setAlpha(0.0f);
                    } else if (Math.abs(_markerClicked.getScreenPosition().X) < Math.abs(_markerClicked.getScreenPosition().X - _width)) {
                        if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
							_arrowView._arrowLeft.setAlpha(1.0f);
                        }
						_arrowView._arrowRight.setAlpha(0.0f);
                    } else {
						_arrowView._arrowLeft.setAlpha(0.0f);
                        if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
							_arrowView._arrowRight.setAlpha(1.0f);
                        }
                    }
                } else {

                    if (Math.abs(_markerClicked.getScreenPosition().X) > Math.abs(_markerClicked.getScreenPosition().X - _width)) {
                        if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
							_arrowView._arrowLeft.setAlpha(1.0f);
                        }
						_arrowView._arrowRight.setAlpha(0.0f);
                    } else {
						_arrowView._arrowLeft.setAlpha(0.0f);
                        if ((_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL)
                                || (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)) {
							_arrowView._arrowRight.setAlpha(1.0f);
                        }
                    }
                }
				// Raises the arrow overlay above its siblings on every pass in which a marker is
				// selected.
				_arrowView.bringToFront();
            }
        }

	
	}


    /**
     * GONE also removes the arrows from layout. Both this method and showArrowView do nothing when
     * no ArrowView was given.
     */
    public void hideArrowView() {
        if (_arrowView != null) {
            _arrowView.setVisibility(GONE);
        }

    }

    public void showArrowView() {
        if (_arrowView != null) {
            _arrowView.setVisibility(VISIBLE);

        }
    }

	
	/**
	 * Compares each in-view marker with every later one. Markers that are out of view, already
	 * handled, or equal to dm1 are added to _updated and skipped. When isGpsOnGps reports an
	 * overlap, the later marker is stored in _markerBehind, so after the loop it holds the later
	 * marker of the last overlapping pair found.
	 */
	private void adjustForCollisions(Canvas c, List<AugmentedMarker> dlist) {
		_updated.clear();
        for (int i = 0; i < dlist.size(); i++) {
            AugmentedMarker dm1 = dlist.get(i);
            if (_updated.contains(dm1)) {
                continue;
            } else {
                if (!dm1.isInView) {
                    _updated.add(dm1);
                    continue;
                }
            }
            for (int j = i + 1; j < dlist.size(); j++) {
                AugmentedMarker dm2 = dlist.get(j);
                if (_updated.contains(dm2)){
                    continue;
                }else{
                    if(!dm2.isInView){
                        _updated.add(dm2);
                        continue;
                    }
                }

                if (dm1.equals(dm2)) {
                    _updated.add(dm2);
                    continue;
                }

                if (dm1.isGpsOnGps(dm2)) {
                    this._markerBehind = dm2;
                }
            }
            _updated.add(dm1);
        }
    }
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Syncs the augmented markers with the given set of geo elements:
	 * removes the missing ones, creates the new ones and refreshes their icons.
	 */
    public void updateUI(Set<GeoElement> elements) {
        // A null set leaves everything unchanged. Example: previous {A,B} and new {B,C}. A's
        // marker is removed and C's is created, while B's marker is kept and only its icon is
        // rebuilt below.
        if (elements != null) {
            if (_geoElements != null) {
                Set<GeoElement> toRemove = new HashSet<>(_geoElements);
                toRemove.removeAll(elements);
                removeGeoRecords(toRemove);
                Set<GeoElement> toAdd = new HashSet<>(elements);
                toAdd.removeAll(_geoElements);
                // New markers start from the last location given to onLocationChanged, which is
                // null until one arrives.
                createGeoRecords(toAdd, _location);

            } else {
                createGeoRecords(elements, _location);
            }
            // The caller's set is kept by reference, so onDestroy clearing _geoElements also
            // empties that same set.
            _geoElements = elements;
            // Runs over every element, including the ones just created, so all icons are rebuilt
            // on each call.
            modifyAugmentedMarkerVisibility(_geoElements);
        }
    }

	/**
	 * Each marker gets a fixed base orientation (90, 0, 0), a uniform base scale of 50 and
	 * noAltitude. Elements hidden in augmented reality get no gpsSymbol here; the visibility pass
	 * that follows gives them a 1x1 empty one.
	 */
	private void createGeoRecords(Set<GeoElement> tempGeoElements, Location location){
		 if (tempGeoElements != null) {
	            for (GeoElement geoLocEl : tempGeoElements) {
	            	_augmentedMarker = new AugmentedMarker(getContext(),geoLocEl,_markerViewAdapter,location);
	            	_augmentedMarker.base_orientation_x = 90;
		        	_augmentedMarker.base_orientation_y = 0;
		        	_augmentedMarker.base_orientation_z = 0;
		        	_augmentedMarker.base_scale_x = 50;
		        	_augmentedMarker.base_scale_y = 50;
		        	_augmentedMarker.base_scale_z = 50;
					_augmentedMarker.noAltitude = true;
					if ((geoLocEl.getVisibilityParam() == GeoElementVisibility.ON_ALL)
		                        || (geoLocEl.getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)){
						_augmentedMarker.gpsSymbol=new PaintableIcon(getBitmapFromCache(geoLocEl,false),_markerViewAdapter.getWidth(),_markerViewAdapter.getHeight());
					}
					_augmentedMarkers.add(_augmentedMarker);
					// If two elements share an id, the later one replaces the earlier in the map,
					// while both markers stay in the list.
					_markersHashMap.put(geoLocEl.getId(),_augmentedMarker);

	            }
	        }	
	}

    /**
     * Hidden elements keep their marker but get a transparent 1x1 ARGB_8888 bitmap, so nothing
     * visible is painted. A visible element that matches the selection by id gets the selected
     * icon, and this also rebinds _markerClicked to this marker object. Every other visible
     * element gets the normal icon.
     */
    private void modifyAugmentedMarkerVisibility(Set<GeoElement> tempGeoElements) {
        if (tempGeoElements != null) {
            for (GeoElement geoLocEl : tempGeoElements) {
                AugmentedMarker mkrToModify = _markersHashMap.get(geoLocEl.getId());
                if (!((geoLocEl.getVisibilityParam() == GeoElementVisibility.ON_ALL)
                        || (geoLocEl.getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY))) {
                    Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    mkrToModify.gpsSymbol = new PaintableIcon(emptyBitmap, 1, 1);
                } else {
                    if (_markerClicked != null && mkrToModify.getGeoElement().getId().equals(_markerClicked.getGeoElement().getId())) {
                        _markerClicked = mkrToModify;
                        _geoElementClicked = _markerClicked.getGeoElement();
                        _thereIsAMarkerClicked = true;
                        mkrToModify.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoLocEl, true), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
                    } else {
                        mkrToModify.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoLocEl, false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
                    }
                }
            }
        }
    }

	 /**
	  * For each removed element, drops the markers whose element equals it, then deletes the
	  * native marker by the element's id.
	  */
	 private void removeGeoRecords(Set<GeoElement> geoElements){
	    	for(GeoElement geoElement: geoElements){
	    		for(int i=0 ;i<_augmentedMarkers.size();i++){
	    			if(geoElement.equals(_augmentedMarkers.get(i).getGeoElement())){
	    				_augmentedMarkers.remove(_augmentedMarkers.get(i));
	    			}
	    		}
                GeoNativeWrapper.DeleteAugmentedMarker(geoElement.getId());
	    	}
	    	
	   }
	 /**
	  * context must be an Activity because of the cast. The view is measured and laid out at its
	  * current size. When that gives a positive size, the result is the bitmap of the child with
	  * id image, which must be an ImageView holding a BitmapDrawable; it is scaled unfiltered to
	  * the adapter's width and height. Otherwise the result is the view's drawing cache.
	  */
	 private Bitmap createBitmapFromView(Context context, View view) {
		 	Bitmap bm=null;
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	        view.measure(view.getWidth(), view.getHeight());
	        view.layout(0, 0,view.getWidth(), view.getHeight());
	        if((view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0)){
	        	ImageView image =view.findViewById(R.id.image);
	        	Drawable d=image.getDrawable();
	        	bm=((BitmapDrawable) d).getBitmap();
	        	bm=Bitmap.createScaledBitmap(bm, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
	        }else{
	        	bm=view.getDrawingCache();
	        }
	        return bm;
	    }
	/**
	 * The location is stored for markers created later, and every existing marker is repositioned
	 * now.
	 */
	public void onLocationChanged(Location location) {
        _location = location;
		for(AugmentedMarker augmentedMarker: _augmentedMarkers){
			augmentedMarker.calcRelativePosition(location);
		}

	}
	

	/**
	 * Frees icon bitmaps, hides every marker, empties the static lists and destroys the adapter,
	 * then sets destroyed so that onDraw stops. _cache and _updated are static, so this also
	 * empties them for other instances. _augmentedMarkers becomes null, so the touch and selection
	 * methods must not run afterwards.
	 */
	public void onDestroy() {
        if (_geoElements != null) {
            _geoElements.clear();
            _geoElements = null;
        }
        if (_augmentedMarkers != null) {
            for (AugmentedMarker m : _augmentedMarkers) {
                // Replaces each location pointer with a copy whose longer side is 2 pixels.
                m.setLocPointer(getResizedBitmap(m.getLocPointer(), 2));
                m.gpsSymbol.deallocateBitmap();
                m.hide();
            }
            _augmentedMarkers.clear();
            _augmentedMarkers = null;
        }
        if (_cache != null) {
            for (AugmentedMarker marker : _cache) {
                if ( marker.gpsSymbol!=null) marker.gpsSymbol.deallocateBitmap();
                marker.hide();
            }
            _cache.clear();
        }
        if (_updated != null) {
            for (AugmentedMarker marker : _updated) {
                if ( marker.gpsSymbol!=null) marker.gpsSymbol.deallocateBitmap();
                marker.hide();
            }
            _updated.clear();
        }
        if (_markerViewAdapter != null) {
            _markerViewAdapter.destroy();
        }
        _markerViewAdapter = null;
        destroyed = true;
		
	}
	
	/**
	 * Fits bm inside maxWidth x maxHeight while keeping its aspect ratio, scaling by the tighter
	 * dimension. Example: 400x200 into 100x100 gives ratio 2 > 1, scale 100/400 = 0.25, so 100x50.
	 * Each side is truncated and raised to at least 1.
	 */
	public static Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    
	    float ratioBitmap = (float) width / (float) height;
	    float ratioMax = (float) maxWidth / (float) maxHeight;
	    
	    float ratioScale;
	    if (ratioBitmap > ratioMax) {
	        ratioScale = (float) maxWidth / (float) width;
	    } else {
	        ratioScale = (float) maxHeight / (float) height;
	    }
	    
	    int finalWidth = (int) (width * ratioScale);
	    int finalHeight = (int) (height * ratioScale);
	    
	    if (finalWidth <= 0) {
	        finalWidth = 1;
	    }
	    if (finalHeight <= 0) {
	        finalHeight = 1;
	    }
	    
	    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
	    Canvas canvas = new Canvas(scaledBitmap);
	    
	    return scaledBitmap;
	}

	/**
	 * The longer side becomes maxsize and the other side follows the aspect ratio; a square image
	 * takes the else branch. Example: 300x100 with maxsize 100 gives ratio 3, so the width is 100
	 * and the height is (int)(100/3) = 33.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxsize) {
	    int width = image.getWidth();
	    int heigth = image.getHeight();
	    int newWidth = 0;
	    int newHeight = 0;
	    float  ratio = (float) width / (float) heigth;
	    if(ratio>1){
	    	newWidth = maxsize;
	    	newHeight = (int) (newWidth/ratio);
	    }else{
	    	newHeight = maxsize;
	    	newWidth = (int) (newHeight*ratio);
	    }
	    return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
	    
	}

}
