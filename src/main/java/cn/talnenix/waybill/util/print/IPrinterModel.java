/*
 * Groups the data interfaces a print job reads. IModel holds the waybill number, destination city
 * and area, delivery type and piece count. ILabelModel adds the fields a label needs, and
 * IBillModel adds the consignee, goods and fee fields a bill needs.
 */
package cn.talnenix.waybill.util.print;

public interface IPrinterModel {

    interface IModel {
        String getWaybillNo(); // 运单号
        String getConsigneeAddrCity(); // 目的地址市
        String getConsigneeAddrArea(); // 目的地址区

        String getDeliverType(); // 运送方式
        int getGoodsQuantity(); // 分单数量
    }

    interface ILabelModel extends IModel {

        String getBarCode(); // 标签条码号

        String getConsignerAddrCity(); // 发货市
        String getConsignerAddrArea(); // 发货区

        String getCarrierName(); // 所属线路

        String getSpecialPrintCode();
    }

    interface IBillModel extends IModel {

        String getConsigneeName(); // 收货人
        String getConsigneeMobile(); // 手机号
        String getConsigneeAddrProvince(); // 目的地址省
        String getConsigneeAddrOther(); // 详细地址

        String getGoodsWeight(); // 重量
        String getGoodsVolume(); // 体积

        String getGoodsName(); // 商品名
        String getPaymentType(); // 付款方式
        String getChargeType(); // 计费类型
        String getTotalFee(); // 总运费
    }

}
