/*
 * Prints waybills and labels through PrinterHelper in two steps. A request stores its model, and
 * for JS requests its callback, then calls PrinterHelper.prepare with this module as either the
 * bill or the label listener and null for the other. The prepare outcome arrives in
 * onBillPrepareState or onLabelPrepareState. Those methods print the stored model and forward the
 * prepare result to JS. Bill and label state live in separate fields, so a second request of the
 * same kind replaces the stored model and callback. bill and lable run the same path from native
 * code with no JS callback.
 */
package cn.talnenix.waybill.extend;

import android.content.Context;
import android.util.Log;

import cn.talnenix.waybill.interfaces.IPrintBillResponse;
import cn.talnenix.waybill.interfaces.IPrintLabelResponse;
import cn.talnenix.waybill.model.BillModel;
import cn.talnenix.waybill.model.ModuleResult;
import cn.talnenix.waybill.util.print.PrinterHelper;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * 提供打印服务，
 * 可按需打印单个运单或标签，一个运单可以打印多个标签
 */
public class PrintModule extends WXModule implements IPrintBillResponse, IPrintLabelResponse {

    /*运单打印份数*/
    static final int MAX_BILL_COUNT = 2;
    /*标签打印最大份数*/
    static final int MAX_LABEL_COUNT = 10;

    /**
     * These stay set after being invoked and are replaced only by the next request of their kind,
     * or cleared by bill and lable.
     */
    private JSCallback mBillJSCallback;
    private JSCallback mLabelJSCallback;
    /*标签数据*/
    private BillModel mModelLabel;
    /*运单数据*/
    private BillModel mModelBill;

    /**
     * Written only through setContext and read only by the private print methods. The prepare
     * callbacks use the Weex instance context instead.
     */
    private Context context;

    /**
     * 打印运单
     */
    @JSMethod(uiThread = true)
    public void printWaybill(BillModel result, JSCallback jsCallback) {
        // A null model, a null callback or a goods quantity of zero or less drops the request
        // silently, with no callback.
        if (null != result && null != jsCallback && result.getGoodsQuantity() > 0) {
            mBillJSCallback = jsCallback;
            mModelBill = result;
            PrinterHelper.prepare(mWXSDKInstance.getContext(), this, null);
        }
    }

    /**
     * 打印标签
     */
    @JSMethod(uiThread = true)
    public void printLabel(BillModel result, JSCallback jsCallback) {
        if (null != result && null != jsCallback && result.getGoodsQuantity() > 0) {
            mLabelJSCallback = jsCallback;
            mModelLabel = result;
            PrinterHelper.prepare(mWXSDKInstance.getContext(), null, this);
        }
    }

    @Override
    public void onBillPrepareState(ModuleResult result) {
        // On failure the prepare result goes back to JS without printing. On success
        // MAX_BILL_COUNT copies are printed. JS still receives the prepare result, because the
        // ModuleResult returned by printerBill is discarded.
        if (!result.isSuccess()) {
            Log.d("BlueToothPrinter", "运单连接失败");
            if (null != mBillJSCallback) {
                mBillJSCallback.invoke(result);
            }
        } else {
            Log.d("BlueToothPrinter", "printWaybill: start (is true ,can print this log）" + result.getMsg());
            PrinterHelper.printerBill(mWXSDKInstance.getContext(), mModelBill, MAX_BILL_COUNT);
            // bill() clears the callback, so it may be absent here
            if (null != mBillJSCallback) {
                mBillJSCallback.invoke(result);
            }
        }
    }

    @Override
    public void onLabelPrepareState(ModuleResult result) {
        if (!result.isSuccess()) {
            Log.d("BlueToothPrinter", "标签连接失败");
            if (null != mLabelJSCallback) {
                mLabelJSCallback.invoke(result);
            }
        } else {
            Log.d("BlueToothPrinter", "printLabel: start （is true ,can print this log）" + result.getMsg());
            int count;
            // Label copies follow the goods quantity, capped at MAX_LABEL_COUNT: a quantity of 3
            // prints 3 labels, and 25 prints 10. The lable path has no quantity check before
            // reaching here.
            if (mModelLabel.getGoodsQuantity() <= MAX_LABEL_COUNT) {
                count = mModelLabel.getGoodsQuantity();
            } else {
                count = MAX_LABEL_COUNT;
            }
            PrinterHelper.printerLabel(mWXSDKInstance.getContext(), mModelLabel, count);
            // lable() clears the callback, so it may be absent here
            if (null != mLabelJSCallback) {
                mLabelJSCallback.invoke(result);
            }
        }
    }

    /**
     * Keeps the first non-null context it receives. Later calls are ignored once the field is set.
     */
    public void setContext(Context ctx) {
        if (null == context) {
            context = ctx;
        }
    }

    /**
     * Native entry point for labels. Clearing the JS callback means the prepare outcome reaches no
     * JS code, even if a JS request is pending.
     */
    public void lable(Context ctx, BillModel result) {
        setContext(ctx);
        mLabelJSCallback = null;
        mModelLabel = result;
        PrinterHelper.prepare(ctx, null, this);
    }

    public void bill(Context ctx, BillModel result) {
        setContext(ctx);
        mBillJSCallback = null;
        mModelBill = result;
        PrinterHelper.prepare(ctx, this, null);
    }

    /**
     * Prints a single label copy with the stored context and only logs the returned status.
     */
    private void printLabel() {
        int count = 1;
        ModuleResult moduleResult = PrinterHelper.printerLabel(context, mModelLabel, count);
        Log.d("BlueToothPrinter", "bluebooth status: " + moduleResult.toString());
    }

    private void printBill() {
        int count = 1;
        ModuleResult moduleResult = PrinterHelper.printerBill(context, mModelBill, count);
        Log.d("BlueToothPrinter", "bluebooth status: " + moduleResult.toString());
    }

}
