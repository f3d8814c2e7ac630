/*
 * Printer contract that CommonPrinter implements. It covers Bluetooth device lookup, an init,
 * reset and destroy lifecycle, connecting and disconnecting, status as raw and user-facing
 * strings, and print, which hands rendering to an IPrint.
 */
package cn.talnenix.waybill.util.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public interface IPrinter<T> {

    List<BluetoothDevice> getDevices();
    int getDevicesCount();
    BluetoothDevice getDevice();
    BluetoothAdapter getAdapter();

    void init(Context ctx);
    void reset(Context ctx);
    boolean isConnected();
    boolean  connect(String printerName, String printerAddress);

    String getPrinterStatus();
    boolean isPrinterAlready();
    String getPrinterStatusStr();

    int print(Context ctx, T t, int count, IPrint print);

    void disConnect(String printerName, String printerAddress);

    void destroy(Context ctx);
}
