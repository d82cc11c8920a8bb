/*
 * Contract for the marker-driven workflow. Callers report marker and pattern detections and
 * losses, connection events and start/stop, and ask for a marker's content to be displayed.
 */
package com.bradavan.cms.workflow;

public interface IWorkFlow {

    void start();
    void stop(boolean runOnUIThread);
    void markerFound(String crMarkerId, String markerContentData);
    void markerPatternFound(String markerId, int patternCode, IMarkerDataResponseListener markerDataResponseListener);
    void markerLost(String crMarkerId);
    void internetConnectionStateChange(boolean connectionEstablished);
    void internetConnectionNeeded();
    void showMarkerDataContent(String markerId);
}
