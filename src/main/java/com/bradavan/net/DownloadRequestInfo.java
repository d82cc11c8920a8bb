/*
 * Holds what one download needs: the URL, a mode that says whether the body becomes a file or
 * returned text, optional POST parameters and headers, and an optional local file path or an id
 * and type pair. Every constructor delegates to the three-argument one, so the URL, parameters and
 * mode are set by all of them. The other fields stay null unless their own overload supplies them.
 * postParametersToString turns the parameters into a form-encoded string.
 */
package com.bradavan.net;

import android.util.Log;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequestInfo {
	private URL url;
	private DownloadFileMode downloadMode;
	private HashMap<String, String> postParameters;
	private HashMap<String, String> headers;
	private String fileRequestPath;
	private String fileRequestId;
	private String fileRequestType;

	/**
	 * DownloadManager writes the body to the file path in WriteTempFile mode and returns it in the
	 * response in GetTextFileContent mode.
	 */
	public enum DownloadFileMode
	{
		WriteTempFile,
		GetTextFileContent
	}

	public DownloadFileMode getDownloadMode()
	{
		return downloadMode;
	}

	public String getFileRequestId()
	{
		return fileRequestId;
	}

	public String getFileRequestType()
	{
		return fileRequestType;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * When this is null or empty, DownloadManager names a file in the cache directory instead.
	 */
	public String getFileRequestPath() {
		return fileRequestPath;
	}

	public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode)
	{
		this.url = url;
		this.postParameters = postParameters;
		this.downloadMode = downloadMode;
	}

	public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestId, String fileRequestType)
	{
		this(url, postParameters, downloadMode);
		this.fileRequestId = fileRequestId;
		this.fileRequestType = fileRequestType;
	}

	public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestPath)
	{
		this(url, postParameters, downloadMode);
		this.fileRequestPath = fileRequestPath;
	}

	/**
	 * Headers come before post parameters here, and both have the same type, so swapping the two
	 * arguments still compiles.
	 */
	public DownloadRequestInfo(URL url, HashMap<String, String> headers, HashMap<String, String> postParameters, DownloadFileMode downloadMode)
	{
		this(url, postParameters, downloadMode);
		this.headers = headers;
	}

	public URL getUrl()
	{
		return url;
	}

	public HashMap<String, String> getPostParameters() {
		return postParameters;
	}

	/**
	 * Builds "key=value&" pairs URL-encoded as UTF-8, in HashMap order, and keeps the trailing
	 * '&'. For example, {"a":"1 2"} gives "a=1+2&". It returns null for null or empty parameters,
	 * and on an encoding failure, such as a null value, it logs the error and returns the initial
	 * value.
	 */
	public String postParametersToString()
	{
		if(postParameters == null || postParameters.isEmpty())
			return null;

		StringBuilder sbParams = null;
		String paramsEncoded = "";
		try {
			sbParams = new StringBuilder();
			for (Map.Entry<String, String> pair : this.postParameters.entrySet()) {
					sbParams.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
					sbParams.append('=');
					sbParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					sbParams.append('&');
			}

			// The encoded text is ASCII, so this round trip through UTF-8 bytes leaves it
			// unchanged.
			paramsEncoded = (new String(sbParams.toString().getBytes("UTF-8")));

		} catch(Exception ex) {
			Log.e("download", "Error encoding post parameters: " + ex.getMessage());
		}

		return paramsEncoded;
	}
}
