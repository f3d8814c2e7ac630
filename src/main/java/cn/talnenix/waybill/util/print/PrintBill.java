/*
 * Draws a waybill page with the CPCL printer library. The page is an outer box divided by rules
 * into a header row (image, waybill number, delivery mode, QR code), a consignee row, a
 * goods-and-fee row, and a footer with print time and a signature field. print starts a background
 * thread so the caller is not held up. printWaybill repeats the same page once per requested copy
 * and then clears CommonPrinter's bill-printing flag, which lets the queue worker move on. A
 * non-positive count skips drawing and clears the flag directly.
 */
package cn.talnenix.waybill.util.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import printpp.printpp_yt.PrintPP_CPCL;

public class PrintBill<T extends IPrinterModel.IBillModel> implements IPrint<T> {


    /**
     * Returns 0 at once, before anything is drawn. The caller learns that printing is done only
     * when the drawing thread clears the bill-printing flag.
     */
    @Override
    public int print(final PrintPP_CPCL printer, final Context ctx, final T data, final int count) {
        Log.d("BlueToothPrinter", "开始运单打印 总" + count);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A zero or negative count still clears the flag; otherwise the worker polling it
                // would wait forever.
                if (count > 0) {
                    printWaybill(printer, ctx, data, count);
                } else {
                    CommonPrinter.getInstance().setBillPrinting(false);
                }
            }
        }).start();
        return 0;
    }

    /**
     * 打印运单，totalNum 为打印份数，数据不是运单时返回 -1
     */
    public <T> int printWaybill(PrintPP_CPCL iPrinter, Context ctx, T t, int totalNum) {
        // The method declares its own type parameter T, so any object can be passed and the
        // instanceof check decides; data that is not a bill model returns -1 before any page is
        // drawn or the flag is touched.
        IPrinterModel.IBillModel data = null;
        int result = -1;
        if (t instanceof IPrinterModel.IBillModel) {
            data = (IPrinterModel.IBillModel) t;
        }
        if (data == null)
            return result;

        // The goods name is shortened once by TextHelper and reused for every copy.
        String goodsName = TextHelper.handlerTextLength(data.getGoodsName());
        // One Calendar is read before the loop, so every copy carries the same print time.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < totalNum; i++) {
            Log.d("BlueToothPrinter", "运单打印 第" + i);
            int width = 576;
            int height = 288;
            // Each copy sets up and draws a full 576 by 288 page of its own, which print(0, 1) at
            // the end of the loop sends.
            iPrinter.pageSetup(width, height);
            iPrinter.drawBox(4, 0, 0, width, height);

            //【note】-----------------线框 竖 （起始x,起始y，结束x,结束y）-------------------------
            iPrinter.drawLine(2, 0, 85, 461, 85, true);//3、中位横线
            // Horizontal rules at y 85, 158, 237 and the bottom make four rows; the first rule
            // stops at x 461, where the QR column starts. Verticals at x 382, 461, 43, 400 and 216
            // split the rows into cells.
            iPrinter.drawLine(2, 0, 158, width, 158, true);//4、第二横线
            iPrinter.drawLine(2, 0, 237, width, 237, true);//4、第三横线
            iPrinter.drawLine(2, 0, height, width, height, true);//-----------横线5、----》第四个横线
            iPrinter.drawLine(2, 382, 0, 382, 85, true);//一个竖线【note】
            iPrinter.drawLine(2, 461, 0, 461, 158, true); //二个竖线【note】
            iPrinter.drawLine(2, 43, 85, 43, 237, true);//3个竖线【note】
            iPrinter.drawLine(2, 400, 158, 400, 237, true);//第四个竖线
            iPrinter.drawLine(2, 216, 237, 216, height, true);//第五个竖线 走到y=bottom【note】
            //【note】-----------------线框 end-------------------------

            // ----logo-----
            try {
                // The image is read from the app's assets again for every copy; any failure,
                // including a failed decode, is printed and the page carries on without it.
                InputStream bmpis = ctx.getAssets().open("kxtx.png");
                Bitmap bmp = BitmapFactory.decodeStream(bmpis);
                bmpis.close();
                iPrinter.drawGraphic(10, 30, bmp.getWidth(), bmp.getHeight(), bmp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //-------------运单号----------重要
            iPrinter.drawText(115, 35, data.getWaybillNo(), 3, 0, 1, false, false);
            // Only codes "2" and "1" draw a delivery word; any other value, or null, leaves that
            // cell empty.
            if ("2".equals(data.getDeliverType())) {
                iPrinter.drawText(396, 35, "自提", 2, 0, 1, false, false);
            } else if ("1".equals(data.getDeliverType())) {
                iPrinter.drawText(396, 35, "配送", 2, 0, 1, false, false);
            }
            //------二维码分享地址-----打印二维码
            //5,-----------------二维码-----------------------
            iPrinter.drawQrCode(468, 20, "http://waybill-query.example/guan-wei-piece-list?queryword=" + data.getWaybillNo(), 0, 2, 3);
            // The QR code drawn above encodes a query address ending with the waybill number, so
            // each waybill gets its own code.
            iPrinter.drawText(471, 130, "扫码查单", 2, 0, 0, false, false);
            //------收件人信息（第2个框框）---1、40*35（收件人字样）-------
            iPrinter.drawText(14, 82, 40, 78, "收件人", 2, 0, 1, false, false);
            iPrinter.drawText(50, 90, data.getConsigneeName() + "  " + data.getConsigneeMobile(), 2, 0, 0, false, false);
            // Address parts are joined with no separator, and a null part appears as the text
            // "null" through string concatenation.
            iPrinter.drawText(50, 120, data.getConsigneeAddrProvince() +
                    data.getConsigneeAddrCity() + data.getConsigneeAddrArea() + data.getConsigneeAddrOther(), 2, 0, 0, false, false);

            //----------第三个框框----货品情况-------------------
            iPrinter.drawText(14, 170, 40, 78, "货物", 2, 0, 1, false, false); //6、 轻微右移--

            // The goods line reads name/quantity件/weightkg/volumem3; for example name X, 3 pieces,
            // 120 and 1.5 give "X/3件/120kg/1.5m3".
            iPrinter.drawText(50, 180, goodsName + "/" + data.getGoodsQuantity() + "件/" +
                    data.getGoodsWeight() + "kg/" + data.getGoodsVolume() + "m3", 2, 0, 0, false, false);//7、 轻微右移----
            // The fee cell joins the charge type and total fee with a colon; for example 现付 and 50
            // give "现付:50元".
            iPrinter.drawText(410, 180, data.getChargeType() + ":" + data.getTotalFee() + "元",
                    2, 0, 1, false, false);

            //--------------第四个框荆------
            iPrinter.drawText(8, 245, "打印时间", 1, 0, 0, false, false);
            // The date text comes from TextHelper and the time is zero-padded from the Calendar,
            // so 9:05:03 prints as 09:05:03.
            iPrinter.drawText(8, 265, TextHelper.currentTimeconvertDate() + " " + String.format(Locale.CHINA, "%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)), 1, 0, 0, false, false);
            iPrinter.drawText(220, 245, "寄件人签名：", 2, 0, 0, false, false);
            iPrinter.print(0, 1);

        }
        //结束打印
        CommonPrinter.getInstance().setBillPrinting(false);
        // The bill flag has just been cleared after the last copy, which is what releases the
        // queue worker.
        Log.d("BlueToothPrinter", "bill comple");
        return 0;
    }

    /**
     * 付款方式编码转文字
     */
    @Deprecated
    public String getChargeTypeStr(String status) {
        // Maps codes "1" to "4" to payment-method words; any other code, including null, gives an
        // empty string.
        String str = "";
        if ("1".equals(status)) {//1-现付，2-月结，3-提付，4-回付
            str = "现付";
        } else if ("2".equals(status)) {
            str = "月结";
        } else if ("3".equals(status)) {
            str = "提付";
        } else if ("4".equals(status)) {
            str = "回付";
        }
        return str;
    }

    @Override
    public String toString() {
        // Appending hashCode keeps the log text of different instances apart.
        return "PrintBill{运单对象}" + hashCode();
    }
}
