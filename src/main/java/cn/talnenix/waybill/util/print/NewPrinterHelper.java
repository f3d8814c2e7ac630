/*
 * Connects a Bluetooth printer, feeds queued waybill and label jobs to it, and reports connection
 * results to one-shot listeners. prepare reuses an open connection, or reconnects to the last
 * device on a worker thread while the caller waits. The main-thread handler then gives a success
 * or failure result to the stored bill and label listeners and clears them. printerBill and
 * printerLabel tag a BillModel with a print type and a fresh PrintBill or PrintLabel, push it onto
 * the shared TaskQueue, and start a worker that drains the queue. The worker and the print classes
 * coordinate through CommonPrinter's bill-printing and label-printing flags: the next model is
 * taken only when both read false.
 */
package cn.talnenix.waybill.util.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.talnenix.waybill.common.EventCenter;
import cn.talnenix.waybill.interfaces.IPrintBillResponse;
import cn.talnenix.waybill.interfaces.IPrintLabelResponse;
import cn.talnenix.waybill.model.BillModel;
import cn.talnenix.waybill.model.ModuleResult;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

public class NewPrinterHelper {

    /**
     * Request code carried in the EventCenter event that prepare posts on the default EventBus
     * when no saved printer device is available.
     */
    public static final int REQUEST_BT_ENABLE = 120;
    private static volatile boolean isConnecting = false;
    /**
     * These are one-shot listeners: the handler calls each at most once per connection result and
     * then sets it to null, so a caller must register again before the next prepare.
     */
    public static IPrintBillResponse mListenBillPrint;
    public static IPrintLabelResponse mListenLabelPrint;
    /**
     * Message codes read by the main-thread handler; MSG_WHILE is accepted but does nothing.
     */
    private static final int MSG_CONNECTED = 2;
    private static final int MSG_NOT_CONNECTED = 3;
    private static final int MSG_WHILE = 4;


    /**
     * 准备打印
     *                             如果他是已连接的状态。 建立不要再次去连接了
     *    线程阻塞
     */

    public static ModuleResult prepare(Context ctx, IPrintBillResponse iprintRes, IPrintLabelResponse iLabelRes) {
        //重制新的监听事件……每一次需要重制 相当于一次
        if (null != iprintRes) {
            // A null argument keeps whatever listener is already stored rather than clearing it.
            mListenBillPrint = iprintRes;
        }
        if (null != iLabelRes) {
            mListenLabelPrint = iLabelRes;
        }
        return prepare(ctx);
    }

    private static ModuleResult prepare(final Context ctx) {
        //控制主线程到工作线程 异步执行完成了再主线程返回结果
        final CountDownLatch latch = new CountDownLatch(1);
        Log.d("BlueToothPrinter", "prepare……" + latch.hashCode());
        // Reconnecting is skipped only when both checks pass; an open link with the adapter
        // reported closed still goes through reset and reconnect.
        if (CommonPrinter.getInstance().isConnected() && CommonPrinter.getInstance().getBtAdapterIsOpen()) {
            Log.d("BlueToothPrinter", "已经是连接状态 ");
            //恢复监听器下的发送消息。和 重制回来。
            Message message = Message.obtain();
            message.what = MSG_CONNECTED;
            // The listeners are still notified through the handler, so callers get the same
            // callback whether or not a new connection was made.
            handler.sendMessage(message);
            return new ModuleResult<>(false, "状态已连接");
        }
        //关闭连接后  重新连接获取
        CommonPrinter.getInstance().reset(ctx);
        //再次获取之前已经成功连接过的设备
        final BluetoothDevice device = CommonPrinter.getInstance().getDevice();
        // A device without a name or address is treated like no device, because connect below
        // needs both.
        if (device == null || device.getName() == null || device.getAddress() == null) {
            Log.d("BlueToothPrinter", "没有找到设备 over");
            //没有找到设备 通知去打开蓝牙连接
            EventBus.getDefault().post(new EventCenter<>(REQUEST_BT_ENABLE));
            return new ModuleResult<>(false, "请先连接打印机");
        } else {
            ///如果有设备 去连接设备
            Log.d("BlueToothPrinter", "异步连接中 就绪……");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // connect blocks this worker thread, and its boolean picks MSG_CONNECTED or
                    // MSG_NOT_CONNECTED. The latch is released right after connect returns and
                    // before the message is posted, so the waiting caller can resume before the
                    // listeners hear the result.
                    boolean b = CommonPrinter.getInstance().connect(device.getName(), device.getAddress());
                    //连接完成，放行
                    latch.countDown();
                    //监听器发送消息给点击处，显示结果
                    Message message = Message.obtain();
                    if (b) {
                        message.what = MSG_CONNECTED;
                    } else {
                        message.what = MSG_NOT_CONNECTED;
                    }
                    Log.d("BlueToothPrinter", "异步连接是否成功 ；" + b);
                    handler.sendMessage(message);
                }
            }).start();
            // 阻塞，这里会一致等待 latch 倒数至0
            Log.d("BlueToothPrinter", "阻塞开启");
            try {
                // Blocks the calling thread until the worker's connect call returns; on interrupt
                // the stack trace is printed and the method still returns null.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("BlueToothPrinter", "阻塞取消");
            // Null means a connection attempt was made; the deprecated print takes null as its cue
            // to queue and print, and the real outcome arrives only through the listeners.
            return null;
        }
    }

    //外部接口
    public static ModuleResult printerLabel(final Context ctx, final BillModel model, final int totalNum) {
        //没有跳转蓝牙 每次都打印 抽象出一个监听的实体…… 相当于一次监听
        model.printType = 2;
        // Type 2 marks a label job and type 1 a bill job. A new print object is attached on each
        // call, and the worker chooses the drawing code by the class of this object, not by
        // printType.
        model.print = new PrintLabel<>();
        return newPrint(ctx, model, totalNum);
    }

    /**
     * Same flow as printerLabel but for waybills: printType 1 and a new PrintBill.
     */
    public static ModuleResult printerBill(final Context ctx, final BillModel model, int totalNum) {
        model.printType = 1;
        model.print = new PrintBill<>();
        return newPrint(ctx, model, totalNum);
    }

    /**
     * Because this is synchronized, concurrent callers run one at a time. Each call blocks until
     * its worker finds the queue empty, and only then returns the true result. For example, with
     * two threads calling printerBill, the second waits for the lock while the first worker drains
     * the queue, then enqueues and starts its own worker.
     */
    private static synchronized ModuleResult newPrint(final Context ctx, final BillModel model, int totalNum) {
        //入队列
        TaskQueue.getInstance().add(model);
        //监听主动发送信号出去
        newDoPrintTask(ctx, totalNum, null);
        return new ModuleResult<>(true, "执行打印信号已发送");
    }

    /**
     * The prints argument is not read here; each model carries its own print object.
     */
    private static void newDoPrintTask(final Context ctx, final int totalNum, final IPrint prints) {
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    int value = -1;
                    //休眠一会，避免下次指令发送时打印机数据还未打印完
                    try {
                        // The 500 ms pause comes first in every pass, including passes that only
                        // find the printer busy, so the flags are polled at most about twice a
                        // second.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Busy means an earlier job's drawing thread has not cleared its flag yet; the
                    // next model stays queued until it does.
                    if (CommonPrinter.getInstance().getBillPrinting() || CommonPrinter.getInstance().getLabelPrinting()) {
                        continue;
                    }
                    BillModel model = TaskQueue.getInstance().pop();
                    // An empty queue ends the worker: both flags are forced false, the latch
                    // releases the waiting newPrint call, and the loop exits.
                    if (model == null) {
                        CommonPrinter.getInstance().setBillPrinting(false);
                        CommonPrinter.getInstance().setLabelPrinting(false);
                        Log.d("BlueToothPrinter", Thread.currentThread() + " 打印完");
                        latch.countDown();
                        break;
                    } else {
                        IPrint print = model.print;
                        if (print instanceof PrintBill) {
                            // The flag is set before handing off because the print classes return
                            // at once and clear their flag only when the drawing thread finishes;
                            // that is what holds back the next pop.
                            CommonPrinter.getInstance().setBillPrinting(true);
                            Log.d("BlueToothPrinter", "bill格式就绪: " + print.toString());
                            value = CommonPrinter.getInstance().print(ctx, model, totalNum, print);
                        } else if (print instanceof PrintLabel) {
                            CommonPrinter.getInstance().setLabelPrinting(true);
                            Log.d("BlueToothPrinter", "label格式就绪: " + print.toString());
                            value = CommonPrinter.getInstance().print(ctx, model, totalNum, print);
                        } else {
                            // Any other print object, including null, goes back to the end of the
                            // queue.
                            TaskQueue.getInstance().add(model);
                        }
                        // value is the int from CommonPrinter.print, or -1 when the model was put
                        // back.
                        Log.d("BlueToothPrinter", String.format("xinhao send success,print result status value= %s", value));
                    }
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
        // 阻塞，这里会一致等待 latch 倒数至0
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null result from prepare means a connection was attempted, so the model is queued and
     * doPrintTask is started without waiting; a non-null result from prepare is returned
     * unchanged.
     */
    @Deprecated
    private static ModuleResult print(Context ctx, BillModel model, int totalNum, IPrint prints) {
        ModuleResult result = prepare(ctx);
        if (result == null) {
            Log.d("BlueToothPrinter", "队列收入： " + prints.toString());
            TaskQueue.getInstance().add(model);
            doPrintTask(ctx, totalNum, prints);//这一步不要了，在回调里进行.运单和标签
            result = new ModuleResult<>(true, "打印成功");
        }
        return result;
    }


    /**
     * Unlike newDoPrintTask, the caller does not wait here: the latch is counted down but never
     * awaited, and each model is matched by printType against the single prints object.
     */
    private static void doPrintTask(final Context ctx, final int totalNum, final IPrint prints) {
        //如果连接的话就会进行打印
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                //休眠一会，避免下次指令发送时打印机数据还未打印完
                //等待connect取出任务的时间。
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (true) {//循环，就绪后一个一个取出来打印，取到 null 停止
                    int value = -1;
                    if (CommonPrinter.getInstance().getBillPrinting() || CommonPrinter.getInstance().getLabelPrinting()) {
                        continue;
                    }
                    BillModel model = TaskQueue.getInstance().pop();
                    if (null == model) {
                        CommonPrinter.getInstance().setBillPrinting(false);
                        CommonPrinter.getInstance().setLabelPrinting(false);
                        Log.d("BlueToothPrinter", Thread.currentThread() + " 打印完");
                        latch.countDown();
                        break;
                    } else {
                        // A model prints only when its printType agrees with the class of prints;
                        // a type-2 model paired with a PrintBill, for example, goes back to the
                        // queue.
                        if (model.printType == 1 && prints instanceof PrintBill) {//运单配运单
                            CommonPrinter.getInstance().setBillPrinting(true);
                            Log.d("BlueToothPrinter", "就绪: " + prints.toString());
                            value = CommonPrinter.getInstance().print(ctx, model, totalNum, prints);
                        } else if (model.printType == 2 && prints instanceof PrintLabel) {//标签配标签
                            CommonPrinter.getInstance().setLabelPrinting(true);
                            Log.d("BlueToothPrinter", "就绪: " + prints.toString());
                            value = CommonPrinter.getInstance().print(ctx, model, totalNum, prints);
                        } else {
                            //这里不符合添加回去
                            TaskQueue.getInstance().add(model);
                        }
                        Log.d("BlueToothPrinter", String.format("print result status value= %s", value));
                    }
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }


    /**
     * Bound to the main looper, so listener callbacks run on the UI thread even though connection
     * results come from worker threads.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED:
                    Log.d("BlueToothPrinter", "连接状态成功： label:" + mListenLabelPrint + " bill:" + mListenBillPrint);
                    // The label listener is told first, then the bill listener, and each setter
                    // clears its listener after calling it.
                    setSendMsgAndReSetLabelListen(new ModuleResult<>(true, "标签连接打印机成功"));
                    setSendMsgAndReSetBillListen(new ModuleResult<>(true, "运单连接打印机成功"));
                    break;
                case MSG_NOT_CONNECTED:
                    Log.d("BlueToothPrinter", "连接状态失败： ");
                    setSendMsgAndReSetLabelListen(new ModuleResult<>(false, "标签连接打印机失败"));
                    setSendMsgAndReSetBillListen(new ModuleResult<>(false, "运单连接打印机失败"));
                    break;
                case MSG_WHILE:
                    break;
            }
        }
    };

    private static void setSendMsgAndReSetBillListen(ModuleResult message) {
        if (mListenBillPrint != null) {
            // Clearing after the call means a later message, such as a second connection result,
            // finds no listener and is dropped.
            mListenBillPrint.onBillPrepareState(message);
            mListenBillPrint = null;
        }
    }

    private static void setSendMsgAndReSetLabelListen(ModuleResult message) {
        if (mListenLabelPrint != null) {
            mListenLabelPrint.onLabelPrepareState(message);
            //重置事件…… 一次监听。不能影响到了下次监听。
            mListenLabelPrint = null;
        }
    }

    /**
     * The queue is cleared before the printer is torn down, so no queued model is left for a later
     * worker.
     */
    public static void destroy(final Context ctx) {
        TaskQueue.getInstance().clear();
        CommonPrinter.getInstance().destroy(ctx);
    }


    public static void setIsConnecting(boolean isConnecting) {
        NewPrinterHelper.isConnecting = isConnecting;
    }

    /**
     * These setters replace the one-shot listeners without the null check that prepare applies, so
     * passing null clears them.
     */
    public static void setmListenBillPrint(IPrintBillResponse mListenBillPrint) {
        NewPrinterHelper.mListenBillPrint = mListenBillPrint;
    }

    public static void setmListenLabelPrint(IPrintLabelResponse mListenLabelPrint) {
        NewPrinterHelper.mListenLabelPrint = mListenLabelPrint;
    }
}
