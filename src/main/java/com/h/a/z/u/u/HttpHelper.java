/*
 * Sends HTTP GET and POST requests through Apache HttpClient and downloads files over
 * HttpURLConnection, handing results to an IReceiveListener or an Android Handler. Request data
 * arrives as alternating name/value varargs, and the body is read either on the caller's thread or
 * on a fresh background thread. download writes into a ".tmp" file, resumes it with a Range header
 * and renames it only once its length matches the expected total. downApk and downImg check the
 * network and then queue a DownloadTask with DownloadManager instead of downloading themselves.
 */
package com.h.a.z.u.u;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.h.a.z.u.u.dm.DownloadListener;
import com.h.a.z.u.u.dm.DownloadManager;
import com.h.a.z.u.u.dm.DownloadTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
    private static final String TAG = "HttpUtils";

    static String getFileNameFromUrl(String url) {
        String mFileName;
        int lFlag = url.lastIndexOf('?');
        if (lFlag > 1) {
            mFileName = url.substring(url.lastIndexOf('/') + 1, lFlag);
        } else {
            mFileName = url.substring(url.lastIndexOf('/') + 1);
        }

        // A URL ending in '/' yields an empty name, which falls back to a random UUID plus ".apk".
        if (mFileName == null || "".equals(mFileName.trim())) {// 如果获取不到文件名称
            mFileName = UUID.randomUUID() + ".apk";// 默认取一个文件名
        }
        return mFileName;
    }

    /**
     * Uses 1024-based units: 1572864 gives "1.5MB", 2047 gives "1KB" because of integer division,
     * and 500 gives "500B".
     */
    static String size(long size) {

        String tmpStr = "";

        if (size / (1024 * 1024) > 0) {
            float tmpSize = (float) size / (1024 * 1024);
            // "#.##" prints at most two decimals and drops trailing zeros, so 2.0 MB prints as
            // "2MB".
            DecimalFormat df = new DecimalFormat("#.##");
            tmpStr = df.format(tmpSize) + "MB";
        } else if (size / 1024 > 0) {
            tmpStr = (size / (1024)) + "KB";
        } else
            tmpStr = size + "B";
        return tmpStr;
    }

    /**
     * When blocking, bytes are returned only if callback is null and the status is 200. In every
     * other case the result goes to the callback, and the non-blocking path always returns null at
     * once.
     */
    public static byte[] makeRequest(final boolean post, final String url, final IReceiveListener callback, final boolean block, final String... data) {
        if (block) {
            return _make_request(post, url, callback, data);
        } else {
            new Thread() {
                @Override
                public void run() {
                    _make_request(post, url, callback, data);
                }
            }.start();
            return null;
        }
    }

    /**
     * 拼接字符串
     */
    static String combine(String[] s, String glue) {
        // An empty array gives null rather than an empty string; {"a","b"} with glue "," gives
        // "a,b".
        int k = s.length;
        if (k == 0)
            return null;
        StringBuilder out = new StringBuilder();
        out.append(s[0]);
        for (int x = 1; x < k; ++x)
            out.append(glue).append(s[x]);
        return out.toString();
    }

    /**
     * onSuccess may itself throw, and that exception lands in the catch below and is reported
     * through onFailure as well.
     */
    static byte[] _make_request(boolean post, String url, IReceiveListener callback, String... data) {

        HttpResponse response;

        try {
            response = post ? post(url, data) : get(url, data);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                if (callback == null) {
                    return EntityUtils.toByteArray(response.getEntity());
                } else {
                    callback.onSuccess(EntityUtils.toByteArray(response.getEntity()));
                }
            } else {
                if (callback != null) {
                    // The URL and status code are joined with no separator, for example url +
                    // "404".
                    callback.onFailure(url + response.getStatusLine().getStatusCode());
                }
            }

        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(url + " " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Always asynchronous; unlike the non-blocking branch of the other overload, it reads the body
     * only when a callback exists and prints the stack trace of any failure.
     */
    public static void makeRequest(final boolean post, final String url, final IReceiveListener callback, final String... data) {

        new Thread() {
            @Override
            public void run() {
                try {
                    HttpResponse response = post ? post(url, data) : get(url, data);
                    if (callback != null) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            byte[] result = EntityUtils.toByteArray(response.getEntity());
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(url + response.getStatusLine().getStatusCode());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(url + " " + e.getMessage());
                    }
                }
            }
        }.start();
    }

    protected static HttpResponse get(String url, String... data) throws Exception {
        StringBuilder sb = new StringBuilder(url);
        // data is read as name, value, name, value. Names are appended raw and values are
        // URL-encoded in UTF-8, so {"id","7","q","a b"} becomes "?id=7&q=a+b".
        if (data.length > 0) {
            sb.append('?');
            for (short i = 0; i < data.length; i += 2) {
                // Pairs with a null name or value are skipped. If every pair is skipped, the
                // deletion below removes the '?' itself.
                if (data[i] != null && data[i + 1] != null) {
                    sb.append(data[i]).append('=').append(URLEncoder.encode(data[i + 1], "UTF-8")).append('&');
                }
            }
            // 删除字符串末尾的'&'
            sb.deleteCharAt(sb.length() - 1);
        }

        HttpGet request = new HttpGet(sb.toString());
        // Every call builds a new DefaultHttpClient with 50-second connect and read timeouts, so
        // no connection state is shared between requests.
        HttpParams param = httpParams(50000);
        request.setParams(param);
        HttpClient httpClient = new DefaultHttpClient(param);
        return httpClient.execute(request);
    }

    protected static HttpResponse post(String url, String... data) throws Exception {
        HttpPost httpRequest = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Same name/value pairing as get, but the pairs are sent as a UTF-8 form-encoded body
        // instead of a query string.
        for (short i = 0; i < data.length; i += 2) {
            if (data[i] != null && data[i + 1] != null) {
                params.add(new BasicNameValuePair(data[i], data[i + 1]));
            }
        }

        HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");

        httpRequest.setEntity(httpEntity);
        HttpParams param = httpParams(50000);
        httpRequest.setParams(param);
        HttpClient httpClient = new DefaultHttpClient(param);
        return httpClient.execute(httpRequest);
    }

    /**
     * timeout is in milliseconds and is applied to both connecting and waiting for socket data.
     */
    protected static HttpParams httpParams(int timeout) {
        HttpParams hp = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(hp, timeout);
        HttpConnectionParams.setSoTimeout(hp, timeout);
        return hp;
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context mContext) {
        // Returns false for a null context, a missing connectivity service, no active network, or
        // any Throwable raised while checking.
        boolean b = false;
        try {
            if (mContext == null)
                return b;
            ConnectivityManager mgrConn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgrConn == null)
                return b;
            NetworkInfo mNetworkInfo = mgrConn.getActiveNetworkInfo();
            if (mNetworkInfo == null)
                return b;
            b = mNetworkInfo.isAvailable();
        } catch (Throwable e) {
        }
        return b;
    }

    /**
     * 从网络下载文件并保存 status 返回保存文件的存储路径
     */
    public static void startDownload(final String url, final String saveDir, final String saveFileName, final IReceiveListener status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = HttpHelper.download(url, saveDir, saveFileName, true, null, 0);
                    // The second download call runs with resume on, so it continues from whatever
                    // ".tmp" data the first attempt left.
                    if (result || HttpHelper.download(url, saveDir, saveFileName, true, null, 0)) {
                        if (status != null) {
                            // The success payload is the bytes of saveDir and saveFileName joined
                            // directly, so saveDir must already end with a separator.
                            status.onSuccess((saveDir + saveFileName).getBytes());
                        }
                    } else {
                        if (status != null) {
                            status.onFailure("Fail to download : " + url);
                        }
                    }

                } catch (Exception e) {
                    // Exceptions here are only logged, and status receives neither onSuccess nor
                    // onFailure.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * 从网络下载文件并保存
     * 
     * @param downloadUrl
     *            下载路径
     * @param saveDir
     *            文件保存的目录
     * @param fileName
     *            文件保存的文件名(应包括文件的后缀名)
     * @param IsContinue
     *            是否支持断点续传
     * @param handler
     *            可用于进度或是其它提示信息的传递
     * @param obtainMessageWhat
     *            用于区分保存过程中的号码
     * @return 本次下载完成后是否已将片段文件转换成完整文件
     */
    public static boolean download(String downloadUrl, String saveDir, String fileName, boolean IsContinue, Handler handler, int obtainMessageWhat) {
        boolean result = false;
        File sd;
        long nStartPos = 0;
        // Data goes into a side file named fileName + ".tmp" and reaches fileName only after a
        // size check.
        String tmpName = fileName + ".tmp";
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            sd = new File(saveDir);
            if (!sd.exists()) {
                sd.mkdirs();
            }
            File temp = new File(saveDir, tmpName);
            // Streams open saveDir + tmpName by concatenation while the checks use new
            // File(saveDir, tmpName), so saveDir is expected to end with a path separator.
            if (temp.exists() && IsContinue) {
                fos = new FileOutputStream(saveDir + tmpName, true);
                nStartPos = temp.length();
            } else {
                fos = new FileOutputStream(saveDir + tmpName);
            }
            int BUFFER_SIZE = 1024;// 设置缓冲区大小
            byte[] buf = new byte[BUFFER_SIZE];// 设置用于存读取到的数据缓冲区
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(true);
            conn.setRequestProperty("User-Agent", "NetFox");
            // Asks for everything from byte nStartPos onward; for a fresh file this is "bytes=0-".
            conn.setRequestProperty("Range", "bytes=" + nStartPos + "-");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20 * 1000);

            String mHeader = conn.getContentType();
            long needDownSize = conn.getContentLength();
            // 服务器忽略Range并返回整个文件时, 从头重新写入片段文件
            if (nStartPos > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // A server that ignores Range answers 200 with the whole file, so the partial file
                // is truncated and counting restarts at zero.
                fos.close();
                fos = new FileOutputStream(saveDir + tmpName);
                nStartPos = 0;
            }

            // On a 404 or an HTML content type the method returns false and leaves the ".tmp" file
            // in place for a later attempt.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                result = false;
            } else if (mHeader.equals("text/html")) {
                result = false;
            } else {
                is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // totalSize is the bytes already on disk plus the Content-Length of this response.
                // With 500 bytes on disk and 1500 remaining, totalSize is 2000 and the first
                // message reads 25%.
                long downloadTotalSize = nStartPos;// 下载过的数据大小
                long totalSize = downloadTotalSize + needDownSize;

                int percent = (int) (downloadTotalSize * 100 / totalSize);
                String msg = "下载中" + String.valueOf(percent) + "%";
                if (handler != null)
                    handler.obtainMessage(obtainMessageWhat, msg).sendToTarget();

                int size = bis.read(buf);
                while (size != -1) {
                    fos.write(buf, 0, size);
                    downloadTotalSize += size;
                    // 每下载2%发出提醒
                    if (percent == 0 || (int) (downloadTotalSize * 100 / totalSize) - 2 > percent) {
                        // The reported percent rises by 2 only once the real percent is more than
                        // 2 ahead of it. From 25%, reaching 28% reports 27%, so the messages trail
                        // the real progress.
                        percent = percent + 2;
                        msg = "下载中" + String.valueOf(percent) + "%";
                        if (handler != null)
                            handler.obtainMessage(obtainMessageWhat, msg).sendToTarget();
                    }

                    size = bis.read(buf);
                }
                bis.close();
                fos.flush();
                fos.close();

                // 判定文件大小是否符合
                if (temp.length() == totalSize) {
                    // The rename happens only when the file length equals totalSize. A short file
                    // returns false and stays as ".tmp", so the next call with IsContinue resumes
                    // it.
                    temp.renameTo(new File(saveDir, fileName));
                    msg = "下载中" + String.valueOf(100) + "%";
                    if (handler != null)
                        handler.obtainMessage(obtainMessageWhat, msg).sendToTarget();
                    PluginUtils.println("[" + downloadUrl + "] : " + msg);
                    result = true;
                }

            }

        } catch (Exception e) {
            // Any failure sends "fail" to the handler. The partial file is kept, so a retry can
            // resume it.
            result = false;
            String msg = "fail";
            if (handler != null) {
                handler.obtainMessage(obtainMessageWhat, msg).sendToTarget();
            }
        } finally {
            // Cleanup runs on every path; streams already closed after a completed read are closed
            // again here.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns silently when there is no network, when CommonUtil.hasPackage reports the package,
     * or when Uri.parse gives null.
     */
    public static void downApk(final Context context, final String url, final String savePath, final String pkgName, final long autoDeleteDelay) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        // 如果已经安装过该应用则直接返回
        if (CommonUtil.hasPackage(context, pkgName, false)) {
            return;
        }

        final Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }

        String urlString = uri.toString();
        // pkgName serves as both the task name and its id, and the download itself runs inside
        // DownloadManager.
        DownloadTask task = new DownloadTask();
        task.setDownloadSavePath(savePath);
        task.setName(pkgName);
        task.setId(pkgName);
        task.setUrl(urlString);
        DownloadManager.getInstance().addDownloadTask(task);

    }

    public static void downImg(Context context, String url, String saveDir, String fileName, DownloadListener listener) {

        if (!isNetworkAvailable(context) || url == null) {
            return;
        }

        // An existing file at saveDir + fileName counts as already downloaded, and listener is not
        // called in that case.
        File file = new File(saveDir + fileName);
        if (file.isFile()) {
            return;
        }

        DownloadTask task = new DownloadTask();
        // Unlike downApk, the task gets the full file path as its save path and uses fileName as
        // its id.
        task.setDownloadSavePath(saveDir + fileName);
        task.setName(fileName);
        task.setId(fileName);
        task.setUrl(url);
        DownloadManager.getInstance().addDownloadTask(task, listener);
    }

    /**
     * onSuccess is allowed to throw, and the request methods above route that exception into
     * onFailure.
     */
    public static interface IReceiveListener {
        void onSuccess(byte[] result) throws Exception;

        void onFailure(String msg);
    }

}
