/*
 * Callback the info panel fires when its close icon is tapped.
 */
package com.bradavan.cms.views;

public interface ICloseInfoContentListener {
    void onCloseButtonClicked();
}
