/*
 * Runs ColossClient against a local ColossServer and logs in to Kerberos with the keytab and
 * principal named by the kdc.keytab and kdc.principal system properties. start checks the keytab
 * before anything else and opens one server for all tests. Each test makes its own client from the
 * server's address, and stop shuts the server down after the last test.
 */
package fr.seltatix.cc.commons.coloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.seltatix.cc.stubs.coloss.ColossServer;

import java.io.File;

import javax.security.auth.login.LoginException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the KDC of scripts/kdc.sh; talks to the COLOSS stand-in of stubs/coloss.
 */
public class ColossClientTest
{
    private static final String KEYTAB = System.getProperty("kdc.keytab");
    private static final String PRINCIPAL = System.getProperty("kdc.principal");
    private static ColossServer server;

    @BeforeClass
    public static void start() throws Exception {
        // When this fails, the class stops before a server starts, and the message names the
        // keytab path, or null when the property is unset.
        assertTrue("no keytab " + KEYTAB + ": run scripts/kdc.sh first", KEYTAB != null && new File(KEYTAB).isFile());
        server = new ColossServer();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    public void postsThenGetsObject() throws Exception {
        final ColossClient client = new ColossClient(server.getAddress(), PRINCIPAL, KEYTAB);
        // The non-ASCII site value checks that text survives the round trip. similar compares JSON
        // content, not key order or formatting.
        final JSONObject tape = new JSONObject().put("name", "JTI582").put("files", 22).put("site", "Łódź");
        assertTrue(tape.similar(client.post("/tapes/JTI582", tape)));
        assertTrue(tape.similar(client.get("/tapes/JTI582")));
    }

    @Test(expected = LoginException.class)
    public void unknownPrincipalFailsInConstructor() throws Exception {
        new ColossClient(server.getAddress(), "nobody@TREQS.TEST", KEYTAB);
    }

    /**
     * Each error gives its connection back: more errors than the pool holds connections still
     * get their answer.
     */
    @Test(timeout = 30000)
    public void unknownPathRaisesHttpResponseException() throws Exception {
        final ColossClient client = new ColossClient(server.getAddress(), PRINCIPAL, KEYTAB);
        for (int i = 0; i < 3; i++) {
            try {
                client.get("/tapes/none");
                // AssertionError is not an HttpResponseException, so it escapes the catch and
                // fails the test when get returns normally.
                throw new AssertionError("no HttpResponseException");
            } catch (HttpResponseException e) {
                assertEquals(404, e.getStatusCode());
            }
        }
    }
}
