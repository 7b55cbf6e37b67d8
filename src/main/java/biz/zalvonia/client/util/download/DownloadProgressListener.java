/*
 * Callback interface that receives a download's size as an int.
 */
package biz.zalvonia.client.util.download;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
