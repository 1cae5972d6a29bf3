/*
 * Tests the carrier one-key login pieces without a real SIM. A SIM operator set on the shadowed
 * TelephonyManager picks the CarrierType. ClientConfig, filled from CONFIG, lists the providers
 * for a carrier and steps through them with nextMinor and resetIndex. LoginServiceChooser starts a
 * service from that list. AccountFacade's check, bind and login run against LocalServer with
 * CarrierEndpoints installed. Whether a service starts depends on the system property
 * carrier.sim.number, which the tests set and clear around each use so that no value carries over.
 */
package cn.m4399.operate.account.carrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AccountBridge;
import cn.m4399.operate.AccountFacade;
import cn.m4399.operate.CmccLoginProvider;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.CtProvider;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.account.onekey.unicom.CuLoginProvider;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;
import local.server.CarrierEndpoints;
import local.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarrierLoginTest {
    /**
     * Per the asserts below, its default entry resolves first to CmMobile and then to CuMobile for
     * "mobile", and the key "tianyi" leads to CtProvider.
     */
    private static final String CONFIG = "{\"app\":{\"\":{\"appId\":\"cm1\",\"secret\":\"s\"},\"unicom\":{\"secret\":\"s\",\"key\":\"k\"}},"
            + "\"provider\":{\"\":[\"\",\"unicom\"],\"unicom\":[\"unicom\"],\"tianyi\":[\"tianyi\"]}}";

    @Before
    public void setUp() {
        // Support.getContext, used by sim and by the code under test, needs this done first.
        Support.init(new Support.Options(RuntimeEnvironment.getApplication()).setSdkName("operate"));
    }

    private void sim(String operator) {
        TelephonyManager tm = (TelephonyManager) Support.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // CarrierType.currentCarrier reads this operator.
        shadowOf(tm).setSimOperator(operator);
    }

    /**
     * A new config for each call, so a test's nextMinor does not move another's index.
     */
    private static ClientConfig config() throws Exception {
        ClientConfig config = new ClientConfig();
        config.applyConfig(new JSONObject(CONFIG));
        return config;
    }

    /** The account check, the binding and the login with the blank DES key: the config "loads" empty, no provider serves the SIM. */
    @Test
    public void quickLoginCheckEndsWithoutProviderUnderBlankKey() throws Exception {
        LocalServer server = LocalServer.start();
        CarrierEndpoints.install(server);
        // The passport base URL is read from this pref; the request check below shows it reaches
        // the local server.
        PrefUtil.putString("demo_key_server_env", "https://passport.example");
        sim("46000");
        // The SdkInfo constructor is not accessible, so it is called by reflection; its app_id a1
        // must come back as clientId in the config request.
        Constructor<AppConfig2.SdkInfo> c = AppConfig2.SdkInfo.class.getDeclaredConstructor(JSONObject.class);
        c.setAccessible(true);
        LoginOptions options = new LoginOptions().setAppInfo(c.newInstance(new JSONObject("{\"app_id\":\"a1\",\"app_key\":\"k1\"}")));
        final List<Long> codes = new ArrayList<>();
        // Binding starts only inside the check's callback, so the check's code is always first in
        // codes.
        AccountFacade.verifyAccount(new ConfigBuilder(), options, (code, message) -> {
            codes.add(code);
            AccountFacade.bindAccount((code2, message2) -> codes.add(code2));
        });
        // Up to 100 rounds of 50 ms, about 5 s, running the main looper each time, until both
        // answers arrive.
        for (int i = 0; i < 100 && codes.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, codes.size());
        assertEquals(-10008L, (long) codes.get(0));
        assertEquals(-10008L, (long) codes.get(1));
        // Both requests must be seen: the config request sent with the client id, and an error
        // report whose data names select_p3rd.
        boolean asked = false, reported = false;
        for (LocalServer.Request r : server.received()) {
            asked |= r.path.endsWith("passport-config.html") && "a1".equals(r.param("clientId"));
            reported |= r.path.endsWith("report.html") && "onekey_report_error".equals(r.param("event"))
                    && r.param("data").contains("select_p3rd");
        }
        assertTrue(asked);
        assertTrue(reported);
        // The login: the one-key page is not reached, it ends at the provider choice too.
        AccountFacade.login(Robolectric.buildActivity(Activity.class).setup().get(),
                (code, message, user) -> codes.add(code), (title, items) -> { },
                new LoginConfig().setPrivacyText(new PrivacyGroup("terms")));
        // One idle is enough here: the login's answer is expected to arrive by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, codes.size());
        assertEquals(-10008L, (long) codes.get(2));
    }

    @Test
    public void carrierIsChosenFromSimOperator() {
        sim("46002");
        assertEquals(CarrierType.Mobile, CarrierType.currentCarrier());
        sim("46009");
        assertEquals(CarrierType.Unicom, CarrierType.currentCarrier());
        sim("46011");
        assertEquals(CarrierType.Telecom, CarrierType.currentCarrier());
        // An operator the mapping does not know gives Other.
        sim("310260");
        assertEquals(CarrierType.Other, CarrierType.currentCarrier());
        // The provider key is looked up in CONFIG's provider block.
        assertEquals("tianyi", CarrierType.getProviderKey("46003"));
    }

    @Test
    public void providerMapGivesEachCarriersService() throws Exception {
        ClientConfig config = config();
        assertEquals("CmMobile", config.resolveMinor(false, "mobile"));
        assertTrue(CarrierType.Mobile.createProvider("CmMobile", "") instanceof CmccLoginProvider);
        assertTrue(CarrierType.Unicom.createProvider("CuUnicom", "") instanceof CuLoginProvider);
        assertTrue(CarrierType.Telecom.createProvider("CtTelecom", "tianyi") instanceof CtProvider);
        // Other builds no provider, whatever the name.
        assertNull(CarrierType.Other.createProvider("CmMobile", ""));
        // With nothing applied, resolveMinor gives an empty name.
        assertEquals("", new ClientConfig().resolveMinor(false, "mobile"));
    }

    /** A failed provider gives way to the next one the config lists for the carrier. */
    @Test
    public void nextProviderIsTriedAfterFailure() throws Exception {
        // With no number set, the first provider fails to start.
        System.clearProperty("carrier.sim.number");
        sim("46000");
        ClientConfig config = config();
        final long[] code = {1};
        final AccountBridge[] chosen = new AccountBridge[1];
        new LoginServiceChooser().chooseService(config, (c, m, bridge) -> { code[0] = c; chosen[0] = bridge; });
        // A failure gives a nonzero code and no bridge.
        assertTrue(code[0] != 0);
        assertNull(chosen[0]);
        assertTrue(config.hasNextMinor());
        // The default list has two entries, so one step reaches the last.
        config.nextMinor();
        assertEquals("CuMobile", config.resolveMinor(false, "mobile"));
        assertFalse(config.hasNextMinor());
        System.setProperty("carrier.sim.number", "13812345678");
        // Back to the first provider, so the retry starts at CmMobile.
        config.resetIndex();
        new LoginServiceChooser().chooseService(config, (c, m, bridge) -> { code[0] = c; chosen[0] = bridge; });
        assertEquals(0, code[0]);
        // Only the first 3 and last 4 digits show: 13812345678 becomes 138****5678.
        assertTrue(chosen[0].getSession().toString().contains("138****5678"));
        System.clearProperty("carrier.sim.number");
    }

    /** A retry on the same carrier after the service failed to start starts the service again. */
    @Test
    public void retryAfterAFailedStartStartsTheServiceAgain() throws Exception {
        System.clearProperty("carrier.sim.number");
        sim("46000");
        ClientConfig config = config();
        LoginServiceChooser chooser = new LoginServiceChooser();
        final long[] code = {1};
        final AccountBridge[] chosen = new AccountBridge[1];
        // The same chooser, with no resetIndex, is used for both calls.
        chooser.chooseService(config, (c, m, bridge) -> code[0] = c);
        assertTrue(code[0] != 0);
        System.setProperty("carrier.sim.number", "13812345678");
        // The earlier failure is not kept: this call starts the service again and gets a bridge.
        chooser.chooseService(config, (c, m, bridge) -> { code[0] = c; chosen[0] = bridge; });
        System.clearProperty("carrier.sim.number");
        assertEquals(0, code[0]);
        assertTrue(chosen[0].getSession().toString().contains("138****5678"));
    }
}
