/*
 * Runs HTTP downloads through Volley for a DownloadRequestInfo and hands the result to an
 * IDownloadManagerCallback as a DownloadResponseInfo. download_volley takes the body as a string
 * and, depending on the request's mode, writes it to a file or returns it as text.
 * download_volley_file takes the body as bytes and only supports writing to a file. Both methods
 * pick a local path, use POST when post parameters are present, and add one request to a fresh
 * RequestQueue that stops itself when that request finishes.
 */
package com.bradavan.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bradavan.net.DownloadRequestInfo.DownloadFileMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Issues Volley requests described by a DownloadRequestInfo and reports the outcome to an
 * IDownloadManagerCallback. Each call builds its own RequestQueue from the stored context and
 * stops it once its request has finished.
 */
public class DownloadManager {
	private boolean cancelled;
	/**
	 * Needed for the cache directory and for building each RequestQueue, so a null value is only
	 * logged at the start of each download method.
	 */
	private Context _context = null;	
	
	public DownloadManager(Context context) {
		_context = context;
	}
	
	public void download_volley(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {
		if (_context == null) Log.e("download", "no context");
		
		Log.i("download", "downloading:" + request.getUrl());
		String _localFilePath = request.getFileRequestPath();
		// With no path given, the file goes to the cache folder, named from the current time in
		// milliseconds, so two calls within the same millisecond pick the same name.
		if(_localFilePath==null||_localFilePath.isEmpty()) {
			_localFilePath = new File(_context.getCacheDir(), "download_" + new Date().getTime() + ".temp").getPath();
		}
		// Copied into a final so the anonymous listener can capture it.
		final String localFilePath = _localFilePath;
		
		RequestQueue queue = Volley.newRequestQueue(_context);
		// Each call owns a queue holding a single request, so stopping it on the first finished
		// request ends that queue's worker threads once this download is done.
		queue.addRequestFinishedListener(finished -> queue.stop());
		
		// Request a string response from the provided URL; POST when there are post parameters.
		int method = Request.Method.GET;
		// An empty map counts as no parameters: for example, an empty HashMap gives GET, and
		// {"q":"x"} gives POST.
		if((request.getPostParameters() != null && request.getPostParameters().size()>0))
		{
			method = Request.Method.POST;
		}
		
		StringRequest stringRequest = new StringRequest(method, request.getUrl().toString(),
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {					
					int responseSize = response.length();
					// When the mode is null, neither branch below sets a value, and onSuccess
					// receives null.
					DownloadResponseInfo ret = null;
					
					if(request.getDownloadMode()==DownloadFileMode.WriteTempFile)
					{
						Log.i("download", "downloading to:" + localFilePath);
						FileOutputStream fileOutputStream;
						try {
							// Opening the stream creates the file, or empties an existing file at
							// the same path, before any bytes are written.
							fileOutputStream = new FileOutputStream(localFilePath);
							// A true result yields a response carrying the file path and no text.
							if(downloadStringToFile(response, fileOutputStream, _context))
								ret = new DownloadResponseInfo(request, null, localFilePath);
							else
								ret = new DownloadResponseInfo(new Exception("Cancelled by user"));
						} catch (Exception e) {
							// File errors such as an unopenable path are delivered through
							// onSuccess inside the response; only Volley failures reach onError.
							ret = new DownloadResponseInfo(e);
							Log.e("download", "Errore nel download:" +e.getMessage());
						}	
						
					}
					else if(request.getDownloadMode()==DownloadFileMode.GetTextFileContent)
					{
						// Text mode returns the whole body in the response and writes no file, so
						// localFilePath is unused on this path.
						if(response!=null)
							ret = new DownloadResponseInfo(request, response, null);
						else ret = new DownloadResponseInfo(new Exception("Cancelled by user"));
					}
					if(downloadCallback==null)
						Log.e("download", "downloadCallback is null!");
					else
						downloadCallback.onSuccess(ret);
					
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Volley calls this for network failures and for HTTP statuses outside the 2xx
					// range, so neither listener in this request handles both outcomes.
					downloadCallback.onError(error);
				}
			}
		)
		{
			@Override
			public Map<String, String> getHeaders() {
				if((request.getHeaders() != null && request.getHeaders().size()>0))
				{
					// The caller's map is returned as it is, so any later change to it before
					// Volley reads the headers is sent.
					return request.getHeaders();
				}
				return Collections.emptyMap();
			}
		
			@Override
			protected Map<String, String> getParams()
			{
				if((request.getPostParameters() != null && request.getPostParameters().size()>0))
				{
					return request.getPostParameters();
				}
				// With null params, Volley sends no form body.
				return null;
			}
		};
		
		// Add the request to the RequestQueue.
		queue.add(stringRequest);
	}
	
	public void download_volley_file(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {
		if (_context == null) Log.e("download", "no context");
		
		Log.i("download", "downloading:" + request.getUrl());
		String _localFilePath = request.getFileRequestPath();
		if(_localFilePath==null||_localFilePath.isEmpty()) {
			_localFilePath = new File(_context.getCacheDir(), "download_" + new Date().getTime() + ".temp").getPath();
		}
		final String localFilePath = _localFilePath;
		
		RequestQueue queue = Volley.newRequestQueue(_context);
		queue.addRequestFinishedListener(finished -> queue.stop());
		
		// Request the raw bytes from the provided URL; POST when there are post parameters.
		int method = Request.Method.GET;
		if((request.getPostParameters() != null && request.getPostParameters().size()>0))
		{
			method = Request.Method.POST;
		}
		
		// The byte[] listener shows that FileRequest delivers the raw response body with no string
		// decoding.
		FileRequest fileRequest = new FileRequest(method, request.getUrl().toString(),
			new Response.Listener<byte[]>() {
				@Override
				public void onResponse(byte[] response) {					
					int responseSize = response.length;
					DownloadResponseInfo ret = null;
					
					if(request.getDownloadMode()==DownloadFileMode.WriteTempFile)
					{
						Log.i("download", "downloading to:" + localFilePath);
						FileOutputStream fileOutputStream;
						try{
							
						  fileOutputStream = new FileOutputStream(localFilePath);
						  if(downloadToFile(response, fileOutputStream))
						 	 ret = new DownloadResponseInfo(request, null, localFilePath);
					      else
					      	ret = new DownloadResponseInfo(new Exception("Cancelled by user"));
						} catch (Exception e) {
							ret = new DownloadResponseInfo(e);
							Log.e("download", "Errore nel download:" +e.getMessage());
						}
					}
					else if(request.getDownloadMode()==DownloadFileMode.GetTextFileContent)
					{
						// Text mode is rejected here, and the rejection still travels through
						// onSuccess as a response holding the exception.
						ret = new DownloadResponseInfo(new Exception("File Download Must Have DownloadFileMode.WriteTempFile"));
					}
					// Unlike download_volley, a null callback is skipped without a log entry.
					if(downloadCallback != null)
						downloadCallback.onSuccess(ret);
					
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					downloadCallback.onError(error);
				}
			}
		)
		{
		};
		
		// Add the request to the RequestQueue.
		queue.add(fileRequest);
	}
	
	/**
	 * Wraps the stream in a buffer, writes the whole array at once and flushes it. Write errors
	 * are only logged, and true is returned in every case, so callers always take their success
	 * branch.
	 */
	private boolean downloadToFile(byte[] data, OutputStream fileOutputStream)
		throws Exception
	{
		try {
			BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);
		
			outputStream.write(data, 0, data.length);
		
			outputStream.flush();
			Log.d("downloadToFile", "download complete");
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
		return true;
	}
	
	private boolean downloadStringToFile(String data, OutputStream fileOutputStream, Context context)
	{
		try {
			// String.getBytes() encodes with the platform default charset, which can differ from
			// the charset the server used.
			fileOutputStream.write(data.getBytes());
			fileOutputStream.flush();
			Log.d("downloadToFile", "download complete");
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
		return true;
	}

	/**
	 * The flag is read and written only through these accessors.
	 */
	public boolean isCancelled() {
		return cancelled;
	}
			
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
