/*
 * Checks that genDate stamps the current time and that sendRequest gets an answer from the local
 * iPay stub only after the static Ipay.createSsl has run.
 */
package com.pridevik.reconnectus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import ipay.IpayStub;
import java.text.SimpleDateFormat;
import org.junit.jupiter.api.Test;

public class IpayTest {

    @Test
    public void genDateStampsTheCurrentTime() throws Exception {
        // parse throws unless genDate returns this exact pattern, and whole-second resolution
        // keeps the stamp within the 2000 ms bound.
        long stamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(new Ipay().genDate()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 2000);
    }

    @Test
    public void sendRequestReachesIpayOnlyThroughCreateSsl() throws Exception {
        HttpsServer server = IpayStub.start();
        try {
            // Before createSsl, the same request is expected to return the text TIMED OUT.
            assertEquals("TIMED OUT", new Ipay().sendRequest("t", "254700000001", "QX1", "Jane", "150", "t", "123456"));
            Ipay.createSsl();
            assertEquals("ACCEPTED QX1 150 from 254700000001",
                    new Ipay().sendRequest("t", "254700000001", "QX1", "Jane", "150", "t", "123456"));
        } finally {
            // Stopping in finally frees port 9145 even when an assertion fails.
            server.stop(0);
        }
    }
}
