package com.bradavan.cms;

/**
 * Listener for the CMS fragment's back button and info content view state changes
 */
public interface ICMSFragmentListener {
    /**
     * this function is called when the user back button has been pressed
     */
    void onBackButtonPressed();

    /**
     * this function is called when the info content view is minimized
     */
    void ExitingFloating();

    /**
     * this function is called when the info content view is expanded
     */
    void EnteringFloating();
}
