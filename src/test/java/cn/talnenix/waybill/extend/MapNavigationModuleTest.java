/*
 * Tests the map-navigation module against a real activity. It covers which installed maps the
 * module reports and in what order, the route URI, package and flags it sends for each map key,
 * its replies to bad requests, and the geo intent or toast that navigate produces. Each reply is
 * collected as a ModuleResult and checked for its success flag and message.
 */
package cn.talnenix.waybill.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.talnenix.waybill.model.ItemModel;
import cn.talnenix.waybill.model.ModuleResult;
import cn.talnenix.waybill.model.OpenMapModel;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapNavigationModuleTest {

    /**
     * Every reply the module sends, in arrival order.
     */
    private final List<Object> replies = new ArrayList<>();
    private final JSCallback page = new JSCallback() {
        @Override
        public void invoke(Object data) {
            replies.add(data);
        }
    };
    private Activity host;
    private MapNavigationModule map;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The module is bound to a page rendered in this activity, so the intents it starts are
        // recorded on the host.
        map = (MapNavigationModule) WXSDKEngine.getModule("mapNavigation", new WXSDKInstance(host));
    }

    @Test
    public void installedMapsComeInFixedOrder() {
        // Installed in the reverse of the expected order, showing that the list order comes from
        // the module, not from installation.
        install("com.tencent.map");
        install("com.autonavi.minimap");

        MapNavigationModule.callbackMapTypes(page);

        // callbackMapTypes replies synchronously, so the reply is already there without waiting.
        ModuleResult result = (ModuleResult) replies.get(0);
        assertTrue(result.isSuccess());
        List<ItemModel<String>> maps = (List<ItemModel<String>>) result.getData();
        assertEquals(2, maps.size());
        assertEquals("高德地图", maps.get(0).getName());
        assertEquals("com.autonavi.minimap", maps.get(0).getValue());
        assertEquals("com.tencent.map", maps.get(1).getValue());
    }

    @Test
    public void noMapInstalledIsAFailure() {
        // With nothing installed the reply is a failure rather than an empty list.
        MapNavigationModule.callbackMapTypes(page);

        assertReply(false, "手机上没有安装地图", replies.get(0));
    }

    @Test
    public void openMapStartsEachAppsRoute() {
        map.openMap(route("com.autonavi.minimap"), page);
        assertRoute("com.autonavi.minimap", "amapuri://route/plan/?slat=39.9&slon=116.4&sname=%E8%B5%B7%E7%82%B9"
                + "&dlat=31.2&dlon=121.5&dname=%E7%BB%88%E7%82%B9&dev=0&t=0");
        map.openMap(route("com.baidu.BaiduMap"), page);
        assertRoute("com.baidu.BaiduMap", "baidumap://map/direction?origin=latlng:39.9,116.4|name:%E8%B5%B7%E7%82%B9"
                + "&destination=latlng:31.2,121.5|name:%E7%BB%88%E7%82%B9&coord_type=gcj02&mode=driving&src=cn.talnenix.waybill");
        map.openMap(route("com.tencent.map"), page);
        assertRoute("com.tencent.map", "qqmap://map/routeplan?type=drive&from=%E8%B5%B7%E7%82%B9&fromcoord=39.9,116.4"
                + "&to=%E7%BB%88%E7%82%B9&tocoord=31.2,121.5&referer=cn.talnenix.waybill");
        // Each of the three opens replied with success.
        for (Object reply : replies) {
            assertReply(true, "成功", reply);
        }
    }

    @Test
    public void openMapRejectsBadRequests() {
        map.openMap(route(""), page);
        map.openMap(route("com.example.map"), page);
        map.openMap(null, page);
        map.openMap(route("com.tencent.map"), null);

        assertEquals(2, replies.size());
        assertReply(false, "参数错误", replies.get(0));
        assertReply(false, "没有找到相关地图", replies.get(1));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void navigateOpensGeoAddressOrToastsWithoutMapApp() {
        // Arguments go longitude, latitude, name, so 121.5 and 31.2 become geo:31.2,121.5 with the
        // name as the query.
        map.navigate("121.5", "31.2", "东方明珠");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo:31.2,121.5?q=东方明珠", intent.getData().toString());
        assertNull(ShadowToast.getLatestToast());

        // From here startActivity throws when no activity resolves the intent, which sends
        // navigate down its toast path.
        shadowOf(host.getApplication()).checkActivities(true);
        map.navigate("121.5", "31.2", "东方明珠");
        assertEquals("您的手机还没有任何地图软件，请先下载，再进行定位导航", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pops the latest started intent and checks its action, its target package, its URI and that
     * FLAG_ACTIVITY_NEW_TASK is set.
     */
    private void assertRoute(String packageName, String uri) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(packageName, intent.getPackage());
        assertEquals(uri, intent.getData().toString());
        assertFalse((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
    }

    /**
     * A route from 39.9,116.4 to 31.2,121.5 with fixed names, for the given map key.
     */
    private static OpenMapModel route(String key) {
        return JSON.parseObject("{\"key\":\"" + key + "\",\"slat\":39.9,\"slon\":116.4,\"sname\":\"起点\","
                + "\"dlat\":31.2,\"dlon\":121.5,\"dname\":\"终点\"}", OpenMapModel.class);
    }

    private void install(String packageName) {
        // Registers enabled package info with the host's shadow package manager, which the
        // installation checks read.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    private static void assertReply(boolean success, String msg, Object reply) {
        ModuleResult result = (ModuleResult) reply;
        assertEquals(success, result.isSuccess());
        assertEquals(msg, result.getMsg());
    }
}
