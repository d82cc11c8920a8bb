package com.bradavan.cms.customtab;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Binds the custom tabs service of the browser that offers one, keeps its client and session, and
 * opens URLs in a custom tab. When no browser offers the service, openCustomTab hands the URL to
 * the given fallback instead.
 */
public class CustomTabActivityHelper {

    private CustomTabsSession _customTabsSession;
    private CustomTabsClient _client;
    private CustomTabsServiceConnection _connection;
    private ConnectionCallback _connectionCallback;

    /**
     * Opens the URL in a custom tab of the browser that offers the service, or through the
     * fallback when there is none. A null fallback leaves the URL unopened in that case.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);

        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * Binds the service of the browser that offers custom tabs. Does nothing when already bound
     * or when no browser offers the service.
     */
    public void bindCustomTabsService(Activity activity) {
        if (_client != null || _connection != null) return;

        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) return;

        _connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                _client = client;
                _client.warmup(0L);
                if (_connectionCallback != null) _connectionCallback.onCustomTabsConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _client = null;
                _customTabsSession = null;
                if (_connectionCallback != null) _connectionCallback.onCustomTabsDisconnected();
            }
        };
        // A failed bind leaves nothing to unbind later.
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, _connection)) {
            _connection = null;
        }
    }

    /**
     * Unbinds the service bound by bindCustomTabsService; does nothing when none is bound.
     */
    public void unbindCustomTabsService(Activity activity) {
        if (_connection == null) return;
        activity.unbindService(_connection);
        _client = null;
        _customTabsSession = null;
        _connection = null;
    }

    /**
     * Creates the session on first use. Null while no service is connected; the intent builder
     * accepts a null session.
     */
    public CustomTabsSession getSession() {
        if (_client == null) {
            _customTabsSession = null;
        } else if (_customTabsSession == null) {
            _customTabsSession = _client.newSession(null);
        }
        return _customTabsSession;
    }

    /**
     * Tells the browser a URL is likely to be opened, so it can start loading it. False when no
     * service is connected.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (_client == null) return false;

        CustomTabsSession session = getSession();
        if (session == null) return false;

        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this._connectionCallback = connectionCallback;
    }

    /**
     * Told when the custom tabs service connects and disconnects.
     */
    public interface ConnectionCallback {
        void onCustomTabsConnected();
        void onCustomTabsDisconnected();
    }

    /**
     * Opens the URL when no custom tab can.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
