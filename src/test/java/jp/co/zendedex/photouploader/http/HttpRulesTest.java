/*
 * Checks two HTTP rules outside any activity: how AppUtils cuts a destination URL down to its
 * container, and which host names MyVerifier accepts for wildcard certificate names on top of the
 * strict verifier.
 */
package jp.co.zendedex.photouploader.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.net.ssl.SSLException;

import jp.co.zendedex.photouploader.AppUtils;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

    @Test
    public void containerUrlIsSchemeHostAndFirstPathSegment() {
        // The container is the scheme, host with port and first path segment. A photouploader:
        // prefix is dropped, and a URL with no path segment or an ftp URL gives null.
        assertEquals("https://h:8443/c", AppUtils.getContainerUrlString("https://h:8443/c/x/y.do"));
        assertEquals("http://h/c", AppUtils.getContainerUrlString("photouploader:http://h/c"));
        assertNull(AppUtils.getContainerUrlString("http://h"));
        assertNull(AppUtils.getContainerUrlString("ftp://h/c"));
    }

    @Test
    public void verifierAcceptsWildcardCertificatesForTheirOwnDomain() throws Exception {
        MyVerifier verifier = new MyVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        // A wildcard covers one extra label and the bare domain.
        verifier.verify("a.example.com", new String[]{"*.example.com"}, null);
        verifier.verify("example.com", new String[]{"*.example.com"}, null);
        verifier.verify("partner-gateway.example", new String[]{"*.photo-service.example"}, null);
        // Neither another domain nor a subdomain two labels deep matches the wildcard, so both
        // must throw SSLException.
        for (String host : new String[]{"example.org", "a.b.example.com"}) {
            try {
                verifier.verify(host, new String[]{"*.example.com"}, null);
                fail(host);
            } catch (SSLException refused) {
            }
        }
    }
}
