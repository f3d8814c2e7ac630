/*
 * Starts a background APK download through the system DownloadManager. The last download id is
 * kept in default shared preferences, so a later start call can tell whether that download is
 * still running. start either returns early or enqueues a new request and saves its id.
 */
package cn.talnenix.waybill.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import cn.talnenix.waybill.R;

public class SilentApkDownloader {

    /**
     * Preference key for the last enqueued download id; -1 is the default read when none is
     * stored.
     */
    public static final String APK_DOWNLOAD_ID = "APK_DOWNLOAD_ID";
    private Context context;
    private SharedPreferences sharedPreferences;

    public SilentApkDownloader(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void start(final String url) {

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = sharedPreferences.getLong(APK_DOWNLOAD_ID, -1);
        // Only a stored positive id is looked up, and only STATUS_RUNNING blocks a new download; a
        // pending, paused, finished or failed one does not.
        if (id > 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                if (DownloadManager.STATUS_RUNNING == status) {
                    cursor.close();
                    return;//下载中
                }
            }
            cursor.close();
        }

        //开始下载

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getString(R.string.app_name));
        request.setDescription("正在下载最新安装包");
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Saved as update.apk directly in the app's own external files directory, with no
        // subdirectory.
        request.setDestinationInExternalFilesDir(context, null, "update.apk");

        // enqueue file
        long downloadID = downloadManager.enqueue(request);
        // commit writes synchronously, so the new id is stored before start returns.
        sharedPreferences.edit().putLong(APK_DOWNLOAD_ID, downloadID).commit();
    }
}
