/*
 * Downloads a request's URL on an AsyncTask worker thread with HttpURLConnection and streams the
 * body into a given output file. onPreExecute takes a partial wake lock, doInBackground copies the
 * stream in 4096-byte chunks and publishes percentage progress, and then onPostExecute or
 * onCancelled releases the lock. A null result means success, and a non-null string means an error
 * that was already reported to the listener.
 */
package com.bradavan.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadTask extends AsyncTask<Void, Integer, String> {

  private Context context;
  private PowerManager.WakeLock mWakeLock;
	private IDownloadManagerCallback mListener = null;
    private String mOutputFile;
	private DownloadRequestInfo mRequestInfo = null;

  public DownloadTask(Context context, String outputFile, DownloadRequestInfo requestInfo, IDownloadManagerCallback listener) {
    this.context = context;
		this.mListener = listener;
		this.mOutputFile = outputFile;
		this.mRequestInfo = requestInfo;
  }

  @Override
  protected String doInBackground(Void... voids) {
    InputStream input = null;
    FileOutputStream output = null;
    HttpURLConnection connection = null;
    try {
      // Only the URL is used; this task sends none of the request's post parameters or headers.
      connection = (HttpURLConnection) mRequestInfo.getUrl().openConnection();
      connection.connect();

      // Any status other than 200 stops here, before the output file is opened, and is reported
      // as an error below.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Server returned HTTP " + connection.getResponseCode()
                + " " + connection.getResponseMessage());
      }

      // This is -1 when the server sends no length.
      int fileLength = connection.getContentLength();

      input = connection.getInputStream();
      output = new FileOutputStream(this.mOutputFile);

      byte data[] = new byte[4096];
      long total = 0;
      int count;
      while ((count = input.read(data)) != -1) {
        // Checked after each read, so a cancelled download stops within one chunk and leaves a
        // partial file behind. AsyncTask then calls onCancelled instead of onPostExecute.
        if (isCancelled()) {
          input.close();
          return null;
        }
        total += count;

        // progress is only reported when the server sends a content length
        if (fileLength > 0) {
          // total is a long, so total * 100 cannot overflow an int. For example, 2048 of 8192
          // bytes gives 25.
          publishProgress((int) (total * 100 / fileLength));
        }
        output.write(data, 0, count);
      }

    } catch (Exception e) {
			// This runs on the worker thread, while onProgress and onSuccess arrive on the UI
			// thread.
			this.mListener.onError(e);
      return e.toString();
    } finally {
      // Both streams are closed on every path, and close errors are ignored so that disconnect
      // still runs.
      try {
        if (output != null)
          output.close();
        if (input != null)
          input.close();
      } catch (IOException ignored) {
      }

      if (connection != null)
        connection.disconnect();
    }

    return null;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // The partial wake lock keeps the CPU running until onPostExecute or onCancelled releases it.
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    // Acquired with no timeout, so the lock is held until one of the two release calls below runs.
    mWakeLock.acquire();

  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);

		this.mListener.onProgress(progress[0]);
  }

  @Override
  protected void onPostExecute(String result) {
    // The release has to happen here and in onCancelled because AsyncTask calls only one of the
    // two methods.
    mWakeLock.release();

		// A failed download was already reported through onError.
		if (result == null)
			this.mListener.onSuccess(new DownloadResponseInfo(mRequestInfo, null, mOutputFile));
  }

  @Override
  protected void onCancelled(String result) {
    mWakeLock.release();
  }
}
