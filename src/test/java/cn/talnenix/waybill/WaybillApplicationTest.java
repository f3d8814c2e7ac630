/*
 * Checks that starting the app, which Robolectric does from the manifest before the test body
 * runs, registered both Weex modules, subscribed the application to EventBus and started the
 * update service.
 */
package cn.talnenix.waybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.talnenix.waybill.extend.MapNavigationModule;
import cn.talnenix.waybill.extend.PrintModule;
import cn.talnenix.waybill.update.UpdateService;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaybillApplicationTest {

    @Test
    public void startRegistersModulesSubscribesAndStartsUpdateCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Modules are looked up per page, so a page instance is needed to fetch them.
        WXSDKInstance page = new WXSDKInstance(app);

        assertTrue(WXSDKEngine.getModule("print", page) instanceof PrintModule);
        assertTrue(WXSDKEngine.getModule("mapNavigation", page) instanceof MapNavigationModule);
        assertTrue(EventBus.getDefault().isRegistered(app));
        // Pops the service intent that UpdateService.start recorded during onCreate.
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
