/*
 * Each start request fetches the address in the "url" extra with OkHttpUtils and streams the
 * response body into a file named update.apk, then opens the system installer on that file.
 * parseNetworkResponse writes the file and returns it. The library then hands the file to
 * onResponse on success, or calls onError on failure, and each path ends this start request by its
 * startId. Every download overwrites the same file name.
 */
package com.cynodor.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.cynodor.tools.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Downloads the new version's APK at the "url" extra into the app's download folder (its files
 * folder when there is no external storage), then offers it for install.
 */
public class DownloadService extends Service {

    /**
     * Every start request launches its own download, and startId is captured so that the callbacks
     * stop only this request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        OkHttpUtils.get().url(intent.getStringExtra("url")).build().execute(new Callback<File>() {
            @Override
            public File parseNetworkResponse(Response response, int id) throws Exception {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when external storage is unavailable, and the
                // internal files folder is used instead.
                File apk = new File(dir != null ? dir : getFilesDir(), "update.apk");
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(apk);
                try {
                    // Copies in 8 KB chunks until read returns -1 at the end of the body.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                return apk;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.logError("info", "download failed: " + e);
                // stopSelf(startId) stops the service only if no newer start request has come in,
                // so a failing download doesn't end one that started after it.
                stopSelf(startId);
            }

            @Override
            public void onResponse(File apk, int id) {
                install(apk);
                stopSelf(startId);
            }
        });
        // START_NOT_STICKY means the system doesn't restart the service to redo the download if
        // the process is killed.
        return START_NOT_STICKY;
    }

    private void install(File apk) {
        // From Android 7 a file must be shared through the app's FileProvider.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
