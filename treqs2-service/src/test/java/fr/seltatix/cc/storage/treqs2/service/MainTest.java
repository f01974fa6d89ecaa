/*
 * Starts the service in three ways: the bare HTTP server alone, a service serving HTTPS with a
 * generated keystore, and a restart that cleans the database. Each test builds and stops its own
 * server or service, so no state passes between them.
 */
package fr.seltatix.cc.storage.treqs2.service;

import static fr.seltatix.cc.storage.treqs2.service.TreqsService.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.Test;

/**
 * How Main starts the service: the HTTP server before the other parts, SSL, cleaning the
 * database.
 */
public class MainTest {

    private static final String ADMIN = TreqsService.ADMIN;
    private static final String FILE = "/hpss/seltatix.fr/group/ccin2p3/treqs/RUN03/distinct_tapes_0002.dat";

    @Test
    public void answers503UntilEveryPartRuns() throws Exception {
        // Only the HTTP server is started, on port 8089 with SSL off, so the other parts never
        // run, and even ping, which needs no credentials, answers 503 with a JSON error.
        HttpServer server = Main.startServer("treqs2", 8089, false);
        try {
            // A plain HTTP/1.1 client is built here, since no TreqsService wraps this bare server.
            HttpResponse<String> ping = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:8089/treqs2/administration/ping")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(503, ping.statusCode());
            assertEquals(503, json(ping).get("code").asInt());
        } finally {
            // Shutting down in finally frees the port even when an assertion fails.
            server.shutdownNow();
        }
    }

    @Test
    public void servesHttpsWithAKeystore() throws Exception {
        TreqsService service = new TreqsService("ssl");
        // keytool writes a self-signed RSA key pair for localhost into etc/keystore.jks inside the
        // service directory; a non-zero exit code fails the test before the service is configured.
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "treqs2", "-keyalg", "RSA",
                "-keystore", "etc/keystore.jks", "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2").directory(service.dir.toFile()).inheritIO().start().waitFor());
        service.settings.setProperty("treqs.server.ssl", "true");
        service.settings.setProperty("javax.net.ssl.keyStore", "etc/keystore.jks");
        service.settings.setProperty("javax.net.ssl.keyStorePassword", "secret");
        // the administrator of a new database gets the password of the settings
        service.settings.setProperty("treqs.db.admin.password", "secret");
        // A self-signed certificate is not in the default trust store, so the client is made to
        // trust this keystore before any call.
        service.trustKeyStore();
        service.start();
        try {
            // With SSL on, the service URI uses https and port 8443.
            assertEquals("https://localhost:8443/treqs2/administration/ping", service.uri("administration/ping").toString());
            JsonNode settings = json(service.call("GET", "administration/system", "treqs:secret", null)).get("treqs2_properties");
            // Both secrets set above come back masked as *** in the system report.
            assertEquals("***", settings.get("javax.net.ssl.keyStorePassword").asText());
            assertEquals("***", settings.get("treqs.db.admin.password").asText());
        } finally {
            service.stop();
        }
    }

    @Test
    public void cleansRequestsFilesAndTapesButKeepsUsersAndModels() throws Exception {
        TreqsService service = new TreqsService("cleandb");
        service.start();
        try {
            assertEquals(201, service.admin("POST", "administration/authentication/user", "{\"username\":\"carol\",\"password\":\"c\"}").statusCode());
            assertEquals(201, service.admin("POST", "administration/tapemodel", "{\"name\":\"T10K-Y\",\"max_parallel_staging\":1,\"reading_rate\":100}").statusCode());
            service.waitForRequest(ADMIN, service.stage(ADMIN, FILE), "/state", "SUCCEEDED");
        } finally {
            service.stop();
        }
        // The second start passes JVM options. With the cleaning flag, requests, files and tapes
        // are emptied, while the user carol and the model T10K-Y from the first run remain.
        service.start("-DTREQS_CLEAN_DB=yes_I_do_clean_DB", "-Dwrapper.jvmid=1");
        try {
            // An empty list comes back as the exact body [].
            assertEquals("[]", service.admin("GET", "staging/request", null).body());
            assertEquals("[]", service.admin("GET", "staging/file", null).body());
            assertEquals("[]", service.admin("GET", "administration/tape", null).body());
            assertEquals(200, service.call("GET", "administration/authentication/user/carol", "carol:c", null).statusCode());
            assertTrue(service.admin("GET", "administration/tapemodel", null).body().contains("\"T10K-Y\""));
        } finally {
            service.stop();
        }
    }
}
