/*
 * Runs the service as a child JVM for tests and talks to it over HTTP. The constructor rebuilds
 * target/<name> from etc/ and version.txt and loads the copied etc/treqs2.properties into
 * settings. Tests may edit settings before start(), which writes them back, launches Main in that
 * directory with its output appended to service.log, and polls a ping until it gets 200. uri()
 * reads the same settings on every call, so call(), admin(), stage() and waitForRequest() reach
 * the port and root path the process was given; trustKeyStore() swaps the client for HTTPS. stop()
 * and start() may be repeated on one instance, keeping the directory.
 */
package fr.seltatix.cc.storage.treqs2.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The service as scripts/start-service.sh runs it: Main in a JVM of its own, in a working
 * directory of its own under target/ that holds a copy of etc/ and version.txt. Needs the JMS
 * broker of scripts/broker.sh.
 */
public class TreqsService {

    /** The default administrator, user:password */
    public static final String ADMIN = "treqs:changeit";

    /**
     * Absolute, so it stays valid both as the child's working directory and when this JVM resolves
     * paths in it.
     */
    public final Path dir;
    /**
     * Changes reach the process only through writeSettings() or start(). uri() reads the values
     * live, so changing the port after start makes calls miss the process.
     */
    public final Properties settings = new Properties();
    /**
     * Null until start(); stop() does nothing before then.
     */
    private Process process;
    private HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public TreqsService(String name) throws IOException {
        dir = Paths.get("target", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes entries before their directories, since File.delete does
                // not remove a non-empty directory.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir.resolve("etc"));
        // Relative to the current directory of the test JVM. Only the top level of etc/ is copied,
        // because Files.copy of a subdirectory creates it empty.
        try (Stream<Path> files = Files.list(Paths.get("etc"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, dir.resolve("etc").resolve(file.getFileName()));
            }
        }
        Files.copy(Paths.get("version.txt"), dir.resolve("version.txt"));
        try (InputStream in = new FileInputStream(dir.resolve("etc/treqs2.properties").toFile())) {
            settings.load(in);
        }
    }

    /** Writes the settings to etc/treqs2.properties and starts Main, then waits for it to answer. */
    public void start(String... jvmOptions) throws Exception {
        // Writing first lets any edits made to settings before start reach the process.
        writeSettings();
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Extra options go before the fixed -D options and the classpath.
        for (String option : jvmOptions) {
            command.add(option);
        }
        command.add("-Djava.security.auth.login.config=etc/jaas.conf");
        command.add("-Dorg.apache.activemq.SERIALIZABLE_PACKAGES=java,fr.seltatix.cc.storage.treqs2");
        command.add("-cp");
        // Core classes, then this module's classes, then target/classpath.txt trimmed of its
        // trailing newline; all paths are relative to the test's current directory.
        command.add(new File("../treqs2-core/target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt")), StandardCharsets.UTF_8).trim());
        command.add(Main.class.getName());
        // The working directory is dir, so etc/jaas.conf and the other relative paths resolve in
        // the copy. appendTo keeps the output of earlier runs, which log() then reads whole.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("service.log").toFile())).start();
        // Up to 120 tries with 500 ms sleeps, about a minute plus the time the calls take.
        for (int i = 0; i < 120; i++) {
            // Checking liveness first makes a crashed service fail at once instead of after the
            // full wait.
            if (!process.isAlive()) {
                throw new IllegalStateException("The service stopped, see " + dir.resolve("service.log"));
            }
            try {
                // A ping without credentials. Any other status, or the IOException of a refused
                // connection, counts as not ready yet.
                if (call("GET", "administration/ping", null, null).statusCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        // Reached only when the process is still alive but never answered 200.
        throw new IllegalStateException("The service does not answer, is the JMS broker of scripts/broker.sh running?");
    }

    public void writeSettings() throws IOException {
        try (OutputStream out = new FileOutputStream(dir.resolve("etc/treqs2.properties").toFile())) {
            // Properties.store rewrites the whole file, so the comments and key order of the
            // copied file are lost.
            settings.store(out, null);
        }
    }

    /** Stops the service as a signal does, running its shutdown hook. */
    public void stop() throws InterruptedException {
        if (process != null) {
            // destroy() asks for normal termination, unlike destroyForcibly(). waitFor() then
            // blocks until the process exits, so a following start() begins after it has gone.
            process.destroy();
            process.waitFor();
        }
    }

    public String log() throws IOException {
        // Holds the output of every start on this instance, not only the current one.
        return new String(Files.readAllBytes(dir.resolve("service.log")), StandardCharsets.UTF_8);
    }

    /** Trusts the keystore that the settings name, for HTTPS. */
    public void trustKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // The keystore path is resolved against dir, so a relative path in the settings points
        // into the copy.
        try (InputStream in = new FileInputStream(dir.resolve(settings.getProperty("javax.net.ssl.keyStore")).toFile())) {
            keyStore.load(in, settings.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Sets trust managers only; no client key is presented.
        sslContext.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(sslContext).build();
    }

    public URI uri(String path) {
        // Only the exact string true selects https.
        boolean ssl = "true".equals(settings.getProperty("treqs.server.ssl"));
        return URI.create((ssl ? "https" : "http") + "://localhost:"
                + settings.getProperty("treqs.server.port", ssl ? "8443" : "8080") + "/"
                + settings.getProperty("treqs.server.rootpath") + "/" + path);
    }

    /** One HTTP call, with Basic credentials when user is not null ("user:password"). */
    public HttpResponse<String> call(String method, String path, String user, String jsonBody) throws IOException, InterruptedException {
        // JSON is the default content type for the four-argument form.
        return call(method, path, user, jsonBody, "application/json");
    }

    /** One HTTP call whose body, when not null, has the given content type. */
    public HttpResponse<String> call(String method, String path, String user, String body, String contentType) throws IOException, InterruptedException {
        // Each call times out after 30 seconds; a null body is sent as no body at all.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            // The content type is set only when there is a body.
            request.header("Content-Type", contentType);
        }
        if (user != null) {
            // The whole string is encoded as UTF-8 then Base64, with no check that it has the
            // name:password form.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        // A refused connection surfaces here as an IOException, which start() catches while
        // waiting.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A call as the default administrator. */
    public HttpResponse<String> admin(String method, String path, String jsonBody) throws IOException, InterruptedException {
        return call(method, path, ADMIN, jsonBody);
    }

    /** Asks for the staging of a file; returns the id of the request. */
    public String stage(String user, String filename) throws IOException, InterruptedException {
        // Sends only the filename, with no account.
        HttpResponse<String> created = call("POST", "staging/request", user, "{\"file\":{\"filename\":\"" + filename + "\"}}");
        // Any status other than 201 throws with the body, so callers always get an id.
        if (created.statusCode() != 201) {
            throw new IllegalStateException("staging/request answered " + created.statusCode() + " " + created.body());
        }
        return json(created).get("id").asText();
    }

    /**
     * Waits until a field of the request, e.g. "/state" (its sub status, else its status) or
     * "/file/status", has the given value.
     */
    public JsonNode waitForRequest(String user, String id, String field, String value) throws Exception {
        JsonNode request = null;
        // Up to 240 polls 250 ms apart, about a minute.
        for (int i = 0; i < 240; i++) {
            request = json(call("GET", "staging/request/" + id, user, null));
            // Each poll fetches the whole request and compares only the text at the JSON Pointer
            // path given as field.
            if (value.equals(request.at(field).asText())) {
                return request;
            }
            Thread.sleep(250);
        }
        // The message carries the last request fetched, to show the state it was stuck in.
        throw new AssertionError("request " + id + ": " + field + " is not " + value + ": " + request);
    }

    public static JsonNode json(HttpResponse<String> response) throws IOException {
        // Parses the whole body as a tree with a new ObjectMapper on each call.
        return new ObjectMapper().readTree(response.body());
    }
}
