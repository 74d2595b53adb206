/*
 * Checks the client info JSON that ClientInfoHelper builds from the device. The device object has
 * screen size, model and os. The user object has locale fields and an aaid. The application object
 * has the package name. The global variant carries a gaid and no imei, and an empty package name
 * gives no package info.
 */
package com.miui.zeus.utils.clientInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientInfoHelperTest {
    @Test
    public void clientInfoIsFilledFromTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject info = ClientInfoHelper.buildClientInfo(context);

        JSONObject device = info.getJSONObject(ClientInfoHelper.DEVICE_INFO_KEY);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, device.getInt("screenWidth"));
        assertEquals(context.getResources().getDisplayMetrics().heightPixels, device.getInt("screenHeight"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("android", device.getString("os"));

        JSONObject user = info.getJSONObject(ClientInfoHelper.USER_INFO_KEY);
        // The locale value is Locale.toString(), for example en_US, with language en and country
        // US given separately.
        assertEquals(Locale.getDefault().toString(), user.getString("locale"));
        assertEquals(Locale.getDefault().getLanguage(), user.getString("language"));
        assertEquals(Locale.getDefault().getCountry(), user.getString("country"));
        String aaid = user.getString("aaid");
        // Built a second time and compared, so the aaid must stay the same across calls rather
        // than be generated anew.
        assertEquals(aaid, ClientInfoHelper.buildClientInfo(context).getJSONObject(ClientInfoHelper.USER_INFO_KEY).getString("aaid"));

        JSONObject application = info.getJSONObject(ClientInfoHelper.APPLICATION_INFO_KEY);
        assertEquals(context.getPackageName(), application.getString("packageName"));
    }

    @Test
    public void globalClientInfoCarriesGaidInsteadOfImei() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject user = ClientInfoHelper.buildGlobalClientInfo(context).getJSONObject(ClientInfoHelper.USER_INFO_KEY);
        assertTrue(user.has("gaid"));
        assertFalse(user.has("imei"));
        assertTrue(user.has("aaid"));
        // An empty package name gives null rather than a JSON object.
        assertNull(ClientInfoHelper.buildPackageInfo(context, ""));
    }
}
