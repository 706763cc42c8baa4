/*
 * Downloads a file in the background with resume support and reports start, progress and the final
 * result to a listener on the main thread. doInBackground first sends HEAD requests, following 301
 * and 302 redirects, to learn the final URL and the file size. It then compares that size with the
 * local file to decide whether to finish at once, restart or resume. Next it sends a ranged GET,
 * writes the body to the file while publishing progress, and optionally checks the MD5 sum. Each
 * outcome becomes an AlResult with one of the STATUS codes, which onPostExecute hands to the
 * listener.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Listener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UpgradeDownloadTask extends AsyncTask<String, Long, AlResult<Void>> {
    public static final int STATUS_ALREADY_DONE = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 3;

    private static final int UNKNOWN_LENGTH = 0;
    private static final int BUFFER_SIZE = 16384;
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;

    private final Listener<Void> listener;
    /**
     * Final URL after redirects; resolveContentLength sets it and the GET uses it, so that method
     * must run first.
     */
    private String url;
    // Content size.
    private long contentLength = UNKNOWN_LENGTH;

    public UpgradeDownloadTask(Listener<Void> callback) {
        listener = callback;
    }

    /**
     * Returns true only for a 200 reply whose Content-Length parses; a missing header makes
     * parseLong throw, and that exception is logged and leaves the result false.
     */
    private boolean resolveContentLength(String url) {
        boolean ok = false;
        try {
            // Only the length is needed, so a HEAD request is enough.
            HttpURLConnection truthUrl = openConnection(url);
            truthUrl.setRequestMethod("HEAD");

            switch (truthUrl.getResponseCode()) {
                // OK
                case 200:
                    this.url = url;
                    contentLength = Long.parseLong(truthUrl.getHeaderField("Content-Length"));
                    ok = true;
                    break;

                // 3xx, redirects.
                case 302:
                // Each redirect recurses on the Location value, so if A redirects to B and B
                // returns 200, url ends as B and the length comes from B; an empty Location stops
                // with false.
                case 301:
                    this.url = truthUrl.getHeaderField("Location");
                    if (!TextUtils.isEmpty(this.url)) {
                        ok = resolveContentLength(this.url);
                    }
                    break;
                default:
                    break;
            }

            truthUrl.disconnect();
        } catch (Exception e) {
            Logger.logErrorFormatted("Get file content length failed: %s, %s", url, e.getMessage());
        }

        return ok;
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (listener != null) {
            listener.onComplete(result);
        } else {
            Logger.logErrorFormatted("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is the number of bytes written so far and values[1] is the total length.
        Long progress = values[0];
        if (Logger.isDebugEnabled() && progress % 100 == 0) {
            Logger.logDebug("Downloading: %s, %s", progress, values[1]);
        }

        if (listener != null) {
            // doInBackground publishes 0 once before the first read, so this starts the listener
            // even when a resumed download already has bytes on disk.
            if (progress == 0) {
                listener.onStart();
            } else {
                // Notify progress to caller.
                listener.onProgress(values[0], values[1]);
            }
        }
    }

    /**
     * @param args 0:url, 1:file path, 2:md5 sum, optional.
     */
    @Override
    protected AlResult<Void> doInBackground(String... args) {
        String urlSpec = args[0];
        File file = new File(args[1]);

        // Send HEAD to get content length.
        long progress = file.exists() ? file.length() : 0;
        // progress holds the bytes already on disk, for example 4000 of a 10000-byte file left by
        // an interrupted run.
        boolean ready = resolveContentLength(urlSpec);
        Logger.logDebug("+++++++++: %s, %s, %s, %s", file, progress, url, contentLength);
        if (!ready || contentLength == UNKNOWN_LENGTH) {
            return new AlResult<>(STATUS_ERROR, false, R.string.m4399_download_error_head);
        }

        // Already downloaded before?
        if (progress == contentLength) {
            // The MD5 check runs only when a third argument is given; a mismatch deletes the file
            // so the next run downloads it again.
            if (args.length == 3 && !FileMd5.verify(args[1], args[2])) {
                file.delete();
                return new AlResult<>(STATUS_ERROR, false, R.string.m4399_download_error_md5);
            }
            return new AlResult<>(STATUS_ALREADY_DONE, true, R.string.m4399_download_success_already);
        }

        // A local file longer than the server's copy cannot be resumed, so start over.
        if (progress > contentLength) {
            file.delete();
            progress = 0;
        }

        HttpURLConnection connection;
        // Create in/out streams.
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = openConnection(url);
            connection.setReadTimeout(READ_TIMEOUT);

            // Resuming the example above sends the range bytes=4000-10000, which asks for the rest
            // of the file.
            connection.setRequestMethod("GET");
            // Continue from checkpoint.
            connection.setRequestProperty("Range", "bytes=" + progress + "-" + contentLength);
            in = connection.getInputStream();
            // Without a partial-content reply the body is the whole file, so write it from the start.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                progress = 0;
            }
            // Append mode only when resuming, so the received bytes go after the part already on disk.
            out = new FileOutputStream(file, progress > 0);

            // Write data into file.
            byte[] buffer = new byte[BUFFER_SIZE];
            int readSize;

            publishProgress(0L, contentLength);
            while ((readSize = in.read(buffer)) != -1) {
                out.write(buffer, 0, readSize);
                // progress counts from the start of the file, so a resumed run reports 4000 upward
                // to 10000 rather than restarting at 0.
                progress += readSize;

                publishProgress(progress, contentLength);
            }

            if (Logger.isDebugEnabled()) {
                Logger.logDebug("+++++++++: md5sum: %s", FileMd5.computeMd5(file));
            }
            if (args.length == 3 && !FileMd5.verify(args[1], args[2])) {
                // A failed MD5 check is reported as an error, and the file is removed so it is downloaded again.
                out.close();
                // Clearing out keeps the finally block from closing the stream a second time.
                out = null;
                file.delete();
                return new AlResult<>(STATUS_ERROR, false, R.string.m4399_download_error_md5);
            }

            return new AlResult<>(STATUS_OK, true, R.string.m4399_download_toast_success);
        } catch (Exception e) {
            // Any failure while connecting, reading or writing returns STATUS_ERROR; the bytes
            // already written stay on disk, so a later run starts from that length.
            e.printStackTrace();
            Logger.logErrorFormatted("Download file failed: %s, %s", url, e.getMessage());
            return new AlResult<>(STATUS_ERROR, false, R.string.m4399_download_error_io);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.logErrorFormatted("Close stream failed: %s, %s", url, e.getMessage());
            }
        }
    }

    /**
     * Opens a connection that does not follow redirects by itself.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection;
        URL t = new URL(NetworkUtils.resolveUrl(url));
        if (t.getProtocol().equalsIgnoreCase("HTTPS")) {
            // Check the host name with the platform's default verifier.
            HttpsURLConnection conn = (HttpsURLConnection) t.openConnection();
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession sess) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sess);
                }
            });

            connection = conn;
        } else {
            connection = (HttpURLConnection) t.openConnection();
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding asks for the body without content coding, so the bytes received
        // match the Content-Length and the file as stored.
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("User-Agent", NetworkUtils.getUserAgent());
        // Redirects are handled in resolveContentLength instead, which needs to see the 301 or 302
        // and its Location header.
        connection.setInstanceFollowRedirects(false);

        return connection;
    }
}
