/*
 * Lets DownloadService report a row without depending on how it is shown. The service calls
 * notifyDownload after each saved step, and cancel with the row's id once the row disappears
 * during a fetch.
 */
package velvilia.plat.downloads;

/**
 * Shows the state of a download row to the user.
 */
public interface DownloadNotifier {

	/** shows the row as it is now, or nothing when its visibility asks for none */
	void notifyDownload(DownloadInfo info);

	void cancel(long id);
}
