/*
 * Listener for the outcome of preparing the printer for a label.
 */
package cn.talnenix.waybill.interfaces;

import cn.talnenix.waybill.model.ModuleResult;

public interface IPrintLabelResponse {
    void onLabelPrepareState(ModuleResult state);
}
