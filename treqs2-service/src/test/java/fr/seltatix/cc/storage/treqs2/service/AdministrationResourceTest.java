/*
 * Exercises the administration and monitoring HTTP API of one service instance that all tests
 * share. start runs once before the class and stop once after, so users, tape models and staged
 * files made by one test stay visible to the others. Each test therefore works on names no other
 * test touches, such as its own users and the T10K-X model, since JUnit fixes no order among
 * tests. Calls through service.admin succeed where other credentials are refused, and results are
 * checked either by status code or by fields read from JSON bodies through json.
 */
package fr.seltatix.cc.storage.treqs2.service;

import static fr.seltatix.cc.storage.treqs2.service.TreqsService.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;

import fr.seltatix.cc.storage.treqs2.service.JAAS.HTTPNegotiateKrb5CallbackHandler;

import java.net.http.HttpResponse;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration API and the monitoring pages, over HTTP, against the service that Main
 * starts.
 */
public class AdministrationResourceTest {

    /**
     * Once its staging request succeeds, this file puts tape JV0001 of model T10K-D in the
     * database, as the tapes test asserts.
     */
    private static final String ON_TAPE = "/hpss/seltatix.fr/group/ccin2p3/treqs/RUN03/distinct_tapes_0001.dat";
    /**
     * Shared by every test: it is set in start and released in stop, so no test may stop or
     * restart it.
     */
    private static TreqsService service;

    @BeforeClass
    public static void start() throws Exception {
        service = new TreqsService("administration");
        service.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        service.stop();
    }

    /**
     * Posts a new user and returns only the status code. A null password leaves the password field
     * out of the JSON, which the users test expects to give 400; createUser("x", "p") sends
     * {"username":"x","password":"p"}.
     */
    private static int createUser(String name, String password) throws Exception {
        return service.admin("POST", "administration/authentication/user",
                "{\"username\":\"" + name + "\"" + (password == null ? "" : ",\"password\":\"" + password + "\"") + "}").statusCode();
    }

    @Test
    public void pingNeedsNoCredentials() throws Exception {
        HttpResponse<String> ping = service.call("GET", "administration/ping", null, null);
        assertEquals(200, ping.statusCode());
        assertEquals("ok", json(ping).get("status").asText());
        // The access log records the method and the full path, including the treqs2 root.
        assertTrue(service.log().contains("GET /treqs2/administration/ping"));
    }

    @Test
    public void credentials() throws Exception {
        // With no credentials the 401 response offers Basic authentication in its WWW-Authenticate
        // header.
        HttpResponse<String> none = service.call("GET", "administration/tapemodel", null, null);
        assertEquals(401, none.statusCode());
        assertTrue(none.headers().firstValue("WWW-Authenticate").get().startsWith("Basic"));
        // A wrong password and an unknown user are both refused with the same 401, so the response
        // does not tell them apart.
        assertEquals(401, service.call("GET", "administration/tapemodel", "treqs:wrong", null).statusCode());
        assertEquals(401, service.call("GET", "administration/tapemodel", "nobody:changeit", null).statusCode());
        assertEquals(200, service.admin("GET", "administration/tapemodel", null).statusCode());
        // Handling a PasswordCallback with a Negotiate header must throw
        // UnsupportedCallbackException; reaching fail means a password was produced.
        try {
            // a Negotiate authorization holds no password to give the login module
            new HTTPNegotiateKrb5CallbackHandler("Negotiate YWJj").handle(new Callback[] { new PasswordCallback("password: ", false) });
            fail("a password from a Negotiate authorization");
        } catch (UnsupportedCallbackException expected) {
            // the login fails
        }

        // A new user is authenticated but has only the USER role, so listing all users is refused
        // with 403 and a JSON body whose code repeats the status.
        assertEquals(201, createUser("credentials", "pw"));
        HttpResponse<String> forbidden = service.call("GET", "administration/authentication/user", "credentials:pw", null);
        assertEquals(403, forbidden.statusCode());
        assertEquals(403, json(forbidden).get("code").asInt());
    }

    @Test
    public void users() throws Exception {
        // A user without a password is refused with 400, and a second creation of the same name
        // gives 409 whatever its password.
        assertEquals(400, createUser("alice", null));
        assertEquals(201, createUser("alice", "a1"));
        assertEquals(409, createUser("alice", "other"));
        assertEquals(201, createUser("bob", "b1"));

        // A user may read his own record, where a new user's role is USER, but not another user's
        // record.
        assertEquals("USER", json(service.call("GET", "administration/authentication/user/alice", "alice:a1", null)).get("role").asText());
        assertEquals(403, service.call("GET", "administration/authentication/user/bob", "alice:a1", null).statusCode());
        assertTrue(service.admin("GET", "administration/authentication/user", null).body().contains("\"alice\""));

        // the new password is the body, so the access log does not hold it
        assertEquals(200, service.call("PUT", "administration/authentication/user/alice/password", "alice:a1", "secret-a2", "text/plain").statusCode());
        assertFalse(service.log().contains("secret-a2"));
        // After the change, the old password gives 401 and only the new one authenticates.
        assertEquals(401, service.call("GET", "administration/authentication/user/alice", "alice:a1", null).statusCode());
        assertEquals(200, service.call("GET", "administration/authentication/user/alice", "alice:secret-a2", null).statusCode());

        // The administrator, whose user is treqs, cannot change his own role, while promoting
        // alice to ADMIN lets her list all users on the next call.
        assertEquals(403, service.admin("PUT", "administration/authentication/user/treqs/role/USER", null).statusCode());
        assertEquals(200, service.admin("PUT", "administration/authentication/user/alice/role/ADMIN", null).statusCode());
        assertEquals(200, service.call("GET", "administration/authentication/user", "alice:secret-a2", null).statusCode());

        // Deleting oneself is refused with 403 and an unknown user gives 404, and a deleted user
        // can no longer authenticate.
        assertEquals(403, service.admin("DELETE", "administration/authentication/user/treqs", null).statusCode());
        assertEquals(404, service.admin("DELETE", "administration/authentication/user/nobody", null).statusCode());
        assertEquals(204, service.admin("DELETE", "administration/authentication/user/bob", null).statusCode());
        assertEquals(401, service.call("GET", "administration/authentication/user/bob", "bob:b1", null).statusCode());
    }

    @Test
    public void tapeModels() throws Exception {
        // A model without reading_rate is rejected with 400; with both limits it is created, and a
        // duplicate name gives 409.
        assertEquals(400, service.admin("POST", "administration/tapemodel", "{\"name\":\"T10K-X\",\"max_parallel_staging\":2}").statusCode());
        assertEquals(201, service.admin("POST", "administration/tapemodel", "{\"name\":\"T10K-X\",\"max_parallel_staging\":2,\"reading_rate\":200}").statusCode());
        assertEquals(409, service.admin("POST", "administration/tapemodel", "{\"name\":\"T10K-X\",\"max_parallel_staging\":2,\"reading_rate\":200}").statusCode());
        assertEquals(404, service.admin("GET", "administration/tapemodel/T10K-NONE", null).statusCode());
        // T10K-D exists without being created here, and the tapes test relies on it too.
        assertTrue(service.admin("GET", "administration/tapemodel", null).body().contains("\"T10K-D\""));

        // Each field is set through its own path segment. 5 and 300 are accepted while 101
        // parallel stagings and a reading rate of 99 are refused, and an unknown field name gives
        // 400.
        assertEquals(204, service.admin("PUT", "administration/tapemodel/T10K-X/max_parallel_staging/5", null).statusCode());
        assertEquals(204, service.admin("PUT", "administration/tapemodel/T10K-X/reading_rate/300", null).statusCode());
        JsonNode model = json(service.admin("GET", "administration/tapemodel/T10K-X", null));
        assertEquals(5, model.get("max_parallel_staging").asInt());
        assertEquals(300, model.get("reading_rate").asInt());
        assertEquals(400, service.admin("PUT", "administration/tapemodel/T10K-X/max_parallel_staging/101", null).statusCode());
        assertEquals(400, service.admin("PUT", "administration/tapemodel/T10K-X/reading_rate/99", null).statusCode());
        assertEquals(400, service.admin("PUT", "administration/tapemodel/T10K-X/colour/5", null).statusCode());

        // Locking answers with the model in status DISABLED, and removing the lock brings back
        // ENABLED.
        assertEquals("DISABLED", json(service.admin("PUT", "administration/tapemodel/T10K-X/lock", null)).get("status").asText());
        assertEquals("ENABLED", json(service.admin("DELETE", "administration/tapemodel/T10K-X/lock", null)).get("status").asText());
        // T10K-X has no tapes, so it can be deleted, after which reading it gives 404.
        assertEquals(204, service.admin("DELETE", "administration/tapemodel/T10K-X", null).statusCode());
        assertEquals(404, service.admin("GET", "administration/tapemodel/T10K-X", null).statusCode());
    }

    @Test
    public void tapes() throws Exception {
        // Waiting until the staging request reaches SUCCEEDED ensures tape JV0001 is known to the
        // service before it is queried.
        service.waitForRequest(TreqsService.ADMIN, service.stage(TreqsService.ADMIN, ON_TAPE), "/state", "SUCCEEDED");
        assertTrue(service.admin("GET", "administration/tape", null).body().contains("\"JV0001\""));
        assertEquals("T10K-D", json(service.admin("GET", "administration/tape/JV0001", null)).get("model").get("name").asText());
        assertEquals(404, service.admin("GET", "administration/tape/NONE", null).statusCode());
        // A tape is locked and unlocked the same way as a model, and answers with its new status.
        assertEquals("DISABLED", json(service.admin("PUT", "administration/tape/JV0001/lock", null)).get("status").asText());
        assertEquals("ENABLED", json(service.admin("DELETE", "administration/tape/JV0001/lock", null)).get("status").asText());
        // a file on one of its tapes keeps the model
        assertEquals(405, service.admin("DELETE", "administration/tapemodel/T10K-D", null).statusCode());
    }

    @Test
    public void system() throws Exception {
        // Both paths must carry the same fields: the build, a non-negative up time, the server
        // settings, the JMS metadata and the authentication setup.
        for (String path : new String[] { "administration/system", "administration/dump" }) {
            JsonNode system = json(service.admin("GET", path, null));
            assertEquals("2.0.0-SNAPSHOT", system.get("treqs2_build").asText());
            assertTrue(system.get("up_time").asLong() >= 0);
            assertEquals("treqs2", system.get("treqs2_properties").get("treqs.server.rootpath").asText());
            assertEquals("ActiveMQ", system.get("jms_metadata").get("jmsproviderName").asText());
            // The database password is reported as *** rather than its value.
            assertEquals("***", system.get("persistence_properties").get("javax.persistence.jdbc.password").asText());
            assertTrue(system.get("authentication").get("loginModuleName").asText().endsWith("TreqsDBLoginModule"));
        }
    }

    @Test
    public void monitoringPages() throws Exception {
        // These pages need no credentials, and each answers HTML that holds a table.
        for (String page : new String[] { "requests", "files", "queues" }) {
            HttpResponse<String> html = service.call("GET", "monitoring/" + page, null, null);
            assertEquals(200, html.statusCode());
            assertTrue(html.headers().firstValue("Content-Type").get().startsWith("text/html"));
            assertTrue(html.body().contains("<table"));
        }
    }

    @Test
    public void trailingSlashIsDropped() throws Exception {
        // A trailing slash on the path still reaches the model list instead of failing.
        assertEquals(200, service.admin("GET", "administration/tapemodel/", null).statusCode());
    }
}
