/*
 * Connects to a Bluetooth printer and feeds queued waybill and label jobs to it through
 * CommonPrinter. prepare installs one-shot listeners, then either reports an existing connection
 * at once or connects on a worker thread, whose outcome comes back through the main-thread
 * handler; a prepare that arrives while a connection is in progress waits and retries. printerBill
 * and printerLabel tag a BillModel, append it to TaskQueue and start a worker that drains the
 * queue one job at a time, gated by the printer's bill and label printing flags. The static
 * isConnecting flag and the listener fields are shared by all of these paths.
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

@SuppressWarnings({"rawtypes", "unchecked"})
public class PrinterHelper {

  // True from the start of a connect attempt until its result is handled; volatile so that the
  // polling thread in prepare sees updates made on the main thread.
  private static volatile boolean isConnecting = false;
  public static final int REQUEST_BT_ENABLE = 120;
  private static final int MSG_CONNECTED = 2;
  private static final int MSG_NOT_CONNECTED = 3;

  // Each listener is told of one prepare outcome and then cleared, so a later prepare must supply
  // it again.
  public static IPrintLabelResponse mListenLabelPrint;
  public static IPrintBillResponse mListenBillPrint;

  // Bound to the main looper, so listener callbacks always run on the main thread. A deferred
  // prepare is posted to it as well.
  public static Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      // Both outcomes clear isConnecting before notifying, so a listener that calls prepare again
      // from its callback takes the direct path instead of the waiting thread.
      switch (msg.what) {
        case MSG_CONNECTED:
          Log.d("BlueToothPrinter", "连接状态成功： label:" + mListenLabelPrint + " bill:" + mListenBillPrint);
          isConnecting = false;
          setSendMsgAndReSetLabelListen(new ModuleResult<>(true, "标签连接打印机成功"));
          setSendMsgAndReSetBillListen(new ModuleResult<>(true, "运单连接打印机成功"));
          break;
        case MSG_NOT_CONNECTED:
          isConnecting = false;
          Log.d("BlueToothPrinter", "连接状态失败： ");
          setSendMsgAndReSetLabelListen(new ModuleResult<>(false, "标签连接打印机失败"));
          setSendMsgAndReSetBillListen(new ModuleResult<>(false, "运单连接打印机失败"));
          break;
      }
    }
  };

  // Returns null whenever the outcome is delivered later through the listeners; it returns a
  // failed ModuleResult only when the direct path finds no printer device.
  public static ModuleResult prepare(Context ctx, IPrintBillResponse billResponse, IPrintLabelResponse labelResponse) {
    Log.d("BlueToothPrinter", "prepare……");

    // While another connect runs, these listeners are not installed yet, so that connect's result
    // cannot answer and clear them; a thread polls the flag once a second instead.
    if (isConnecting) {
      new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isConnecting) {
                    Log.d("BlueToothPrinter", "其它连接走完了 准备:" + billResponse + " " + labelResponse);
                    // The listeners go to the main thread with the call, which checks
                    // isConnecting again there before it installs them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepare(ctx, billResponse, labelResponse);
                        }
                    });
                    break;
                }
                Log.d("BlueToothPrinter", "底层通信连接中……");
            }
        }
      }).start();
      return null;
    } else {
        // A null argument leaves the previously installed listener in place rather than clearing
        // it.
        if (billResponse != null) {
            mListenBillPrint = billResponse;
        }
        if (labelResponse != null) {
            mListenLabelPrint = labelResponse;
        }
        return prepare(ctx);
    }
  }

  /**
   * 已连接时直接回调成功，否则异步连接；未找到设备时返回失败结果
   */
  private static ModuleResult prepare(Context ctx) {
    // Stays null on both the already-connected path and the asynchronous path; only the no-device
    // branch sets it.
    ModuleResult result = null;
    // Both the link and the adapter must be up; otherwise the printer is reset and a new
    // connection is made.
    if (CommonPrinter.getInstance().isConnected()&&CommonPrinter.getInstance().getBtAdapterIsOpen()) {
            Log.d("BlueToothPrinter", "已经是连接状态 ");
            Log.d("BlueToothPrinter", "连接状态成功： label:" + mListenLabelPrint + " bill:" + mListenBillPrint);
            isConnecting = false;
            setSendMsgAndReSetLabelListen(new ModuleResult<>(true, "标签连接打印机成功"));
            setSendMsgAndReSetBillListen(new ModuleResult<>(true, "运单连接打印机成功"));
    } else {
        // Set before the reset and the device lookup, so a concurrent prepare waits for this
        // attempt to finish.
        isConnecting = true;
        CommonPrinter.getInstance().reset(ctx);
        final BluetoothDevice device = CommonPrinter.getInstance().getDevice();
        // A device with no name or address is treated the same as no device, because connect needs
        // both.
        if (device == null || device.getName() == null || device.getAddress() == null) {
            Log.d("BlueToothPrinter", "没有找到设备 over");
            isConnecting = false;
            // Posts REQUEST_BT_ENABLE so a subscriber can prompt for Bluetooth or pairing, and
            // answers the listeners with the failure.
            EventBus.getDefault().post(new EventCenter(REQUEST_BT_ENABLE));
            result = new ModuleResult<>(false, "请先连接打印机");
            setSendMsgAndReSetLabelListen(result);
            setSendMsgAndReSetBillListen(result);
        } else {
            Log.d("BlueToothPrinter", "异步连接中 就绪……");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // connect blocks, so it runs off the main thread; its boolean result becomes a
                    // message code for handler, which clears isConnecting and answers the
                    // listeners on the main thread.
                    boolean isConnected = CommonPrinter.getInstance().connect(device.getName(), device.getAddress());
                    Message message = Message.obtain();
                    if (isConnected) {
                        message.what = MSG_CONNECTED;
                    } else {
                        message.what = MSG_NOT_CONNECTED;
                    }
                    handler.sendMessage(message);
                }
            }).start();
        }
    }
    return result;
  }

  public static ModuleResult printerLabel(Context ctx,BillModel model, int times) {
    // Type 2 marks a label job and type 1 a bill job; newDoPrintTask chooses the formatter from
    // model.print, which is set here on the caller's own model.
    model.printType = 2;
    model.print = new PrintLabel();
    return newPrint(ctx, model, times);
  }

  public static ModuleResult printerBill(Context ctx,BillModel bill, int times) {
    bill.printType = 1;
    bill.print = new PrintBill();
    return newPrint(ctx, bill, times);
  }

  // Synchronized, and it blocks inside newDoPrintTask until the worker finds the queue empty, so
  // calls run one after another; the returned result only says the jobs were handed to the
  // printer, because the print status values are logged, not returned.
  private static synchronized ModuleResult newPrint(Context ctx,BillModel model, int times) {
    TaskQueue.getInstance().add(model);
    newDoPrintTask(ctx,times,null);
    return new ModuleResult<>(true, "执行打印信号已发送");
  }

  @Deprecated
  private static ModuleResult print(Context ctx, BillModel model, int times, IPrint printer) {

    // Queues the job only when prepare returned null, meaning the printer was already connected or
    // a connection was started; the no-device failure is returned unchanged.
    ModuleResult result = prepare(ctx);
    if (result == null) {
      Log.d("BlueToothPrinter", "队列收入： " + printer.toString());
      TaskQueue.getInstance().add(model);
      doPrintTask(ctx, times, printer);
      result = new ModuleResult<>(true, "打印成功");
    }
    return result;
  }
  private static void newDoPrintTask(final Context ctx, final int times, final IPrint printer) {
      // The latch is released only when the worker pops from an empty queue, so the calling thread
      // waits until every queued job, including any added meanwhile, has been sent.
      CountDownLatch latch = new CountDownLatch(1);
      Runnable printRunnable = new Runnable() {
          @Override
          public void run() {
              while (true) {
                  try {
                      Thread.sleep(500);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
                  // A job is taken only while neither printing flag is set, and each print sets
                  // its matching flag first. For example, with a bill and then a label queued, the
                  // bill is popped, billPrinting is set and the bill is sent; the label waits in
                  // 500 ms polls until both flags read false again; the next pop then returns null
                  // and ends the loop.
                  if (!CommonPrinter.getInstance().getBillPrinting() && !CommonPrinter.getInstance().getLabelPrinting()) {
                      int value = -1;
                      BillModel model = TaskQueue.getInstance().pop();
                      // Both flags are reset before the latch is released, so the next print run
                      // starts with the gate open.
                      if (model == null) {
                          CommonPrinter.getInstance().setBillPrinting(false);
                          CommonPrinter.getInstance().setLabelPrinting(false);
                          Log.d("BlueToothPrinter", Thread.currentThread() + " 打印完");
                          latch.countDown();
                          return;
                      }
                      IPrint print = model.print;
                      if (print instanceof PrintBill) {
                          CommonPrinter.getInstance().setBillPrinting(true);
                          Log.d("BlueToothPrinter", "bill格式就绪: " + print.toString());
                          value = CommonPrinter.getInstance().print(ctx, model, times, print);
                      } else if (print instanceof PrintLabel) {
                          CommonPrinter.getInstance().setLabelPrinting(true);
                          Log.d("BlueToothPrinter", "label格式就绪: " + print.toString());
                          value = CommonPrinter.getInstance().print(ctx, model, times, print);
                      } else {
                          TaskQueue.getInstance().add(model);
                      }
                      Log.d("BlueToothPrinter", String.format("xinhao send success,print result status value= %s", value));
                  }

              }
          }
      };
      Thread printThread = new Thread(printRunnable);
      printThread.start();
      try {
          latch.await();
      } catch (InterruptedException e) {
          e.printStackTrace();
      }
  }
  // Unlike newDoPrintTask, every job is printed with the single printer passed in, and the caller
  // returns without waiting for the worker.
  private static void doPrintTask(Context ctx, int times, IPrint printer) {
      CountDownLatch latch = new CountDownLatch(1);
      Runnable printRunnable = new Runnable() {

      @Override
      public void run() {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        while (true) {
          if (!CommonPrinter.getInstance().getBillPrinting() && !CommonPrinter.getInstance().getLabelPrinting()) {
            int value = -1;
            BillModel model = TaskQueue.getInstance().pop();
            if (model == null) {
              CommonPrinter.getInstance().setBillPrinting(false);
              CommonPrinter.getInstance().setLabelPrinting(false);
              Log.d("BlueToothPrinter", Thread.currentThread() + " 打印完");
              latch.countDown();
              return;
            }
            // A bill job needs a PrintBill printer and a label job needs a PrintLabel one; any
            // mismatch is sent back to the tail of the queue.
            if (model.printType == 1 && printer instanceof PrintBill) {
              CommonPrinter.getInstance().setBillPrinting(true);
              Log.d("BlueToothPrinter", "就绪: " + printer.toString());
              value = CommonPrinter.getInstance().print(ctx, model, times, printer);
            } else if (model.printType == 2 && printer instanceof PrintLabel) {
              CommonPrinter.getInstance().setLabelPrinting(true);
              Log.d("BlueToothPrinter", "就绪: " + printer.toString());
              value = CommonPrinter.getInstance().print(ctx, model, times, printer);
            } else {
              TaskQueue.getInstance().add(model);
            }
            Log.d("BlueToothPrinter", String.format("print result status value= %s", value));
          }
        }

      }
    };
      Thread printThread = new Thread(printRunnable);
      printThread.start();
  }

  /**
   * 注销操作
   */
  public static void destroy(Context ctx) {
    // The queue is emptied before the printer is torn down, so a running worker's next pop finds
    // no job and it stops.
    TaskQueue.getInstance().clear();
    CommonPrinter.getInstance().destroy(ctx);
  }

  public static void setIsConnecting(boolean isConnecting) {
    PrinterHelper.isConnecting = isConnecting;
  }

  public static void setmListenBillPrint(IPrintBillResponse mListenBillPrint) {
    PrinterHelper.mListenBillPrint = mListenBillPrint;
  }

  public static void setmListenLabelPrint(IPrintLabelResponse mListenLabelPrint) {
    PrinterHelper.mListenLabelPrint = mListenLabelPrint;
  }

  // Notifies the bill listener once and then clears it, and does nothing when none is installed;
  // the label variant below follows the same rule.
  private static void setSendMsgAndReSetBillListen(ModuleResult result){
      if (mListenBillPrint!=null) {
          mListenBillPrint.onBillPrepareState(result);
          mListenBillPrint = null;
      }
  }
  private static void setSendMsgAndReSetLabelListen(ModuleResult result){
      if (mListenLabelPrint!=null) {
          mListenLabelPrint.onLabelPrepareState(result);
          mListenLabelPrint = null;
      }
  }
}
