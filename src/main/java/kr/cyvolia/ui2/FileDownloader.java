/*
 * Hands a WebView download to the system DownloadManager, saving it under the public Downloads
 * folder and showing a toast on whether it was queued.
 */
package kr.cyvolia.ui2;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

public class FileDownloader {
    /**
     * For callers to request before downloading, since the destination is public external storage.
     */
    public static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String title;
    private String description;
    private String failMessage;
    private Context context;


    public FileDownloader(Context context) {
        this.context = context;
        initStrings();
    }

    private void initStrings() {
        this.title = "File Download";
        this.description = "Downloading File...";
        this.failMessage = "Download Failed";
    }

    public void downloadFile(String url, String contentDisposition, String mimeType) {
        // The name comes from the URL, the Content-Disposition header and the MIME type, with a
        // generic fallback when they give none.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.setTitle(title);
            request.setDescription(description);
            request.allowScanningByMediaScanner();
            // The notification shows while downloading and stays after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);

            // The toast confirms only that the request was queued; the download itself runs later
            // in the system service.
            Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a URL the Request constructor rejects for not being HTTP or
            // HTTPS, shows failMessage instead.
            Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show();
        }
    }

}
