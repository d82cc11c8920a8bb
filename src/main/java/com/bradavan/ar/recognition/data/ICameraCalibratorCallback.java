package com.bradavan.ar.recognition.data;

/**
 * Callback of the native camera calibrator, registered with
 * ARNativeWrapper.SetCameraCalibratorCallback.
 */
public interface ICameraCalibratorCallback {
    /**
     * Called when the calibration fails.
     *
     * @param reason the engine's failure code
     */
    void CameraCalibratorFailed(int reason);

    /**
     * Called when the calibration succeeds.
     *
     * @param fx focal length on x, in pixels
     * @param fy focal length on y, in pixels
     * @param cx principal point x
     * @param cy principal point y
     * @param avgReprojError average reprojection error
     * @param x1 x of the first 3D vector the engine returns with the result
     * @param y1 y of the first vector
     * @param z1 z of the first vector
     * @param x2 x of the second 3D vector the engine returns with the result
     * @param y2 y of the second vector
     * @param z2 z of the second vector
     */
    void CameraCalibratorSuccess(double fx, double fy, double cx, double cy, double avgReprojError, double x1, double y1, double z1, double x2, double y2, double z2);
}
