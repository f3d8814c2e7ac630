/*
 * Exposes map navigation to Weex JavaScript. callbackMapTypes reports which of three map apps are
 * installed, as label/key pairs. openMap accepts one of those same keys and dispatches to the
 * matching open* method, which hands the module's instance context to MapUtil. The keys in openMap
 * must stay identical to those built in callbackMapTypes, or a listed app can no longer be opened.
 * navigate is separate: it launches a generic geo VIEW intent and lets the system choose any map
 * app.
 */
package cn.talnenix.waybill.extend;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cn.talnenix.waybill.model.ItemModel;
import cn.talnenix.waybill.model.ModuleResult;
import cn.talnenix.waybill.model.OpenMapModel;
import cn.talnenix.waybill.util.MapUtil;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.StringUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;

public class MapNavigationModule extends WXModule {

	/**
	 * Probes the apps in a fixed order, so the list order is fixed too. If the callback is null,
	 * nothing is probed and no result is sent.
	 */
	@JSMethod(uiThread = false)
	public static final void callbackMapTypes(JSCallback callback) {
		if (null != callback) {
			List<ItemModel<String>> datas = new ArrayList<>();
			// Each item pairs a display label with the key that openMap compares against.
			if (MapUtil.isGdMapInstalled()) {
				datas.add(new ItemModel<>("高德地图", "com.autonavi.minimap"));
			}

			if (MapUtil.isBaiduMapInstalled()) {
				datas.add(new ItemModel<>("百度地图", "com.baidu.BaiduMap"));
			}

			if (MapUtil.isTencentMapInstalled()) {
				datas.add(new ItemModel<>("腾讯地图", "com.tencent.map"));
			}

			ModuleResult<List<ItemModel<String>>> result;
			// For example, with only one app installed the result is a success carrying a one-item
			// list. With none installed it is a failure with a message and no data.
			if (datas.size() > 0) {
				result = new ModuleResult<>(true, "", datas);
			} else {
				result = new ModuleResult<>(false, "手机上没有安装地图");
			}
			callback.invoke(result);
		}
	}

	/**
	 * If the model or the callback is null, nothing happens and JS never hears back. An empty key
	 * yields a parameter-error failure. A key that matches nothing yields a failure.
	 */
	@JSMethod(uiThread = false)
	public void openMap(OpenMapModel model, JSCallback callback) {
		if (null != model && null != callback) {
			if (StringUtils.isEmpty(model.getKey())) {
				callback.invoke(new ModuleResult<>(false, "参数错误"));
			} else {
				// Each success result is built before the open call and does not depend on what
				// MapUtil does. JS is told "success" once a launch has been attempted.
				ModuleResult result;
				// Logs the whole model as JSON, including both coordinate pairs and place names.
				Log.d("map....", JSON.toJSONString(model));
				String key = model.getKey();
				if ("com.autonavi.minimap".equals(key)) {
					result = new ModuleResult<>(true, "成功");
					openGaoDeMap(model.getSlat(), model.getSlon(), model.getSname(), model.getDlat(), model.getDlon(), model.getDname());
				} else if ("com.baidu.BaiduMap".equals(key)) {
					result = new ModuleResult<>(true, "成功");
					openBaiDuMap(model.getSlat(), model.getSlon(), model.getSname(), model.getDlat(), model.getDlon(), model.getDname());
				} else if ("com.tencent.map".equals(key)) {
					result = new ModuleResult<>(true, "成功");
					openTencentMap(model.getSlat(), model.getSlon(), model.getSname(), model.getDlat(), model.getDlon(), model.getDname());
				} else {
					result = new ModuleResult<>(false, "没有找到相关地图");
				}
				callback.invoke(result);
			}
		}
	}

	/**
	 * The three open* methods are also callable from JS directly. Their arguments are the start
	 * latitude, longitude and name, then the destination's.
	 */
	@JSMethod
	public void openBaiDuMap(double slat, double slon, String sname, double dlat, double dlon, String dname) {
		MapUtil.openBaiDuNavi(mWXSDKInstance.getContext(), slat, slon, sname, dlat, dlon, dname);
	}

	@JSMethod
	public void openGaoDeMap(double slat, double slon, String sname, double dlat, double dlon, String dname) {
		MapUtil.openGaoDeNavi(mWXSDKInstance.getContext(), slat, slon, sname, dlat, dlon, dname);
	}

	@JSMethod
	public void openTencentMap(double slat, double slon, String sname, double dlat, double dlon, String dname) {
		MapUtil.openTencentMap(mWXSDKInstance.getContext(), slat, slon, sname, dlat, dlon, dname);
	}


	/**
	 * The parameters take longitude first, but the URI puts latitude first. For example,
	 * navigate("116.4", "39.9", "X") builds "geo:39.9,116.4?q=X".
	 */
	@JSMethod
	public void navigate(String longitude, String latitude, String address) {
		try {
			Uri mUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + address);
			// 启动导航
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			mWXSDKInstance.getContext().startActivity(intent);
		} catch (Exception e) {
			Toast toast = Toast.makeText(mWXSDKInstance.getContext(), "您的手机还没有任何地图软件，请先下载，再进行定位导航", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
