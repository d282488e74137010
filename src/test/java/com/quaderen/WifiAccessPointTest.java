/*
 * Robolectric tests of WifiAccessPoint, built either from a ScanResult through scan or from a
 * saved WifiConfiguration. They cover the security type read from scan capabilities and from
 * configuration fields, the SSID prefix filter, the sort order by signal, and which access points
 * can produce a new configuration. The prefix list is static, so every test starts from the
 * defaults.
 */
package com.quaderen;

import static org.junit.Assert.*;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiAccessPointTest {

    /**
     * setSsidPrefix changes static state that would otherwise carry into the next test.
     */
    @Before
    public void defaults() {
        WifiAccessPoint.resetPrefixes();
    }

    @Test
    public void securityFromScanCapabilities_firstMatchWins() {
        // Capabilities naming both WPA-PSK and WEP give WEP.
        assertEquals(WifiAccessPoint.SECURITY_WEP, scan("a", "[WPA-PSK-CCMP][WEP]", -60).securityType);
        assertEquals(WifiAccessPoint.SECURITY_PSK, scan("a", "[WPA2-PSK-CCMP][ESS]", -60).securityType);
        assertEquals(WifiAccessPoint.SECURITY_EAP, scan("a", "[WPA2-EAP-CCMP]", -60).securityType);
        WifiAccessPoint open = scan("a", "[ESS]", -60);
        assertTrue(open.isOpen());
        // A scan result has no saved network, so networkId is -1.
        assertEquals(-1, open.networkId);
    }

    @Test
    public void securityFromConfiguration_andQuotesStripped() {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"CMCC\"";
        c.networkId = 4;
        WifiAccessPoint ap = new WifiAccessPoint(c);
        assertEquals("CMCC", ap.ssid);
        assertEquals(WifiAccessPoint.SECURITY_NONE, ap.securityType);
        // A saved entry has no signal reading, so its level is -1.
        assertEquals(-1, ap.getSignalLevel());
        // Each step adds one more setting to the same configuration, and the type moves from WEP
        // to EAP to PSK. So a key-management bit outranks a WEP key, and WPA_PSK outranks
        // IEEE8021X.
        c.wepKeys[0] = "\"key\"";
        assertEquals(WifiAccessPoint.SECURITY_WEP, WifiAccessPoint.configSecurityType(c));
        c.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
        assertEquals(WifiAccessPoint.SECURITY_EAP, WifiAccessPoint.configSecurityType(c));
        c.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
        assertEquals(WifiAccessPoint.SECURITY_PSK, WifiAccessPoint.configSecurityType(c));
    }

    @Test
    public void prefixes_matchWholeSsid_andSecurityAsksForOpen() {
        // matchesPrefix(true) also needs an open network, so the same SSID with PSK is refused.
        assertTrue(scan("CMCC", "[ESS]", -60).matchesPrefix(true));
        assertFalse(scan("CMCC", "[WPA2-PSK]", -60).matchesPrefix(true));
        assertTrue(scan("ChinaNet", "[WPA2-PSK]", -60).isPrefixAllowed());
        // A prefix matches only the whole SSID, so a longer name that starts with an allowed one
        // is still refused.
        assertFalse(scan("CMCC-EDU", "[ESS]", -60).isPrefixAllowed());

        WifiAccessPoint.setSsidPrefix("CMCC-EDU");
        assertTrue(scan("CMCC-EDU", "[ESS]", -60).isPrefixAllowed());
        assertFalse(scan("CMCC", "[ESS]", -60).isPrefixAllowed());
        // An empty prefix restores the default list.
        WifiAccessPoint.setSsidPrefix("");
        assertEquals(Arrays.asList(WifiAccessPoint.defaultPrefixes), WifiAccessPoint.ssidPrefixes);
    }

    @Test
    public void order_knownSignalBeforeUnknown_sameBucketTies() {
        // Robolectric's WifiManager puts every reading into the top bucket; a saved entry has none
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"saved\"";
        WifiAccessPoint saved = new WifiAccessPoint(c);
        List<WifiAccessPoint> list = new ArrayList<WifiAccessPoint>(Arrays.asList(
                saved, scan("weak", "", -95), scan("strong", "", -50)));
        Collections.sort(list);
        // Both scans fall into the same top bucket and tie, so the stable sort keeps their
        // insertion order. The saved entry has no level and goes last.
        assertEquals(Arrays.asList("weak", "strong", "saved"),
                Arrays.asList(list.get(0).ssid, list.get(1).ssid, list.get(2).ssid));
        assertEquals(1, saved.compareTo(list.get(0)));
        assertEquals(-1, list.get(0).compareTo(saved));
        assertEquals(0, list.get(0).compareTo(list.get(1)));
    }

    @Test
    public void toConfiguration_onlyForUnsavedOpenOrPsk() {
        WifiConfiguration open = scan("CMCC", "[ESS]", -60).toConfiguration();
        assertEquals("\"CMCC\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(KeyMgmt.NONE));
        WifiConfiguration psk = scan("home", "[WPA2-PSK]", -60).toConfiguration();
        assertTrue(psk.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
        // A PSK configuration starts with an empty quoted key.
        assertEquals("\"\"", psk.preSharedKey);
        // WEP and EAP scans, and any entry with a networkId, give null.
        assertNull(scan("w", "[WEP]", -60).toConfiguration());
        assertNull(scan("e", "[WPA-EAP]", -60).toConfiguration());
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"CMCC\"";
        saved.networkId = 3;
        assertNull(new WifiAccessPoint(saved).toConfiguration());
    }

    /**
     * A fixed BSSID is enough here because each access point comes from a single scan result.
     */
    private static WifiAccessPoint scan(String ssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "00:11:22:33:44:55";
        r.capabilities = capabilities;
        r.level = level;
        return new WifiAccessPoint(r);
    }
}
