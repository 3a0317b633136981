// Replacement for the download library that PatchUtil uses, which no registry here serves: a
// small working downloader. dlStart fetches the URL through java.net.URL (http and file URLs both
// work) on the calling thread, into dir under the URL's last path segment, and reports each step
// to its listener; dlCancel stops a running download of that URL.
package cn.aigestudio.downloader.bizs;

import android.content.Context;

import cn.aigestudio.downloader.interfaces.IDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLManager {

    /** The status onError reports: the download failed before it finished. */
    public static final int STATUS_ERROR = -1;

    private static DLManager sInstance;

    /** Each running download's URL, and whether dlCancel has asked it to stop. */
    private final Map<String, Boolean> running = new ConcurrentHashMap<>();

    public static synchronized DLManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLManager();
        }
        return sInstance;
    }

    public void dlStart(String url, String dir, IDListener listener) {
        listener.onPrepare();
        running.put(url, false);
        try {
            URLConnection connection = new URL(url).openConnection();
            String path = connection.getURL().getPath();
            File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                listener.onStart(file.getName(), connection.getURL().toString(), length);
                byte[] buffer = new byte[8192];
                long done = 0;
                int progress = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (running.get(url)) {
                        listener.onStop(progress);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != progress) {
                        progress = percent;
                        listener.onProgress(progress);
                    }
                }
            }
            listener.onFinish(file);
        } catch (IOException e) {
            listener.onError(STATUS_ERROR, e.toString());
        } finally {
            running.remove(url);
        }
    }

    public void dlCancel(String url) {
        running.replace(url, true);
    }
}
