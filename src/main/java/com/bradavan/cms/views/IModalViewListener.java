/*
 * Callback pair for showing a modal view and building custom content views.
 */
package com.bradavan.cms.views;

import android.view.View;

import com.bradavan.cms.models.Content;

public interface IModalViewListener {

    void onShowModalView();
    View onCustomViewOpenRequest(Content content);

}
