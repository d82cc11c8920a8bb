package com.bradavan.discover;

/**
 * Callbacks of the discover engine about interest points: each gets the internal id of the
 * point, the id that DiscoverNativeWrapper.interest_points holds.
 */
public interface IDiscoverListener {
    void InterestPointFound(int id);
    void InterestPointLost(int id);
}
