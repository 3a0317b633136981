// Replacement for the download library that PatchUtil uses, which no registry here serves: the
// callbacks of one download (see DLManager).
package cn.aigestudio.downloader.interfaces;

import java.io.File;

public interface IDListener {
    void onPrepare();

    void onStart(String fileName, String realUrl, int fileLength);

    /** The share downloaded so far, in percent. */
    void onProgress(int progress);

    void onStop(int progress);

    void onFinish(File file);

    void onError(int status, String error);
}
