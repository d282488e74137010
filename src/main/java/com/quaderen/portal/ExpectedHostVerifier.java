package com.quaderen.portal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Changes only which name is checked; the platform's default HostnameVerifier still does the
 * certificate match.
 */
public class ExpectedHostVerifier implements HostnameVerifier {

    private String host;

    public ExpectedHostVerifier(String host) {
        this.host = host;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // check the peer certificate against the expected host, falling back to the requested one
        String expected = host != null ? host : hostname;
        // Rejects when no host was configured and none was requested.
        if (expected == null) {
            return false;
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(expected, session);
    }

}
