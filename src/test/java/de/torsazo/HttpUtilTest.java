package de.torsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.torsazo.util.HttpUtil;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.apache.http.client.HttpResponseException;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page fetches that an import makes, against the site's stand-in. */
public class HttpUtilTest {

    @BeforeClass
    public static void awaitSite() throws Exception {
        SiteTest.awaitSite();
    }

    @Test(timeout = 20000)
    public void failedRequestsGiveTheirConnectionBack() throws Exception {
        // the pool holds two connections to a host
        for (int i = 0; i < 3; i++) {
            // Only the release of the first two failed connections lets the third 404 get one;
            // otherwise this call blocks until the 20-second timeout fails the test.
            try {
                HttpUtil.get("https://www.lto.de/recht/fehlt/");
                fail("no HttpResponseException");
            } catch (HttpResponseException expected) {
                assertEquals(404, expected.getStatusCode());
            }
        }
    }

    @Test(timeout = 20000, expected = SocketTimeoutException.class)
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        // Port 0 takes any free port. The kernel completes the TCP connection, but nothing reads
        // or writes, so only HttpUtil's read timeout ends the call.
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpUtil.get("http://127.0.0.1:" + silent.getLocalPort() + "/");
        }
    }
}
