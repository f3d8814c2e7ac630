/*
 * Runs the app end to end as a Weex page would. It pairs a simulated printer, installs two map
 * apps, prints a waybill and labels and echoes each logged CPCL page, lists the installed maps,
 * and opens a route and a geo navigation, echoing the started intents. It then runs the update
 * check started at launch against a local version server and clicks upgrade in the dialog that
 * opens. Results go to standard out rather than into assertions.
 */
package cn.talnenix.waybill;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import cn.talnenix.waybill.extend.MapNavigationModule;
import cn.talnenix.waybill.extend.PrintModule;
import cn.talnenix.waybill.model.BillModel;
import cn.talnenix.waybill.model.OpenMapModel;
import cn.talnenix.waybill.update.UpdateDialogActivity;
import cn.talnenix.waybill.update.UpdateService;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import versionserver.VersionServer;

/**
 * The example: the app starts from its manifest, and this does what a Weex page does with the
 * app's modules, then runs the update check the app started against the stand-in version server.
 * Run it with: mvn -B test -Dtest=WeexPageExample
 */
@RunWith(RobolectricTestRunner.class)
public class WeexPageExample {

    /**
     * One bill used for both jobs: three pieces, a goods name longer than six characters and a
     * consigner city with a trailing space, so truncation and trimming show in the printed pages.
     */
    private static final String BILL_JSON = "{\"waybillNo\":\"KX20261217001\",\"barCode\":\"20261217001\","
            + "\"consigneeName\":\"张三\",\"consigneeMobile\":\"13800000000\",\"consigneeAddrProvince\":\"上海市\","
            + "\"consigneeAddrCity\":\"上海市\",\"consigneeAddrArea\":\"浦东新区\",\"consigneeAddrOther\":\"世纪大道1号\","
            + "\"consignerAddrCity\":\"北京市 \",\"consignerAddrArea\":\"市辖区\",\"goodsName\":\"办公用品打印纸\","
            + "\"goodsQuantity\":3,\"goodsWeight\":\"12.5\",\"goodsVolume\":\"0.3\",\"chargeType\":\"现付\","
            + "\"totalFee\":\"45\",\"deliverType\":\"1\",\"carrierName\":\"京沪专线\"}";

    /**
     * Counts callback invocations; it is atomic so awaitReplies sees a count made off the test
     * thread.
     */
    private final AtomicInteger replies = new AtomicInteger();

    @Test
    public void runPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Newer Android releases require this permission to read bonded Bluetooth devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("QR380A-0042");
        // The print path looks for the printer among bonded devices, so one bonded device is
        // enough.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Only two of the three supported map packages are installed, so callbackMapTypes lists
        // two.
        install(app, "com.autonavi.minimap");
        install(app, "com.tencent.map");

        // Weex renders a page inside an activity, whose context the modules get
        WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        PrintModule print = (PrintModule) WXSDKEngine.getModule("print", page);
        MapNavigationModule map = (MapNavigationModule) WXSDKEngine.getModule("mapNavigation", page);

        print.printWaybill(JSON.parseObject(BILL_JSON, BillModel.class), reply("print.printWaybill"));
        // Waits for the waybill reply, so the label job runs on the connection that is already
        // open.
        awaitReplies(1);
        print.printLabel(JSON.parseObject(BILL_JSON, BillModel.class), reply("print.printLabel"));
        awaitReplies(2);
        // The CPCL commands of each printed page are logged under this tag, which ShadowLog
        // captures.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrintPP_CPCL")) {
            System.out.println("CPCL page:\n" + item.msg);
        }

        MapNavigationModule.callbackMapTypes(reply("mapNavigation.callbackMapTypes"));
        OpenMapModel route = JSON.parseObject("{\"key\":\"com.autonavi.minimap\",\"slat\":39.9087,\"slon\":116.3975,"
                + "\"sname\":\"天安门\",\"dlat\":31.2397,\"dlon\":121.4998,\"dname\":\"东方明珠\"}", OpenMapModel.class);
        map.openMap(route, reply("mapNavigation.openMap"));
        // navigate takes longitude before latitude, so these arguments open geo:31.2397,121.4998
        // with the name as the query.
        map.navigate("121.4998", "31.2397", "东方明珠");
        List<Intent> startedIntents = new ArrayList<>();
        // getNextStartedActivity pops the most recent intent first, so inserting each at index 0
        // restores the order in which they started.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            startedIntents.add(0, started);
        }
        for (Intent started : startedIntents) {
            System.out.println("started: " + started.getAction() + " " + started.getData() + " package=" + started.getPackage());
        }

        runUpdateCheck(app);
    }

    private void runUpdateCheck(Application app) throws Exception {
        // The intent that UpdateService.start recorded during onCreate.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        System.out.println("app start started: " + serviceIntent.getComponent().getClassName());
        // Started on port 0 and read back with getPort, so the update URL points at the port the
        // server actually bound.
        VersionServer server = new VersionServer(0, "stubs/server/versionserver/versions.properties");
        server.start();
        try {
            System.setProperty("update.url", "http://127.0.0.1:" + server.getPort() + VersionServer.PATH);
            // handleIntent runs the check synchronously on this thread, so it finishes before the
            // finally block stops the server.
            Robolectric.buildIntentService(UpdateService.class, serviceIntent).create().handleIntent();
        } finally {
            server.stop();
        }
        // The result of the check: the dialog activity, with the APK url and the force flag as
        // extras.
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        System.out.println("update check opened: " + dialogIntent.getComponent().getClassName()
                + " url=" + dialogIntent.getStringExtra("url") + " force=" + dialogIntent.getBooleanExtra("force", false));
        ActivityController<UpdateDialogActivity> dialog = Robolectric.buildActivity(UpdateDialogActivity.class, dialogIntent).setup();
        System.out.println("dialog says: " + ((TextView) dialog.get().findViewById(R.id.txt_msg)).getText());
        // The left button is upgrade; it enqueues the download, shows a toast and finishes the
        // dialog.
        dialog.get().findViewById(R.id.btn_left).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        System.out.println("upgrade clicked: downloads enqueued=" + shadowOf(downloads).getRequestCount()
                + " toast=" + ShadowToast.getTextOfLatestToast() + " finishing=" + dialog.get().isFinishing());
    }

    /**
     * Builds a callback that prints the method name with the JSON of the reply and bumps the
     * counter.
     */
    private JSCallback reply(final String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + JSON.toJSONString(data));
                replies.incrementAndGet();
            }
        };
    }

    private void awaitReplies(int count) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper so posted
        // handler messages run; on timeout it returns without failing.
        for (int i = 0; i < 200 && replies.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void install(Application app, String packageName) {
        // Registers an enabled package with the shadow package manager, so installation checks
        // report it as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
