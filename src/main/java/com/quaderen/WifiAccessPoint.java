/*
 * Models one Wi-Fi network as a row in a network list, built from a saved WifiConfiguration, from
 * a ScanResult, or as a header or placeholder row. The security type comes from key-management
 * bits or scan capability strings. Signal strength is merged in from later scans and from the live
 * connection, and compareTo sorts rows strongest first. A static list of SSIDs shared by all
 * instances decides which networks count as allowed; resetPrefixes fills it when the class loads
 * and setSsidPrefix replaces it. updateConnection sets or clears connectionInfo and detailedState,
 * and getState reads them.
 */
package com.quaderen;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.quaderen.util.LogUtil;

import java.util.ArrayList;

public class WifiAccessPoint implements Comparable {
    private static final String tag = LogUtil.getTag(WifiAccessPoint.class);

    public static final String[] defaultPrefixes = {"CMCC", "ChinaNet"};
    /**
     * Shared by every instance and rebuilt in place by setSsidPrefix, so a change affects every
     * later matchesPrefix call; entries are compared to the whole SSID, not as leading text.
     */
    public static final ArrayList<String> ssidPrefixes = new ArrayList<String>();

    static {
        // Runs once at class load, so the list holds the defaults before any instance can check
        // it.
        resetPrefixes();
    }

    private static final int[] encryptedState = new int[]{R.attr.state_encrypted};
    private static final int[] emptyState = new int[]{};

    /**
     * configSecurityType and scanSecurityType both map onto these values; toConfiguration builds
     * configurations only for NONE and PSK.
     */
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    private WifiConfiguration configuration;	// Associated network configuration; may be null
    /** The ssid representing the Access Point */
    String ssid;
    /** The BSSID that is the MAC address of the Access Point */
    String bssid;
    /** Security type of this Access Point */
    int securityType;
    /** Network identifier for an AP that is in a saved Wifi Configuration */
    int networkId;
    /** Signal strength; Integer.MAX_VALUE when unknown */
    int signalLevel;

    /**
     * Saved-network row: the quotes the config stores around the SSID are removed, and the signal
     * stays unknown (MAX_VALUE) until a scan or connection update sets it.
     */
    WifiAccessPoint(WifiConfiguration config) {
        ssid = (config.SSID == null ? "" : stripQuotes(config.SSID));
        bssid =  (config.BSSID == null ? "" : config.BSSID);
        securityType = configSecurityType(config);
        networkId = config.networkId;
        configuration = config;
        signalLevel = Integer.MAX_VALUE;
    }

    /**
     * Scan row: never saved, so networkId is -1; the SSID is taken as is, while a null BSSID falls
     * back to "".
     */
    WifiAccessPoint(ScanResult result) {
        ssid = result.SSID;
        bssid = (result.BSSID == null ? "" : result.BSSID);
        securityType = scanSecurityType(result);
        networkId = -1;
        signalLevel = result.level;
    }

    /**
     * PSK is checked first, so a config that allows both WPA_PSK and WPA_EAP counts as PSK; with
     * neither bit, a non-null first WEP key means WEP, otherwise open.
     */
    static int configSecurityType(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }

        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) ||
        		config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }

        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /**
     * Order matters: WEP is tested before PSK and EAP. For example "[WPA2-PSK-CCMP][ESS]" contains
     * "PSK" and yields SECURITY_PSK, while "[ESS]" matches nothing and yields SECURITY_NONE.
     */
    private static int scanSecurityType(ScanResult result) {
        return result.capabilities.contains("WEP") ? SECURITY_WEP :
            result.capabilities.contains("PSK") ? SECURITY_PSK :
            result.capabilities.contains("EAP") ? SECURITY_EAP :
            SECURITY_NONE;
    }

    boolean isOpen() {
        return securityType == SECURITY_NONE;
    }

    /**
     * A scan result merges only when both the SSID and the derived security type match; the method
     * returns true on a match whether or not the stored level changed.
     */
    boolean updateFromScan(ScanResult result) {
        boolean updated = false;
        if (ssid.equals(result.SSID) && securityType == scanSecurityType(result)) {
            // keep the stronger signal
            if (WifiManager.compareSignalLevel(result.level, signalLevel) > 0) {
                signalLevel = result.level;
            }
            updated = true;
        }
        return updated;
    }

    /**
     * A match needs a saved row (networkId not -1) whose id equals the WifiInfo's. A match returns
     * true only if the row was not connected before. A row that loses the connection is cleared
     * and returns true. A row that was not connected and still is not returns false.
     */
    boolean updateConnection(WifiInfo info, NetworkInfo.DetailedState state) {
        boolean reorder = false;
        final boolean wasConnected = connectionInfo != null;
        if (info != null && networkId != -1 && networkId == info.getNetworkId()) {
        	reorder = (connectionInfo == null);
        	signalLevel = info.getRssi();
            connectionInfo = info;
            detailedState = state;
        } else if (wasConnected) {
        	reorder = true;
        	connectionInfo = null;
        	detailedState = null;
        }
        return reorder;
    }
    boolean isPrefixAllowed() {
        return matchesPrefix(false);
    }
    /**
     * Header rows have a null ssid, and prefix.equals(null) is false, so they never match.
     */
    boolean matchesPrefix(boolean openOnly) {
        for (String prefix : ssidPrefixes) {
            if (prefix.equals(ssid)) {
                // With openOnly true, a matching SSID counts only if the network is open.
                return openOnly ? isOpen() : true;
            }
        }
        return false;
    }
    /** Remove surrounding quotes from string, if present */
    public static String stripQuotes(String string) {
        int length = string.length();
        if ((length > 1) &&
        		(string.charAt(0) == '"') && (string.charAt(length-1) == '"')) {
            return string.substring(1, length-1);
        }
        return string;
    }
    int getSignalLevel() {
        return calculateLevel(4);
    }
    /**
     * An unknown signal gives -1, below every real bucket 0..numLevels-1, so rows with no signal
     * sort after all others.
     */
    int calculateLevel(int numLevels) {
        return (signalLevel == Integer.MAX_VALUE ? -1 
        		: WifiManager.calculateSignalLevel(signalLevel, numLevels));
    }

    /**
     * Compares 4-level buckets, not raw dBm, so two close readings can tie at 0; returning 1 when
     * this row is weaker puts stronger rows first in an ascending sort.
     */
    public int compareBySignal(WifiAccessPoint accessPoint) {
        // stronger signal sorts first
        if (getSignalLevel() == accessPoint.getSignalLevel()) {
            return 0;
        } else if (getSignalLevel() < accessPoint.getSignalLevel()) {
            return 1;
        } else {
            return -1;
        }
    }
   
    /**
     * Builds the double-quoted form that WifiConfiguration.SSID holds; stripQuotes undoes it.
     */
    static String quote(String string) {
        return '"' + string + '"';
    }

    /**
     * Returns null for saved rows and for WEP or EAP networks; for an open network the result
     * carries the quoted SSID and only KeyMgmt.NONE.
     */
    WifiConfiguration toConfiguration() {
        if (networkId != -1) {
            return null;
        }
        // Unsaved access points only support open and (in particular) WPA
        WifiConfiguration config = new WifiConfiguration();
        if (networkId == WifiConfiguration.INVALID_NETWORK_ID) {
            config.SSID = quote(ssid);
        } else {
            config.networkId = networkId;
        }

        switch (securityType) {
            case SECURITY_NONE:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                break;

            case SECURITY_PSK:
                config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                String password = "";
                config.preSharedKey = '"' + password + '"';
                break;

            case SECURITY_EAP:
            case SECURITY_WEP:
            default:
                return null;
        }
        return config;
    }

    /**
     * Raw Comparable, so comparing with anything other than a WifiAccessPoint throws
     * ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object o) {
        return compareBySignal((WifiAccessPoint)o);
    }
    
    /**
     * Non-null only while this row matches the current connection; updateConnection uses it to
     * tell whether the row was connected before.
     */
    private WifiInfo connectionInfo;
    
    private NetworkInfo.DetailedState detailedState;
    
    /**
     * A null state is logged and gives false. Association and handshake states count as
     * connecting, and COMPLETED does not, so a finished connection is not "connecting". A state
     * not listed falls to default, is logged and gives false.
     */
    public static boolean isConnectingState(SupplicantState state){
    	boolean connecting = false;
    	if (state == null) {
			LogUtil.info(tag, "state is null");
			return false;
		}
	    switch(state) {
	    	case AUTHENTICATING:
	    	case ASSOCIATING:
	    	case ASSOCIATED:
	    	case FOUR_WAY_HANDSHAKE:
	    	case GROUP_HANDSHAKE:
	    		connecting = true;
	    		break;
	    	case COMPLETED:
	    	case DORMANT:
	    	case INACTIVE:
	    	case INVALID:
	    	case SCANNING:
	    	case UNINITIALIZED:
	    	case DISCONNECTED:
	    	case INTERFACE_DISABLED:
	    		connecting = false;
	    		break;
	    	default:
	    		LogUtil.info(tag, "Unknown supplicant state");
	    }
	    return connecting;
	}

	/**
	 * Passing null makes setSsidPrefix take its empty branch, which restores the two defaults.
	 */
	public static void resetPrefixes(){
		LogUtil.info(tag, "defaultValue");
		setSsidPrefix(null);
	}
	/**
	 * Clears the shared list first. The unbraced if takes the for loop as its body: an empty or
	 * null type restores the defaults, and any other value becomes the single allowed SSID. For
	 * example, "Guest" leaves only "Guest".
	 */
	public static void setSsidPrefix(String type){
		LogUtil.info(tag, "defaultValue:type:"+type);
		ssidPrefixes.clear();
		if (TextUtils.isEmpty(type))
		for (String defaultValue : defaultPrefixes) {
			ssidPrefixes.add(defaultValue);
		}
		else 
			ssidPrefixes.add(type);
	}

    /**
     * The row kind in a list of access points: 0 an access point, 1 the operator header, 2 the
     * header of other networks, 3 an operator network that is not in range.
     */
    int type;

    /** A header row. */
    WifiAccessPoint(int type) {
        // A header has no SSID (null), no saved network and an unknown signal, so it never matches
        // a prefix and its signal bucket is -1.
        this.type = type;
        networkId = -1;
        signalLevel = Integer.MAX_VALUE;
    }

    /** A row for an operator network not in range: open, not saved, no signal. */
    WifiAccessPoint(String ssid, int type) {
        // securityType is left at its default 0, SECURITY_NONE, which is what makes this row open.
        this(type);
        this.ssid = ssid;
    }

    boolean isCmcc() {
        return "CMCC".equals(ssid);
    }

    boolean isChinaNet() {
        return "ChinaNet".equals(ssid);
    }

    /**
     * The connection state of the connected entry, from its detailed state; null for the others.
     */
    NetworkInfo.State getState() {
        // Only updateConnection sets detailedState, so only the row matching the live connection
        // reaches the switch; states not listed, such as FAILED or SCANNING, map to DISCONNECTED.
        if (detailedState == null) {
            return null;
        }
        switch (detailedState) {
            case CONNECTED:
                return NetworkInfo.State.CONNECTED;
            case CONNECTING:
            case AUTHENTICATING:
            case OBTAINING_IPADDR:
                return NetworkInfo.State.CONNECTING;
            default:
                return NetworkInfo.State.DISCONNECTED;
        }
    }
}
