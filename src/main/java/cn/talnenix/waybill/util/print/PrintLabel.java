/*
 * Draws shipping labels with the CPCL printer library, one page per piece. Each page shows an
 * image, carrier name, delivery mode, origin and destination, waybill number, piece index, date,
 * an optional special code, and a barcode with its text. print hands the drawing to a background
 * thread and returns. printLabel clears CommonPrinter's label-printing flag after the last page,
 * which lets the queue worker take the next job. A non-positive count skips drawing and clears the
 * flag directly.
 */
package cn.talnenix.waybill.util.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;

import printpp.printpp_yt.PrintPP_CPCL;

public class PrintLabel<T extends IPrinterModel.ILabelModel> implements IPrint<T> {


    /**
     * Returns 0 at once. Completion is signaled only when the drawing thread clears the
     * label-printing flag.
     */
    @Override
    public int print(final PrintPP_CPCL printer, final Context ctx, final T data, final int count) {
        Log.d("BlueToothPrinter", "开始标签打印 总" + count);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without the else branch, a zero count would leave the flag set and the worker
                // polling it would never continue.
                if (count > 0) {
                    printLabel(printer, ctx, data, count);
                } else {
                    CommonPrinter.getInstance().setLabelPrinting(false);
                }
            }
        }).start();
        return 0;
    }

    /**
     * 标签预处理数据
     *
     * @param <T>      Interface
     */
    public static <T> int printLabel(PrintPP_CPCL iPrinter, Context ctx, T t, int totalNum) {
        // Data that is not an ILabelModel returns -1 before any page is drawn or the flag is
        // changed.
        IPrinterModel.ILabelModel data = null;
        int result = -1;
        if (t instanceof IPrinterModel.ILabelModel) {
            data = (IPrinterModel.ILabelModel) t;
        }
        if (data == null)
            return result;
        // txt keeps its value across pages; with an empty barcode it stays empty and the barcode
        // text line prints blank.
        String txt = "";
        String barCode = data.getBarCode();
        // The date and route text are built once and shared by every page; the route reads "city |
        // area —→ city | area", with each city first passed through TextHelper.
        String nowDate = TextHelper.currentTimeconvertDate();
        //*****城市|地区 → 城市|地区   北京市 |市辖区 → 北京市|市辖区
        String consignerCity = TextHelper.handlerTxtCity(data.getConsignerAddrCity()) + " | " + data.getConsignerAddrArea()
                + " —→ " + TextHelper.handlerTxtCity(data.getConsigneeAddrCity()) + " | " + data.getConsigneeAddrArea();
        // i starts at 1 so it doubles as the piece number: totalNum 3 prints 第1/3, 第2/3 and 第3/3,
        // while the log subtracts one to show a zero-based index.
        for (int i = 1; i <= totalNum; i++) {
            Log.d("BlueToothPrinter", "标签打印 第" + (i - 1));
            int width = 576;
            int height = 288;
            iPrinter.pageSetup(width, height);
            iPrinter.drawBox(4, 0, 0, width, height);

            //--------------logo-----------
            try {
                InputStream bmpis = ctx.getAssets().open("kxtx.png");
                Bitmap bmp = BitmapFactory.decodeStream(bmpis);
                bmpis.close();
                iPrinter.drawGraphic(23, 40, bmp.getWidth(), bmp.getHeight(), bmp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //--------------物流------------
            iPrinter.drawText(125, 52, data.getCarrierName(), 2, 0, 1, false, false);
            // Only codes "2" and "1" draw a delivery word; anything else leaves that spot blank.
            if ("2".equals(data.getDeliverType())) {//配送方式
                iPrinter.drawText(481, 45, "自提", 3, 0, 1, false, false);
            } else if ("1".equals(data.getDeliverType())) {
                iPrinter.drawText(481, 45, "配送", 3, 0, 1, false, false);
            }
            //--------------北京市|市辖区 → 上海市|上海市------------
            iPrinter.drawText(25, 95, consignerCity, 3, 0, 1, false, false);
            //--------------单号------------
            iPrinter.drawText(25, 140, "单号:" + data.getWaybillNo(), 2, 0, 0, false, false);
            //--------------多少件------------
            iPrinter.drawText(396, 140, "第" + i + "/" + totalNum, 2, 0, 0, false, false);
            //--------------打印日期 服务热线------------
            iPrinter.drawText(25, 176, "开单日期:" + nowDate + "      服务热线:4000-000-000", 1, 0, 0, false, false);
            //--------------走货方式 判断 ------------
            if (!TextUtils.isEmpty(data.getSpecialPrintCode())) {
                // The special code is drawn only when it is non-empty.
                iPrinter.drawText(486, 130, data.getSpecialPrintCode(), 3, 0, 1, false, false);
            }
            //--------------条码 ------------
            if (i >= 10) {
                // The piece number is padded into the barcode. With barcode A1, piece 3 gives
                // A10003 and piece 12 gives A10012; from piece 100 the code grows a digit, for
                // example A100100.
                if (!TextUtils.isEmpty(barCode)) {
                    String code = barCode + "00" + i;
                    iPrinter.drawBarCode(25, 210, code, 2, 0, 4, 50);//绘制条码（最大容纳数量较少）
                    txt = TextHelper.handlerText(code);
                }
            } else {
                if (!TextUtils.isEmpty(barCode)) {
                    String code = barCode + "000" + i;
                    iPrinter.drawBarCode(25, 210, code, 2, 0, 4, 50);//绘制条码（最大容纳数量较少）
                    txt = TextHelper.handlerText(code);
                }
            }

            //--------------条码文本 ------------
            iPrinter.drawText(45, 260, width, 5, txt, 2, 0, 1, false, false);
            //结束打印
            iPrinter.print(0, 1);

        }
        //结束打印
        CommonPrinter.getInstance().setLabelPrinting(false);
        Log.d("BlueToothPrinter", "label comple");
        return 0;
    }

    @Override
    public String toString() {
        // Appending hashCode keeps the log text of different instances apart.
        return "PrintLabel{标签对象}" + hashCode();
    }
}
