/*
 * One shared single-thread executor takes each added task and marks it running. It fetches the url
 * into the folder and file name split from the save path, then records finished or failed. The
 * optional listener hears the start and the outcome on that worker thread.
 */
package com.h.a.z.u.u.dm;

import com.h.a.z.u.u.HttpHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download tasks one after another off the UI thread, saving each with HttpHelper.download.
 */
public class DownloadManager {
    private static final DownloadManager _instance = new DownloadManager();
    /**
     * A single thread means tasks run in the order they were added and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return _instance;
    }

    public void addDownloadTask(DownloadTask task) {
        addDownloadTask(task, null);
    }

    public void addDownloadTask(final DownloadTask task, final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The save path is split into the parent folder, with a separator appended, and
                // the file name, which are the arguments HttpHelper.download receives here.
                File file = new File(task.downloadSavePath);
                task.status = DownloadTask.STATUS_RUNNING;
                if (listener != null) {
                    listener.onDownloadStart(task);
                }
                boolean ok = HttpHelper.download(task.getUrl(), file.getParent() + File.separator, file.getName(), true, null, 0);
                task.status = ok ? DownloadTask.STATUS_FINISHED : DownloadTask.STATUS_FAILED;
                if (listener != null) {
                    if (ok) {
                        listener.onDownloadSuccessed(task);
                    } else {
                        listener.onDownloadFailed(task);
                    }
                }
            }
        });
    }
}
