package uy.dalmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Robolectric does and plays the web page's part through its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TestGeocoder.class)
public class MainActivityTest {

    /** The device's geocoder: answers at once with the addresses a test gives it, or never when given none. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        static List<Address> answer;
        static int lastMaxResults;

        @Implementation protected static boolean isPresent() { return true; }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            lastMaxResults = maxResults;
            if (answer != null) listener.onGeocode(answer);
        }

        @Implementation
        protected void getFromLocation(double lat, double lon, int maxResults, Geocoder.GeocodeListener listener) {
            if (answer != null) listener.onGeocode(answer);
        }
    }

    private ActivityController<MainActivity> controller;
    private WebView view;
    private ShadowWebView web;

    @Before
    public void start() {
        TestGeocoder.answer = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        view = (WebView) content.getChildAt(0);
        web = shadowOf(view);
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private static Address address(String line, String country, double lat, double lon) {
        Address a = new Address(new Locale("es", "UY"));
        if (line != null) a.setAddressLine(0, line);
        a.setCountryCode(country);
        a.setLatitude(lat);
        a.setLongitude(lon);
        a.setThoroughfare("Calle");
        return a;
    }

    private MainActivity.AddressBridge page() {
        return (MainActivity.AddressBridge) web.getJavascriptInterface("FRPAddress");
    }

    /** The array that the page's last callback received. */
    private JSONArray results(String callback, String id) throws Exception {
        String js = web.getLastEvaluatedJavascript();
        String prefix = "window." + callback + "&&window." + callback + "(\"" + id + "\",";
        assertTrue(js, js.startsWith(prefix));
        return new JSONArray(js.substring(prefix.length(), js.length() - 2));
    }

    @Test
    public void startLoadsTheWebAppWithBothBridgesAndAsksForNotifications() {
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(BuildConfig.WEB_APP_URL, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("FRPPlatform") instanceof FRPPlatformBridge);
        assertTrue(web.getJavascriptInterface("FRPAddress") instanceof MainActivity.AddressBridge);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageReadsIdentity() throws Exception {
        FRPPlatformBridge platform = (FRPPlatformBridge) web.getJavascriptInterface("FRPPlatform");
        JSONObject identity = new JSONObject(platform.identityJson());
        assertEquals("frp-main", identity.getString("tenant_id"));
        assertEquals("client", identity.getString("app"));
        assertEquals("1.0.78", identity.getString("version"));
        assertEquals("1.0", identity.getString("contract"));
        assertEquals("frp-main", platform.tenantId());
    }

    @Test
    public void searchReturnsLabelsAndCoordinates() throws Exception {
        TestGeocoder.answer = Arrays.asList(address("Av. 18 de Julio 1000", "UY", -34.9, -56.18),
                address("Bulevar Artigas 500", "UY", -34.89, -56.16));
        page().search("q1", "18 de Julio", 5);
        JSONArray out = results("FRPAddressResults", "q1");
        assertEquals(2, out.length());
        assertEquals("Av. 18 de Julio 1000", out.getJSONObject(0).getString("label"));
        assertEquals(-34.9, out.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(-56.16, out.getJSONObject(1).getDouble("lon"), 1e-9);
    }

    @Test
    public void searchKeepsTheQuerysCountryAndFallsBackToTheQueryAsLabel() throws Exception {
        TestGeocoder.answer = Arrays.asList(address("Av. Corrientes 1", "AR", -34.6, -58.4),
                address("Ituzaingó 1", "UY", -34.9, -56.2), address(null, null, -34.61, -58.41));
        page().search("q2", "  Corrientes, Argentina ", 20);
        assertEquals(8, TestGeocoder.lastMaxResults);
        JSONArray out = results("FRPAddressResults", "q2");
        assertEquals(2, out.length());
        assertEquals("Av. Corrientes 1", out.getJSONObject(0).getString("label"));
        assertEquals("Corrientes, Argentina", out.getJSONObject(1).getString("label"));
    }

    @Test
    public void reverseReturnsOnlyNearbyAddressesInTheWantedCountry() throws Exception {
        TestGeocoder.answer = Arrays.asList(address("Rambla 1", "UY", -34.9001, -56.1601),
                address("Lejos 2", "UY", -34.92, -56.16), address("Otro país 3", "AR", -34.9, -56.16),
                address(null, "UY", -34.9, -56.16));
        page().reverse("r1", -34.9, -56.16, "uy");
        JSONArray out = results("FRPReverseAddressResults", "r1");
        assertEquals(1, out.length());
        assertEquals("Rambla 1", out.getJSONObject(0).getString("label"));
        assertEquals(-34.9, out.getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void badInputIsDroppedWithoutACallback() {
        TestGeocoder.answer = Arrays.asList(address("Rambla 1", "UY", -34.9, -56.16));
        page().search("bad id", "Rambla", 3);
        page().search("q3", " ab ", 3);
        page().reverse("r2", 91, -56.16, "UY");
        page().reverse("r3", -34.9, -56.16, "BR");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void busySearchKeepsOnlyTheNewestPendingOneAndTimesOutEmpty() throws Exception {
        page().search("a", "Rambla", 3);
        page().search("b", "Bulevar", 3);
        TestGeocoder.answer = Arrays.asList(address("Colonia 1", "UY", -34.9, -56.19));
        page().search("c", "Colonia", 3);
        Thread.sleep(7000);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, results("FRPAddressResults", "a").length());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, results("FRPAddressResults", "c").length());
    }
}
