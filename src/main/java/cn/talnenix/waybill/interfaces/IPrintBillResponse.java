/*
 * Listener for the outcome of preparing the printer for a waybill.
 */
package cn.talnenix.waybill.interfaces;

import cn.talnenix.waybill.model.ModuleResult;

public interface IPrintBillResponse {
    void onBillPrepareState(ModuleResult state);
}
