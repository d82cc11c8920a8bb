package com.bradavan.ar.geo;

import android.location.Location;

/** 
 * A geo-located element of the graph to be rendered as overlay 
 * either on geo-AR or on the map.
 */
public class GeoElement  {
    /** The geo-location of this element.*/
    private Location geoLocation;
    /** The id of this element. */
    private String id;
    /** The name of this element. */
    private String name;
    /** The current visibility setting for the element (ON_MAP, ON_AR, ON_ALL). */
    private GeoElementVisibility visibilityParam;
    /**
     * Not set by either constructor, so it reads 0.0 until setDistance is called.
     */
    private double distance;

    /**
     * Constructor for the geo-located element.
     * @param geoLocation the geo-location of this element.
     * @param id the id of this element.
     * @param name the name of this element.
     */
    public GeoElement (Location geoLocation, String id, String name) {
        this.geoLocation = geoLocation;
        this.id = id;
        this.name = name;
        // Elements built without a visibility argument show both on the map and in AR.
        this.visibilityParam = GeoElementVisibility.ON_ALL;
    }

    /**
     * Constructor for the geo-located element with a visibility parameter.
     * @param geoLocation the geo-location of this element.
     * @param id the id of this element.
     * @param name the name of this element.
     * @param visibilityParam the visibility parameter for this element.
     */
    public GeoElement(Location geoLocation, String id, String name, GeoElementVisibility visibilityParam) {
        this.geoLocation = geoLocation;
        this.id = id;
        this.name = name;
        this.visibilityParam = visibilityParam;
    }
    
    @Override 
    public boolean equals(Object obj) {
        // isAssignableFrom lets a subclass instance equal a plain GeoElement with the same id.
        if ((obj == null) || !(GeoElement.class.isAssignableFrom(obj.getClass()))) {
            return false;
        }

        // Equality rests on the id alone; name, location, visibility and distance are ignored. The
        // id must be non-null, or this throws.
        return this.id.equals(((GeoElement)(obj)).id);
    }
    
    @Override
    public int hashCode() {
        // Kept in step with equals, so two elements with the same id share a hash.
        return this.id.hashCode();
    }

    /**
     * Gets the geo-location of this element.
     * @return the geo-location of this element.
     */
    public Location getGeoLocation() {
        return geoLocation;
    }

    /**
     * Sets the geo-location of this element.
     * @param geoLocation the geo-location of this element.
     */
    public void setGeoLocation(Location geoLocation) {
        this.geoLocation = geoLocation;
    }

    /**
     * Gets the id of this element.
     * @return the id of this element.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id of this element.
     * @param id the id of this element.
     */
    public void setId(String id) {
        // Changing the id changes equals and hashCode; an element held in a hash-based collection
        // will not be found after this.
        this.id = id;
    }

    /**
     * Gets the name of this element.
     * @return the name of this element.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this element.
     * @param name the name of this element.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the current visibility setting for the element (ON_MAP, ON_AR, ON_ALL).
     * @return the current visibility setting for the element.
     */
    public GeoElementVisibility getVisibilityParam() {
        return visibilityParam;
    }

    /**
     * Sets the current visibility setting for the element (ON_MAP, ON_AR, ON_ALL)
     * @param visibilityParam the current visibility setting for the element
     */
    public void setVisibilityParam(GeoElementVisibility visibilityParam) {
        this.visibilityParam = visibilityParam;
    }
    
    public double getDistance() {
        return distance;
    }
    
    public void setDistance(double dist) {
        distance = dist;
    }
    
}
