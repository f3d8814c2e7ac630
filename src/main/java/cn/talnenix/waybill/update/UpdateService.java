/*
 * Asks a server for the latest app version on the IntentService worker thread and opens
 * UpdateDialogActivity when an update applies. start skips the launch while a matching service is
 * already running. onHandleIntent posts a JSON body with a fixed appName and parses the reply with
 * Gson into ResponseExt and Version. It then compares the first entry's version codes with the
 * installed versionCode and chooses forced or optional mode. Any exception, such as a network or
 * parse failure, ends the check silently.
 */
package cn.talnenix.waybill.update;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;

public class UpdateService extends IntentService {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public UpdateService() {
        super("UpdateService");
    }

    /**
     * Safe to call repeatedly: nothing is started while a live instance is found running.
     */
    public static void start(Context context) {

        if(isServiceRunning(context, UpdateService.class)) {
            return; //正在后台运行
        }
        Intent i = new Intent(context, UpdateService.class);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        //后台检测最新版本
        OkHttpClient client  = new OkHttpClient();
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("appName", "kdb_app_ad");
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(System.getProperty("update.url", "https://mapp.example/compose-salesman/config/getVersion"))
                    .post(requestBody)
                    .build();
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                ResponseExt responseExt = new Gson().fromJson(response.body().string(), ResponseExt.class);
                // Proceeds only when code is exactly "10000" and data holds at least one entry;
                // only the first entry is read.
                if("10000".equals(responseExt.code) && null != responseExt.data && !responseExt.data.isEmpty()) {

                    String apkUrl = responseExt.data.get(0).appUrlShort;
                    // Version codes arrive as strings and may carry decimals: "12.0" becomes 12,
                    // "12.9" truncates to 12, and an empty string becomes 0. A non-numeric value
                    // throws and is swallowed by the catch below.
                    int newVerCode = (int)Float.parseFloat(responseExt.data.get(0).versionCode.length() > 0 ? responseExt.data.get(0).versionCode : "0");
                    int minVerCode = (int)Float.parseFloat(responseExt.data.get(0).minVersionCode.length() > 0 ? responseExt.data.get(0).minVersionCode : "0");
                    int currentCode = getVerCode(getApplicationContext());
                    // Example: with min 6 and new 7, installed 5 gives a forced dialog, installed
                    // 6 an optional one, and installed 7 or more nothing. If the installed code
                    // could not be read it is -1, so any minimum of 0 or more forces.
                    if(currentCode < minVerCode) {
                        startDialogActivity(newVerCode, apkUrl, true);
                    } else if (currentCode < newVerCode) {
                        startDialogActivity(newVerCode, apkUrl, false);
                    }
                }
            } else {
                // On a failed HTTP status the body is closed and no dialog is shown.
                response.body().close();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    private void startDialogActivity(int version, String url, boolean force) {
        Intent i = new Intent(this, UpdateDialogActivity.class);
        // NEW_TASK is needed because the activity is started from a service rather than from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("url", url);
        i.putExtra("force", force);
        startActivity(i);
    }

    private static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        final ActivityManager manager =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            // A match also needs a live process (pid > 0) and no pending restart, so a service
            // waiting to be restarted counts as not running.
            if (serviceClass.getName().equals(service.service.getClassName()) && service.pid > 0 && 0 == service.restarting) {
                return true; //正在后台运行
            }
        }
        return false;
    }

    /**
     * Gson target for the whole reply; message is parsed but not read here.
     */
    public static  class ResponseExt {
        public String code;
        public List<Version> data;
        public String message;
    }

    public static  class Version {
        public String minVersionCode;
        public String versionCode;
        public String appUrlShort;
    }

    /**
     * Returns -1 when the package lookup fails, since the exception is caught inside.
     */
    private static int getVerCode(Context context) throws PackageManager.NameNotFoundException {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            //ignore
        }
        return verCode;
    }
}
