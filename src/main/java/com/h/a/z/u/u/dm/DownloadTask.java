/*
 * One download's data. DownloadManager reads url and downloadSavePath and moves status from
 * STATUS_PENDING to STATUS_RUNNING, then STATUS_FINISHED or STATUS_FAILED.
 */
package com.h.a.z.u.u.dm;

/**
 * One file to download: its url and the full path it is saved to.
 */
public class DownloadTask {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_FAILED = 3;

    private String url;
    /**
     * Package-private so DownloadManager reads it directly; it must be set before the task is
     * added, since the worker builds a File from it.
     */
    String downloadSavePath;
    private String id;
    private String name;
    int status = STATUS_PENDING;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setDownloadSavePath(String downloadSavePath) {
        this.downloadSavePath = downloadSavePath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }
}
