/*
 * Flat record of one shipment: sender, receiver, goods, fees and codes. The same object feeds both
 * waybill printing and label printing. Its fields are public and also have getters and setters, so
 * callers can fill it either way. goodsQuantity decides whether PrintModule accepts a JS print
 * request and how many labels it prints.
 */
package cn.talnenix.waybill.model;

import cn.talnenix.waybill.util.print.IPrint;
import cn.talnenix.waybill.util.print.IPrinterModel;

/**
 * Implementing both printer model interfaces lets one instance go to PrinterHelper.printerBill and
 * PrinterHelper.printerLabel without conversion.
 */
public class BillModel implements IPrinterModel.ILabelModel, IPrinterModel.IBillModel {

    /*打印请求类型*/
    public int printType;

    /*寄件人姓名*/
    public String consignerName;
    /*寄件人电话*/
    public String consignerMobile;
    /*发件人地址*/
    public String consignerAddrProvince;
    /*发件人地址*/
    public String consignerAddrCity;
    /*发件人地址*/
    public String consignerAddrArea;
    /*发件人地址*/
    public String consignerAddrOther;

    /*收件人姓名*/
    public String consigneeName;
    /*收件人电话*/
    public String consigneeMobile;
    /*收件人地址*/
    public String consigneeAddrProvince;
    /*收件人地址*/
    public String consigneeAddrCity;
    /*收件人地址*/
    public String consigneeAddrArea;
    /*收件人地址*/
    public String consigneeAddrOther;

    /*商品名称*/
    public String goodsName;
    /*商品数量*/
    public int goodsQuantity;
    /*体积*/
    public String goodsVolume;
    /*重量*/
    public String goodsWeight;

    /*运单号*/
    public String waybillNo;
    /*条码*/
    public String barCode;
    /*付款方式*/
    public String paymentType;
    /*收费类型*/
    public String chargeType;
    /*送货类型*/
    public String deliverType;
    /*总费用*/
    public String totalFee;
    /*承运商名称*/
    public String carrierName;

    /**
     * A public print handle with no getter or setter. This class neither assigns nor reads it, so
     * any value comes from whoever builds the model.
     */
    public IPrint print;

    /**
     * The waybill number and barCode are separate fields. Nothing here derives one from the other,
     * so both must be filled.
     */
    @Override
    public String getWaybillNo() {
        return waybillNo;
    }

    public void setWaybillNo(String waybillNo) {
        this.waybillNo = waybillNo;
    }

    public String getConsignerName() {
        return consignerName;
    }

    public void setConsignerName(String consignerName) {
        this.consignerName = consignerName;
    }

    public String getConsignerMobile() {
        return consignerMobile;
    }

    public void setConsignerMobile(String consignerMobile) {
        this.consignerMobile = consignerMobile;
    }

    public String getConsignerAddrProvince() {
        return consignerAddrProvince;
    }

    public void setConsignerAddrProvince(String consignerAddrProvince) {
        this.consignerAddrProvince = consignerAddrProvince;
    }

    /**
     * printType is stored and returned as given. Nothing in this class checks or limits its value.
     */
    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }

    @Override
    public String getConsignerAddrCity() {
        return consignerAddrCity;
    }

    public void setConsignerAddrCity(String consignerAddrCity) {
        this.consignerAddrCity = consignerAddrCity;
    }

    @Override
    public String getConsignerAddrArea() {
        return consignerAddrArea;
    }

    public void setConsignerAddrArea(String consignerAddrArea) {
        this.consignerAddrArea = consignerAddrArea;
    }

    /**
     * The sender's address is split across four fields (province, city, area, other), and the
     * receiver's is split the same way. Each part is kept separately and never joined here.
     */
    public String getConsignerAddrOther() {
        return consignerAddrOther;
    }

    public void setConsignerAddrOther(String consignerAddrOther) {
        this.consignerAddrOther = consignerAddrOther;
    }

    @Override
    public String getConsigneeName() {
        return consigneeName;
    }

    public void setConsigneeName(String consigneeName) {
        this.consigneeName = consigneeName;
    }

    @Override
    public String getConsigneeMobile() {
        return consigneeMobile;
    }

    public void setConsigneeMobile(String consigneeMobile) {
        this.consigneeMobile = consigneeMobile;
    }

    @Override
    public String getConsigneeAddrProvince() {
        return consigneeAddrProvince;
    }

    public void setConsigneeAddrProvince(String consigneeAddrProvince) {
        this.consigneeAddrProvince = consigneeAddrProvince;
    }

    @Override
    public String getConsigneeAddrCity() {
        return consigneeAddrCity;
    }

    public void setConsigneeAddrCity(String consigneeAddrCity) {
        this.consigneeAddrCity = consigneeAddrCity;
    }

    @Override
    public String getConsigneeAddrArea() {
        return consigneeAddrArea;
    }

    public void setConsigneeAddrArea(String consigneeAddrArea) {
        this.consigneeAddrArea = consigneeAddrArea;
    }

    @Override
    public String getConsigneeAddrOther() {
        return consigneeAddrOther;
    }

    public void setConsigneeAddrOther(String consigneeAddrOther) {
        this.consigneeAddrOther = consigneeAddrOther;
    }

    @Override
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * PrintModule rejects JS print requests whose quantity is zero or less. For labels it prints
     * this many copies, capped at ten: a quantity of 4 prints 4 labels, and 12 prints 10.
     */
    @Override
    public int getGoodsQuantity() {
        return goodsQuantity;
    }

    /**
     * No range check is made, so zero or negative values are stored and left for callers to
     * reject.
     */
    public void setGoodsQuantity(int goodsQuantity) {
        this.goodsQuantity = goodsQuantity;
    }

    @Override
    public String getGoodsVolume() {
        return goodsVolume;
    }

    public void setGoodsVolume(String goodsVolume) {
        this.goodsVolume = goodsVolume;
    }

    @Override
    public String getGoodsWeight() {
        return goodsWeight;
    }

    public void setGoodsWeight(String goodsWeight) {
        this.goodsWeight = goodsWeight;
    }

    /**
     * Delivery type, total fee, payment type and charge type are all kept as plain strings. Fees
     * are not parsed or validated here.
     */
    @Override
    public String getDeliverType() {
        return deliverType;
    }
    public void setDeliverType(String deliverType) {
        this.deliverType = deliverType;
    }
    @Override
    public String getTotalFee() {
        return totalFee;
    }
    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    @Override
    public String getCarrierName() {
        return carrierName;
    }

    /**
     * Always returns an empty string. No field or setter backs this value, so both print paths
     * receive the same constant.
     */
    @Override
    public String getSpecialPrintCode() {
        return "";
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    /**
     * Returned unchanged. Any barcode encoding or validation happens in the printing code that
     * reads it.
     */
    @Override
    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    @Override
    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    @Override
    public String getChargeType() {
        return chargeType;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }
}
