/*
 * Print strategy that CommonPrinter.print calls with its shared printer and model object.
 */
package cn.talnenix.waybill.util.print;

import android.content.Context;

import printpp.printpp_yt.PrintPP_CPCL;

public interface IPrint<T> {

    int print(PrintPP_CPCL printer, Context ctx, T t, int count);
}
