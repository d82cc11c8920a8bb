package com.bradavan.net;

/**
 * Receives the outcome of a DownloadManager or DownloadTask download.
 */
public interface IDownloadManagerCallback {
	void onSuccess(DownloadResponseInfo downloadResponseInfo);
	void onError(Exception exception);
	void onProgress(int progress);
}
