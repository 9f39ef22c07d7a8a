/*
 * Callbacks for a download's life; the DownloadManager shown calls only onDownloadStart, then
 * onDownloadSuccessed or onDownloadFailed, on its worker thread.
 */
package com.h.a.z.u.u.dm;

public interface DownloadListener {
    void onDownloadUpdated(DownloadTask task, long finishedSize, long trafficSpeed);

    void onDownloadSuccessed(DownloadTask task);

    void onDownloadStart(DownloadTask task);

    void onDownloadRetry(DownloadTask task);

    void onDownloadResumed(DownloadTask task);

    void onDownloadPaused(DownloadTask task);

    void onDownloadFailed(DownloadTask task);

    void onDownloadCanceled(DownloadTask task);
}
