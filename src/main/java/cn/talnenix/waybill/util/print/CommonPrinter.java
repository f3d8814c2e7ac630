/*
 * Wraps one shared PrintPP_CPCL Bluetooth printer behind IPrinter as a lazily created singleton.
 * init must run before getDevices and getBtAdapterIsOpen, because it is the only place btAdapter
 * is assigned. init also turns Bluetooth on and registers a connection-logging receiver once on
 * the application context. reset disconnects and re-runs init, and destroy unregisters the
 * receiver and disconnects. print hands the shared printer to an IPrint strategy, and two flags
 * with synchronized accessors let callers mark a label or bill job in progress.
 */
package cn.talnenix.waybill.util.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import printpp.printpp_yt.PrintPP_CPCL;

public class CommonPrinter<T> implements IPrinter<T>  {

    public static final String TAG = "BlueToothPrinter";

    private BluetoothAdapter btAdapter;
    /**
     * Name prefix that picks the printer among bonded devices; it is compared against the
     * upper-cased device name.
     */
    final String QR380A = "QR380A";

    private volatile boolean isLabelPrinting = false; //是否在打印标签
    private volatile boolean isBillPrinting = false; //是否在打印回单
    private volatile PrintPP_CPCL mPrinter = new PrintPP_CPCL();
    /**
     * Stops init from registering the receiver twice, and stops destroy from unregistering one
     * that was never registered.
     */
    private boolean isReceiverRegistered = false; //是否已注册连接广播

    private CommonPrinter(){}

    /**
     * Only logs ACL connect and disconnect events; it changes no connection state or flags.
     */
    private BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                Log.d(TAG, "....已断开");

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                Log.d(TAG, "....已连接");
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("aaa", device.getName() + " ACTION_ACL_CONNECTED");
            }
        }
    };

    public static CommonPrinter  getInstance(){
        return CommonPrinterHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that happen once.
     */
    private static class CommonPrinterHolder {
        private static final CommonPrinter INSTANCE = new CommonPrinter<>();
    }

    @Override
    public boolean isConnected() {
        return mPrinter.isConnected();
    }

    public boolean getBtAdapterIsOpen() {
        // Reads btAdapter directly, so it throws if init has not run yet.
        return btAdapter.isEnabled();
    }

    @Override
    public List<BluetoothDevice> getDevices() {
        Set<BluetoothDevice> devices = btAdapter.getBondedDevices();//获得已经配过的设备信息封装为BluetoothDevice类
        List<BluetoothDevice> list = new ArrayList<>();
        // Returns at most one device: the first bonded one whose upper-cased name starts with
        // QR380A, so "qr380a-1234" matches. Devices without a name are skipped.
        for (BluetoothDevice device : devices) {
            if (null != device.getName() && device.getName().toUpperCase().startsWith(QR380A)) {

                list.add(device);
                break;
            }
        }
        return list;//返回设备信息
    }

    @Override
    public int getDevicesCount() {
        List<BluetoothDevice> list = getDevices();
        // getDevices never returns null, so this yields 0 or 1.
        return null == list ? 0 : list.size();
    }

    @Override
    public BluetoothDevice getDevice() {
        List<BluetoothDevice> list = getDevices();
        return null == list || 0 == list.size() ? null : list.get(0);
    }

    @Override
    public BluetoothAdapter getAdapter() {
        // Fetches the default adapter on each call instead of returning the cached btAdapter; it
        // is null on hardware without Bluetooth.
        return BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized void setLabelPrinting(boolean setPrint) {
        Log.d(TAG, "printing label set " + setPrint);
        isLabelPrinting = setPrint;
    }

    public synchronized void setBillPrinting(boolean setPrint) {
        Log.d(TAG, "printing bill set " + setPrint);
        isBillPrinting = setPrint;
    }


    public synchronized boolean getLabelPrinting() {
        return isLabelPrinting;
    }

    public synchronized boolean getBillPrinting() {
        return isBillPrinting;
    }

    @Override
    public void init(Context ctx){
        btAdapter = getAdapter();//获取本地蓝牙适配器，即蓝牙设备
        if (!btAdapter.isEnabled()) {
            // enable() only requests that Bluetooth turn on and returns before it is on, so the
            // adapter may still be off when init finishes.
            btAdapter.enable();//如果没有打开系统蓝牙，则直接打开
        }
        Log.d(TAG, "初始化,设置adapter" + ctx);
        IntentFilter dynamic_filter = new IntentFilter();
        dynamic_filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        dynamic_filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        if (!isReceiverRegistered) {
            // 注册在 application 上：单例不持有页面，reset 也不重复注册
            ctx.getApplicationContext().registerReceiver(dynamicReceiver, dynamic_filter);
            isReceiverRegistered = true;
        }
        Log.d(TAG, "初始化,注册广播");
    }

    /**
     * 重置打印机
     * @param ctx
     */
    @Override
    public void reset(Context ctx) {
        Log.d(TAG, "重置...");
        // The receiver stays registered through a reset; init sees the flag and skips registering
        // it again.
        mPrinter.disconnect();
        init(ctx);  //打开蓝牙，并初始化环境
    }

    /**
     * 连接打印机
     * @param printerName
     * @param printerAddress
     */
    @Override
    public boolean connect(String printerName, String printerAddress) {
        Log.d(TAG, String.format("连接... name=%s address=%s", printerName, printerAddress));
        return mPrinter.connect(printerName, printerAddress);
    }

    /**
     * 获取打印机连接状态
     */
    @Override
    public String getPrinterStatus(){
        return mPrinter.printerStatus();
    }

    @Override
    public boolean isPrinterAlready() {
        //打印机准备好了，才可以打印标签，确保蓝牙打印机可以连接
        return "OK".equals(getPrinterStatus());
    }

    @Override
    public String getPrinterStatusStr() {
        String printerStatus = this.getPrinterStatus();
        Log.d(TAG, String.format("printer status =%s", printerStatus));
        String printerStatusStr = "";
        // Maps the library's status strings to user messages; any unlisted value falls to the
        // generic abnormal-state message.
        switch (printerStatus) {
            case "OK":
                printerStatusStr = "打印机连接正常";
                break;
            case "Print Write Error":
                printerStatusStr = "打印机写异常";
                break;
            case "Print Read Error":
                printerStatusStr = "打印机读异常";
                break;
            case "CoverOpened":
                printerStatusStr = "打印机开盖状态中";
                break;
            case "NoPaper":
                printerStatusStr = "打印机无纸";
                break;
            case "Overheat":
                printerStatusStr = "打印机过热";
                break;
            case "Printing":
                printerStatusStr = "正在打印中";
                break;
            case "Printer is disconnect":
                printerStatusStr = "断开连接";
                break;
            case "BatteryLow":
                printerStatusStr = "打印机电量低";
                break;
            default:
                printerStatusStr = "打印机连接状态异常";
                break;
        }

        Log.d(TAG, String.format("printer status str=%s", printerStatusStr));
        return printerStatusStr;
    }

    /**
     * 打印数据
     * @param ctx
     * @param o
     */
    @Override
    public int print(Context ctx, T o, int count, IPrint print){
        // The IPrint implementation decides what is sent and what the returned int means; this
        // class only supplies the shared printer.
        return print.print(mPrinter, ctx, o, count);
    }

    @Override
    public void disConnect(String printerName, String printerAddress) {
        Log.d(TAG, String.format("断开连接: name=%s address=%s", printerName, printerAddress));
        if (null != mPrinter) {
            mPrinter.disconnect();
        }
    }

    //销毁打印机
    @Override
    public void destroy(Context ctx) {
        Log.d(TAG, "销毁...");
        if (null != mPrinter) {
            if (isReceiverRegistered) {
                // Unregisters on the application context to match init, and clears the flag so a
                // later init registers again.
                ctx.getApplicationContext().unregisterReceiver(dynamicReceiver);
                isReceiverRegistered = false;
            }
            mPrinter.disconnect();
            Log.d(TAG, "已销毁");
        }
    }
}
