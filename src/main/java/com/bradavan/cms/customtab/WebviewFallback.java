package com.bradavan.cms.customtab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the URL with a plain ACTION_VIEW when no browser offers custom tabs, so whichever app
 * handles the link shows it.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
