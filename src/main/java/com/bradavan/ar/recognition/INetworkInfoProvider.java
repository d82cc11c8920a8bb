package com.bradavan.ar.recognition;

import android.content.Context;

/**
 * Network related callback of the recognition library: it is asked whether an Internet
 * connection is available before any cloud request.
 */
public interface INetworkInfoProvider {

    /**
     * @param context a context of the application
     * @return true if a connection to the Internet is available, false otherwise
     */
    boolean isConnectionAvailable(Context context);
}
