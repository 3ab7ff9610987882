// Stand-in for the com.coolerfall download manager's listener, which no registry serves.
package com.coolerfall.download;

public interface DownloadListener {

    void onStart(int downloadId, long totalBytes);

    void onRetry(int downloadId);

    void onProgress(int downloadId, long bytesWritten, long totalBytes);

    void onFailure(int downloadId, int statusCode, String errMsg);

    void onSuccess(int downloadId, String filePath);
}
