/*
 * Checks by package name whether each of three map apps is installed, and opens a driving route in
 * one of them. Each open method builds that app's own URI scheme from the start and end
 * coordinates and names, then open sends a view intent pinned to the app's package.
 */
package cn.talnenix.waybill.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.util.AppUtils;

/**
 * Tells which map apps are installed and opens a driving route in one of them.
 */
public class MapUtil {

    private static final String GAODE_PACKAGE = "com.autonavi.minimap";
    private static final String BAIDU_PACKAGE = "com.baidu.BaiduMap";
    private static final String TENCENT_PACKAGE = "com.tencent.map";

    public static boolean isGdMapInstalled() {
        return AppUtils.isAppInstalled(GAODE_PACKAGE);
    }

    public static boolean isBaiduMapInstalled() {
        return AppUtils.isAppInstalled(BAIDU_PACKAGE);
    }

    public static boolean isTencentMapInstalled() {
        return AppUtils.isAppInstalled(TENCENT_PACKAGE);
    }

    public static void openGaoDeNavi(Context context, double slat, double slon, String sname, double dlat, double dlon, String dname) {
        // Numbers are appended as Double.toString writes them and names are percent-encoded, so a
        // start named 起点 at 39.9,116.4 gives slat=39.9&slon=116.4&sname=%E8%B5%B7%E7%82%B9.
        String uri = "amapuri://route/plan/?slat=" + slat + "&slon=" + slon + "&sname=" + Uri.encode(sname)
                + "&dlat=" + dlat + "&dlon=" + dlon + "&dname=" + Uri.encode(dname) + "&dev=0&t=0";
        open(context, GAODE_PACKAGE, uri);
    }

    public static void openBaiDuNavi(Context context, double slat, double slon, String sname, double dlat, double dlon, String dname) {
        // Declares the coordinates as GCJ-02 and asks for driving mode; in each latlng pair
        // latitude comes before longitude.
        String uri = "baidumap://map/direction?origin=latlng:" + slat + "," + slon + "|name:" + Uri.encode(sname)
                + "&destination=latlng:" + dlat + "," + dlon + "|name:" + Uri.encode(dname)
                + "&coord_type=gcj02&mode=driving&src=cn.talnenix.waybill";
        open(context, BAIDU_PACKAGE, uri);
    }

    public static void openTencentMap(Context context, double slat, double slon, String sname, double dlat, double dlon, String dname) {
        String uri = "qqmap://map/routeplan?type=drive&from=" + Uri.encode(sname) + "&fromcoord=" + slat + "," + slon
                + "&to=" + Uri.encode(dname) + "&tocoord=" + dlat + "," + dlon + "&referer=cn.talnenix.waybill";
        open(context, TENCENT_PACKAGE, uri);
    }

    private static void open(Context context, String packageName, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Pinning the package keeps any other app that handles the same scheme from taking the
        // intent; if the package is not installed, startActivity throws ActivityNotFoundException,
        // so check installation before calling.
        intent.setPackage(packageName);
        // Needed when the context is not an Activity, such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
