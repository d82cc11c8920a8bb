/*
 * Callbacks for a clicked key point, given by id, and for lost tracking.
 */
package bradavan.cordova.recognition.BradavanCordova;

public interface IDiscoverKeyPointListener {
    void onKeyPointClicked(String keypointId);
    void onTrackingLost();
}
