/*
 * Tests the print module end to end against one bonded simulated printer, reading each printed
 * page from the CPCL log. It covers the waybill and label layouts, the label cap, zero quantity,
 * the native entry points that send no reply, a second job on an open connection, the
 * missing-printer and connect-failure replies, and the status and queue after destroy. The printer
 * helper, the printer and the task queue are shared singletons, so tearDown resets them between
 * tests.
 */
package cn.talnenix.waybill.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.Message;

import cn.talnenix.waybill.model.BillModel;
import cn.talnenix.waybill.model.ModuleResult;
import cn.talnenix.waybill.util.print.CommonPrinter;
import cn.talnenix.waybill.util.print.PrinterHelper;
import cn.talnenix.waybill.util.print.TaskQueue;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    /**
     * Copy-on-write, because replies may be added from a thread other than the one polling the
     * list's size.
     */
    private final List<Object> replies = new CopyOnWriteArrayList<>();
    private final JSCallback page = new JSCallback() {
        @Override
        public void invoke(Object data) {
            replies.add(data);
        }
    };
    private Activity host;
    private PrintModule print;

    @Before
    public void setUp() throws Exception {
        // Newer Android releases need this permission to read bonded devices; it is granted before
        // the module is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        print = (PrintModule) WXSDKEngine.getModule("print", new WXSDKInstance(host));
    }

    @After
    public void tearDown() {
        // Releases the connection and clears both print listeners, which live in static state and
        // would otherwise carry one test's callbacks into the next.
        PrinterHelper.destroy(host);
        PrinterHelper.setmListenBillPrint(null);
        PrinterHelper.setmListenLabelPrint(null);
    }

    @Test
    public void printWaybillPrintsTwoPagesAndRepliesConnected() throws Exception {
        pairPrinter();
        print.printWaybill(bill(3, "1"), page);
        awaitReplies(1);

        assertReply(true, "运单连接打印机成功", replies.get(0));
        List<String> pages = pages();
        // The waybill count does not follow the quantity: three pieces still give MAX_BILL_COUNT
        // pages.
        assertEquals(PrintModule.MAX_BILL_COUNT, pages.size());
        for (String bill : pages) {
            assertTrue(bill.contains("TEXT 3 0 115 35 KX001\n"));
            assertTrue(bill.contains("TEXT 2 0 396 35 配送\n"));
            assertTrue(bill.contains("MA,http://waybill-query.example/guan-wei-piece-list?queryword=KX001 ENDQR"));
            assertTrue(bill.contains("张三  13800000000\n"));
            assertTrue(bill.contains("上海市上海市浦东新区世纪大道1号\n"));
            // Goods line: the seven-character name cut to six plus …, then the quantity with 件,
            // the weight with kg and the volume with m3.
            assertTrue(bill.contains("办公用品打印…/3件/12.5kg/0.3m3\n"));
            assertTrue(bill.contains("现付:45元\n"));
            // (?s) lets .* cross newlines, so this finds a timestamp line anywhere in the page.
            assertTrue(bill.matches("(?s).*TEXT 1 0 8 265 \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\n.*"));
        }
    }

    @Test
    public void printLabelPrintsOneLabelPerPieceAndReplies() throws Exception {
        pairPrinter();
        print.printLabel(bill(3, "2"), page);
        awaitReplies(1);

        assertReply(true, "标签连接打印机成功", replies.get(0));
        List<String> labels = pages();
        assertEquals(3, labels.size());
        // Each label counts its piece against the total, and its barcode is the bar code followed
        // by the piece number padded to four digits: piece 1 of BC001 is BC0010001, printed under
        // the bars in groups of four as BC00 1000 1.
        for (int i = 1; i <= 3; i++) {
            String label = labels.get(i - 1);
            assertTrue(label.contains(" 第" + i + "/3\n"));
            assertTrue(label.contains("TEXT 3 0 481 45 自提\n"));
            // The trailing space in the consigner city is trimmed before the city is joined to its
            // area.
            assertTrue(label.contains("北京市 | 市辖区 —→ 上海市 | 浦东新区\n"));
            assertTrue(label.contains("单号:KX001\n"));
            assertTrue(label.contains("BARCODE 128 4 2 50 25 210 BC001000" + i + "\n"));
            assertTrue(label.contains("TEXT 2 0 45 260 BC00 1000 " + i + " ("));
        }
    }

    @Test
    public void labelsAreCappedAtTenAndPieceTenKeepsFourDigits() throws Exception {
        pairPrinter();
        print.printLabel(bill(25, "1"), page);
        awaitReplies(1);

        List<String> labels = pages();
        // Twenty-five pieces are capped at MAX_LABEL_COUNT labels, and the total shown is the
        // capped one, so the last label reads 第10/10, not 第10/25.
        assertEquals(PrintModule.MAX_LABEL_COUNT, labels.size());
        assertTrue(labels.get(8).contains(" BC0010009\n"));
        assertTrue(labels.get(9).contains(" 第10/10\n"));
        // Piece ten pads to 0010, giving BC0010010.
        assertTrue(labels.get(9).contains(" BC0010010\n"));
    }

    @Test
    public void goodsQuantityZeroGetsNoReplyAndPrintsNothing() throws Exception {
        pairPrinter();
        // With zero pieces neither job replies, prints or opens a connection, as the status string
        // shows.
        print.printWaybill(bill(0, "1"), page);
        print.printLabel(bill(0, "1"), page);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(replies.isEmpty());
        assertTrue(pages().isEmpty());
        assertEquals("断开连接", CommonPrinter.getInstance().getPrinterStatusStr());
    }

    @Test
    public void nativeBillAndLabelPrintWithoutReply() throws Exception {
        pairPrinter();
        // The native entry points take a context and a bill and print without any callback, so the
        // test waits on the page count instead.
        print.bill(host, bill(3, "1"));
        awaitPages(PrintModule.MAX_BILL_COUNT);
        print.lable(host, bill(2, "1"));
        awaitPages(PrintModule.MAX_BILL_COUNT + 2);

        // Pages 0 and 1 are the waybill copies; pages 2 and 3 are the two labels.
        assertTrue(pages().get(1).contains("现付:45元\n"));
        assertTrue(pages().get(3).contains(" 第2/2\n"));
        assertTrue(replies.isEmpty());
    }

    @Test
    public void nativeLabelWithNoGoodsPrintsNothingAndReturns() throws Exception {
        pairPrinter();
        print.bill(host, bill(1, "1"));
        awaitPages(PrintModule.MAX_BILL_COUNT);

        // Calling from another thread with a five-second join lets the test detect a call that
        // never returns, instead of hanging.
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                print.lable(host, bill(0, "1"));
            }
        });
        caller.start();
        caller.join(5000);
        boolean stuck = caller.isAlive();
        // lets a stuck print worker go, so that the tests after this one can print
        CommonPrinter.getInstance().setLabelPrinting(false);

        assertFalse(stuck);
        // Only the waybill copies were printed; the empty label job added none.
        assertEquals(PrintModule.MAX_BILL_COUNT, pages().size());
    }

    @Test
    public void secondPrintWhileConnectedPrintsAtOnce() throws Exception {
        pairPrinter();
        print.printWaybill(bill(1, "1"), page);
        awaitReplies(1);

        // Once the printer is connected, the label prints and replies before printLabel returns,
        // so nothing is awaited here.
        print.printLabel(bill(1, "1"), page);

        assertEquals(2, replies.size());
        assertReply(true, "标签连接打印机成功", replies.get(1));
        assertEquals(PrintModule.MAX_BILL_COUNT + 1, pages().size());
    }

    @Test
    public void noPrinterPairedAsksSystemToEnableBluetoothAndRepliesFailure() {
        // With no bonded printer both calls reply with failure straight away, and the system
        // request to enable Bluetooth is started from the application, as
        // WaybillApplication.onEvent does.
        print.printWaybill(bill(1, "1"), page);
        print.printLabel(bill(1, "1"), page);

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(2, replies.size());
        assertReply(false, "请先连接打印机", replies.get(0));
        assertReply(false, "请先连接打印机", replies.get(1));
    }

    @Test
    public void connectFailureRepliesToThePage() throws Exception {
        pairPrinter();
        print.printWaybill(bill(1, "1"), page);
        // Polls up to 100 times at 10 ms for the connect thread to mark the printer connected.
        for (int i = 0; i < 100 && !CommonPrinter.getInstance().isConnected(); i++) {
            Thread.sleep(10);
        }
        // what the connect thread sends when the printer can't be reached (MSG_NOT_CONNECTED), put
        // ahead of the stand-in printer's answer
        PrinterHelper.handler.sendMessageAtFrontOfQueue(Message.obtain(PrinterHelper.handler, 3));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the failure reply arrives, and no page is printed.
        assertEquals(1, replies.size());
        assertReply(false, "运单连接打印机失败", replies.get(0));
        assertTrue(pages().isEmpty());
    }

    @Test
    public void statusFollowsConnectionAndDestroyReleasesPrinter() throws Exception {
        pairPrinter();
        print.printWaybill(bill(1, "1"), page);
        awaitReplies(1);
        assertEquals("打印机连接正常", CommonPrinter.getInstance().getPrinterStatusStr());
        // Queues a pending bill so that destroy can be seen emptying the queue.
        TaskQueue.getInstance().add(bill(1, "1"));

        PrinterHelper.destroy(host);

        // Destroy both disconnects and discards queued bills, so pop returns null.
        assertEquals("断开连接", CommonPrinter.getInstance().getPrinterStatusStr());
        assertNull(TaskQueue.getInstance().pop());
    }

    private static void pairPrinter() {
        // Bonds one named device on the default adapter's shadow; tests that skip this have no
        // printer.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("QR380A-0042");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    /**
     * The same bill each time except for the quantity and the delivery type; the waybill number
     * and bar code are short so page text is easy to match.
     */
    private static BillModel bill(int quantity, String deliverType) {
        return JSON.parseObject("{\"waybillNo\":\"KX001\",\"barCode\":\"BC001\",\"consigneeName\":\"张三\","
                + "\"consigneeMobile\":\"13800000000\",\"consigneeAddrProvince\":\"上海市\",\"consigneeAddrCity\":\"上海市\","
                + "\"consigneeAddrArea\":\"浦东新区\",\"consigneeAddrOther\":\"世纪大道1号\",\"consignerAddrCity\":\"北京市 \","
                + "\"consignerAddrArea\":\"市辖区\",\"goodsName\":\"办公用品打印纸\",\"goodsQuantity\":" + quantity
                + ",\"goodsWeight\":\"12.5\",\"goodsVolume\":\"0.3\",\"chargeType\":\"现付\",\"totalFee\":\"45\","
                + "\"deliverType\":\"" + deliverType + "\",\"carrierName\":\"京沪专线\"}", BillModel.class);
    }

    private static List<String> pages() {
        // Every message logged under the CPCL tag during this test, one per printed page;
        // ShadowLog is reset between tests.
        List<String> pages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrintPP_CPCL")) {
            pages.add(item.msg);
        }
        return pages;
    }

    private void awaitReplies(int count) throws InterruptedException {
        // Idles the main looper each round so handler messages from the connect thread are
        // delivered, for up to about ten seconds. It then requires exactly the expected count, so
        // an extra reply fails too.
        for (int i = 0; i < 200 && replies.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(count, replies.size());
    }

    private static void awaitPages(int count) throws InterruptedException {
        // Same polling as awaitReplies, but counting logged pages.
        for (int i = 0; i < 200 && pages().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(count, pages().size());
    }

    private static void assertReply(boolean success, String msg, Object reply) {
        ModuleResult result = (ModuleResult) reply;
        assertEquals(success, result.isSuccess());
        assertEquals(msg, result.getMsg());
    }
}
