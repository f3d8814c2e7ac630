/*
 * Tests the update check and the update dialog. Check tests write a versions file, serve it from a
 * local VersionServer at the URL in the update.url system property, run UpdateService
 * synchronously on the last started service intent and read the activity it opens. Dialog tests
 * build UpdateDialogActivity directly and check the DownloadManager requests, the download id kept
 * in shared preferences, the toast and whether the activity finishes.
 */
package cn.talnenix.waybill.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import cn.talnenix.waybill.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The download URL written into each versions file and passed to the dialog.
     */
    private static final String APK = "http://localhost/apk/waybill-2.apk";

    private Application app;
    private File versions;
    private VersionServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh temporary versions file for each test, served by a server bound to a free port.
        versions = File.createTempFile("versions", ".properties");
        server = new VersionServer(0, versions.getPath());
        server.start();
        // Points UpdateService at the local server instead of its default address.
        System.setProperty("update.url", "http://127.0.0.1:" + server.getPort() + VersionServer.PATH);
    }

    @After
    public void tearDown() {
        server.stop();
        versions.delete();
        // Cleared so that a later test sees the default address.
        System.clearProperty("update.url");
    }

    @Test
    public void newerVersionOpensOptionalDialog() throws Exception {
        // Latest code 2 with minimum 1: the app is older than the latest but not below the
        // minimum, so the dialog opens with force set to false.
        Intent dialog = checkWithServerSaying("2,1");

        assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(APK, dialog.getStringExtra("url"));
        assertFalse(dialog.getBooleanExtra("force", true));
    }

    @Test
    public void versionServerIsAskedOverTls() throws Exception {
        // Without the property the check goes to its default host.
        System.clearProperty("update.url");
        final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String[] requestLine = new String[1];
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads only the first request line and closes without answering.
                try (Socket socket = proxy.accept()) {
                    requestLine[0] = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                } catch (Exception e) {
                    // the check reads nothing back
                }
            }
        });
        listener.start();
        ProxySelector system = ProxySelector.getDefault();
        // Routes every connection through a local socket acting as an HTTP proxy; a client
        // reaching an https URL through such a proxy first sends CONNECT host:443, so that request
        // line shows the check uses TLS.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            checkWithServerSaying("2,1");
            listener.join(5000);
        } finally {
            // The default selector is JVM-wide, so it is restored even if the check throws.
            ProxySelector.setDefault(system);
            proxy.close();
        }

        assertEquals("CONNECT mapp.example:443 HTTP/1.1", requestLine[0]);
    }

    @Test
    public void belowMinimumForcesAndCurrentOrDownServerOpensNothing() throws Exception {
        // Minimum 2 puts the app below the minimum, so the dialog is forced; with 1,1 there is
        // nothing newer, so nothing opens.
        assertTrue(checkWithServerSaying("2,2").getBooleanExtra("force", false));
        // Restarts the service before each further check, because checkWithServerSaying consumes
        // the started service intent.
        UpdateService.start(app);
        assertNull(checkWithServerSaying("1,1"));
        UpdateService.start(app);
        // With the server stopped the check cannot connect and opens nothing.
        server.stop();
        assertNull(checkWithServerSaying("2,2"));
    }

    @Test
    public void upgradeEnqueuesDownloadKeepsIdAndCloses() {
        UpdateDialogActivity activity = dialog(false);
        assertEquals("检测到新版本，立即升级？", ((TextView) activity.findViewById(R.id.txt_msg)).getText().toString());

        // Upgrade enqueues one download and keeps its id under APK_DOWNLOAD_ID, which the lines
        // below use to look up the request.
        activity.findViewById(R.id.btn_left).performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong(SilentApkDownloader.APK_DOWNLOAD_ID, -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(APK, request.getUri().toString());
        assertEquals(app.getString(R.string.app_name), request.getTitle().toString());
        // Only the file name of the destination is fixed.
        assertTrue(request.getDestination().toString().endsWith("/update.apk"));
        assertEquals("请注意手机通知栏，下载完成后会提示安装", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningDownloadIsNotEnqueuedAgain() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // the shadow may number a download 0, which a device never does
        manager.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://localhost/other")));
        dialog(false).findViewById(R.id.btn_left).performClick();
        ShadowDownloadManager downloads = shadowOf(manager);
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong(SilentApkDownloader.APK_DOWNLOAD_ID, -1);
        // Marks the stored download as running, so the second click finds it in progress.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);

        dialog(false).findViewById(R.id.btn_left).performClick();

        // Two requests: the unrelated one and the first upgrade; the second click enqueued
        // nothing.
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void downloadWhoseRecordIsGoneIsStartedAgain() {
        // An id with no record in DownloadManager.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(SilentApkDownloader.APK_DOWNLOAD_ID, 42).commit();

        dialog(false).findViewById(R.id.btn_left).performClick();

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The missing download is enqueued again and the stored id is replaced.
        assertNotEquals(42, PreferenceManager.getDefaultSharedPreferences(app).getLong(SilentApkDownloader.APK_DOWNLOAD_ID, -1));
    }

    @Test
    public void cancelClosesAndBackIsIgnored() {
        UpdateDialogActivity activity = dialog(false);
        // Back does not close the dialog; only the right-hand cancel button does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_right).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedDialogHidesCancel() {
        UpdateDialogActivity activity = dialog(true);

        // A forced update changes the message and hides both the cancel button and the divider, so
        // upgrade is the only button left.
        assertEquals("重大的版本更新，请务必升级!", ((TextView) activity.findViewById(R.id.txt_msg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_right).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.line).getVisibility());
    }

    /**
     * Runs the update check last started, with the server answering "versionCode,minVersionCode",
     * and returns the activity it started, if any.
     */
    private Intent checkWithServerSaying(String codes) throws Exception {
        // Writes the one entry the server reads; for example, 2,1 means latest 2 and minimum 1,
        // followed by the APK URL.
        Files.write(versions.toPath(), ("kdb_app_ad=" + codes + "," + APK).getBytes(StandardCharsets.UTF_8));
        Robolectric.buildIntentService(UpdateService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // Null when the check started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private UpdateDialogActivity dialog(boolean force) {
        // The extras match what the check puts on the dialog intent: the APK url and the force
        // flag.
        Intent intent = new Intent(app, UpdateDialogActivity.class).putExtra("url", APK).putExtra("force", force);
        return Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
    }
}
