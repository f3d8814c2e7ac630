/*
 * Sets up the app process: registers the print and map-navigation Weex modules under the names
 * pages call, subscribes itself to the default EventBus, then starts the update check. Afterwards,
 * a printer event asking for Bluetooth opens the system dialog that enables it.
 */
package cn.talnenix.waybill;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import cn.talnenix.waybill.common.EventCenter;
import cn.talnenix.waybill.extend.MapNavigationModule;
import cn.talnenix.waybill.extend.PrintModule;
import cn.talnenix.waybill.update.UpdateService;
import cn.talnenix.waybill.util.print.PrinterHelper;

import com.taobao.weex.WXSDKEngine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 注册 Weex 模块，接收打印机事件，启动版本检测
 */
public class WaybillApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WXSDKEngine.registerModule("print", PrintModule.class);
        WXSDKEngine.registerModule("mapNavigation", MapNavigationModule.class);
        // Without this registration onEvent never receives posted events.
        EventBus.getDefault().register(this);
        UpdateService.start(this);
    }

    /**
     * 没有找到已配对的打印机时，请系统打开蓝牙
     */
    @Subscribe
    public void onEvent(EventCenter event) {
        if (PrinterHelper.REQUEST_BT_ENABLE == event.getEventCode()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // An Application context has no task of its own, so starting an activity from it needs
            // this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
