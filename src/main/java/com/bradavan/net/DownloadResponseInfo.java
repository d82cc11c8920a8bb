package com.bradavan.net;

/**
 * Outcome of one download: the request with the text content or the local file path that it
 * produced, or the exception that stopped it.
 */
public class DownloadResponseInfo {
	private DownloadRequestInfo requestInfo;
	private String downloadFileTextContent;
	private String localFilePath;
	private Exception innerException;

	public DownloadResponseInfo(DownloadRequestInfo requestInfo, String downloadFileTextContent, String localFilePath)
	{
		this.requestInfo = requestInfo;
		this.downloadFileTextContent = downloadFileTextContent;
		this.localFilePath = localFilePath;
	}

	public DownloadResponseInfo(Exception innerException)
	{
		this.innerException = innerException;
	}

	public boolean isSuccess()
	{
		return innerException == null;
	}

	public String getDownloadFileTextContent()
	{
		return downloadFileTextContent;
	}

	public Exception getInnerException()
	{
		return innerException;
	}
}
