package com.bradavan.ar.recognition.items;

/**
 * An interest point of a discover model found by the engine: its internal id, its public id and
 * its position on screen, refreshed by DiscoverNativeWrapper.UpdateInterestPointPositions.
 */
public class InterestPoint {

    private float _x;
    private float _y;
    private int _internalId;
    private String _publicId = null;

    public InterestPoint(float x, float y, int internalId) {
        _x = x;
        _y = y;
        _internalId = internalId;
    }

    public String getPublicID() {
        return _publicId;
    }

    public void setPublicID(String publicId) {
        _publicId = publicId;
    }

    public int getInternalID() {
        return _internalId;
    }

    public void setPos(float x, float y) {
        _x = x;
        _y = y;
    }

    public float getX() {
        return _x;
    }

    public float getY() {
        return _y;
    }
}
