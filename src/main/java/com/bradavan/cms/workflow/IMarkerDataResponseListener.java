/*
 * Callback that WorkFlow.markerPatternFound uses to hand back the downloaded marker data, which
 * can be null.
 */
package com.bradavan.cms.workflow;

import com.bradavan.cms.models.data.MarkerData;

public interface IMarkerDataResponseListener {
    void onMarkerDataObtained(MarkerData markerData);
}
