/*
 * Drives staging requests end to end over HTTP against one service process that all tests share,
 * started once with two extra users added by the administrator. Tests mostly stage distinct files,
 * taken from tape JW0002 by number through onTapeJW0002, and poll each request with waitForRequest
 * until it reaches the expected state. They still share the scheduler switch, tape and model locks
 * and the settings file. The locks and the scheduler switch are put back in finally blocks. The
 * scheduler rate written by dynamicSettingReachesTheStager stays in place, and
 * schedulerAndCancellation reads that same property to size its sleep.
 */
package fr.seltatix.cc.storage.treqs2.service;

import static fr.seltatix.cc.storage.treqs2.service.TreqsService.ADMIN;
import static fr.seltatix.cc.storage.treqs2.service.TreqsService.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Staging requests through the service that Main starts, the JMS broker, the request handler,
 * the dispatcher, the stager and the simulated tape system.
 */
public class StagingResourceTest {

    /**
     * Root under which every path of the simulated tape system used here is built.
     */
    private static final String RUN = "/hpss/seltatix.fr/group/ccin2p3/treqs/";
    /**
     * Credentials in the name:password form that call() sends as Basic authentication; they match
     * the user that start() creates.
     */
    private static final String USER = "stager:s1";
    /**
     * A second user, used to show that someone other than the owner may not cancel a request.
     */
    private static final String OTHER = "other:o1";
    private static TreqsService service;

    @BeforeClass
    public static void start() throws Exception {
        // Works in target/staging, which the constructor wipes and rebuilds before each run of
        // this class.
        service = new TreqsService("staging");
        service.start();
        // The status of these creations is not checked; the tests only find out through the calls
        // made as USER and OTHER.
        service.admin("POST", "administration/authentication/user", "{\"username\":\"stager\",\"password\":\"s1\"}");
        service.admin("POST", "administration/authentication/user", "{\"username\":\"other\",\"password\":\"o1\"}");
    }

    @AfterClass
    public static void stop() throws Exception {
        service.stop();
    }

    /** The files of tape JW0002 in the simulated tape system, by number. */
    private static String onTapeJW0002(int number) {
        // Numbers are offset by 12 and padded to four digits, so onTapeJW0002(1) gives
        // RUN01/ccwl0097.13356_000010Mb_0013.dat under RUN.
        return RUN + String.format("RUN01/ccwl0097.13356_000010Mb_%04d.dat", 12 + number);
    }

    @Test
    public void stagesAFileOnTape() throws Exception {
        // A raw call rather than stage(), so that the 201, the Location header and the initial
        // status can be checked; the body also carries an account, which stage() never sends.
        HttpResponse<String> created = service.call("POST", "staging/request", USER,
                "{\"file\":{\"filename\":\"" + onTapeJW0002(1) + "\"}, \"account\": \"acc\"}");
        assertEquals(201, created.statusCode());
        String id = json(created).get("id").asText();
        assertTrue(created.headers().firstValue("Location").get().endsWith("/staging/request/" + id));
        assertEquals("SUBMITTED", json(created).get("status").asText());

        // The file is checked only once the request state is SUCCEEDED, since staging goes on
        // asynchronously after the 201.
        JsonNode request = service.waitForRequest(USER, id, "/state", "SUCCEEDED");
        assertEquals("ENDED", request.get("file").get("status").asText());
        assertEquals("STAGED", request.get("file").get("sub_status").asText());

        // Both a file object without a filename and a body without a file are refused with 400.
        assertEquals(400, service.call("POST", "staging/request", USER, "{\"file\":{}}").statusCode());
        assertEquals(400, service.call("POST", "staging/request", USER, "{\"account\":\"acc\"}").statusCode());
    }

    @Test
    public void endsAtOnceWithoutTape() throws Exception {
        // A file already on disk and an empty file both end with ALREADYONDISK without going
        // through a tape.
        for (String onDisk : new String[] { RUN + "RUN01/file_that_is_on_disk.dat", RUN + "RUN04/empty_file_0001.dat" }) {
            JsonNode request = service.waitForRequest(USER, service.stage(USER, onDisk), "/state", "SUCCEEDED");
            assertEquals("ALREADYONDISK", request.get("file").get("sub_status").asText());
        }
        // A path the tape system does not know still gets a request, because stage() demands a
        // 201. The request then fails, with FAILED as the file's sub_status too.
        JsonNode unknown = service.waitForRequest(USER, service.stage(USER, "/hpss/unknown.dat"), "/state", "FAILED");
        assertEquals("FAILED", unknown.get("file").get("sub_status").asText());
    }

    @Test
    public void failsOnALockedTapeOrModel() throws Exception {
        // Staging file 2 first shows that the tape works while unlocked, so the later FAILED
        // results come from the locks.
        service.waitForRequest(USER, service.stage(USER, onTapeJW0002(2)), "/state", "SUCCEEDED");
        // Unlocked in finally so that later tests on JW0002 do not meet a locked tape.
        assertEquals(200, service.admin("PUT", "administration/tape/JW0002/lock", null).statusCode());
        try {
            service.waitForRequest(USER, service.stage(USER, onTapeJW0002(3)), "/state", "FAILED");
        } finally {
            service.admin("DELETE", "administration/tape/JW0002/lock", null);
        }
        // The tape is already unlocked here, so this failure of file 4 comes from locking the
        // model alone.
        assertEquals(200, service.admin("PUT", "administration/tapemodel/T10K-D/lock", null).statusCode());
        try {
            service.waitForRequest(USER, service.stage(USER, onTapeJW0002(4)), "/state", "FAILED");
        } finally {
            service.admin("DELETE", "administration/tapemodel/T10K-D/lock", null);
        }
    }

    @Test
    public void queries() throws Exception {
        String file = onTapeJW0002(5);
        String id = service.stage(USER, file);
        service.waitForRequest(USER, id, "/state", "SUCCEEDED");

        // A request id that does not exist gives 404 rather than an empty body.
        assertEquals(404, service.call("GET", "staging/request/none", USER, null).statusCode());
        // The status filter matches both the status (ENDED) and the final state (SUCCEEDED) of the
        // same request. SUSPENDED gives an empty JSON array, and STAGED, a file state, is refused
        // with 400.
        assertTrue(service.call("GET", "staging/request?status=ENDED", USER, null).body().contains(id));
        assertTrue(service.call("GET", "staging/request?status=SUCCEEDED", USER, null).body().contains(id));
        assertEquals("[]", service.call("GET", "staging/request?status=SUSPENDED", USER, null).body());
        assertEquals(400, service.call("GET", "staging/request?status=STAGED", USER, null).statusCode());

        JsonNode withRequests = json(service.call("GET", "staging/file/" + file, USER, null));
        assertEquals(file, withRequests.get("filename").asText());
        assertEquals(id, withRequests.get("requests").get(0).get("id").asText());
        // The double slash comes from appending an absolute path, which starts with /, to
        // staging/file/.
        assertEquals(404, service.call("GET", "staging/file//hpss/none", USER, null).statusCode());
        assertTrue(service.call("GET", "staging/file?status=STAGED", USER, null).body().contains(file));
        // SUCCEEDED is valid for requests but refused for files, the mirror of the STAGED case
        // above.
        assertEquals(400, service.call("GET", "staging/file?status=SUCCEEDED", USER, null).statusCode());

        assertTrue(service.call("GET", "staging/tape/JW0002", USER, null).body().contains(file));
        assertEquals(404, service.call("GET", "staging/tape/NONE", USER, null).statusCode());
        // The queue filter accepts ENDED but refuses STAGED with 400.
        assertEquals(200, service.call("GET", "staging/queue?status=ENDED", USER, null).statusCode());
        assertEquals(400, service.call("GET", "staging/queue?status=STAGED", USER, null).statusCode());
    }

    @Test
    public void schedulerAndCancellation() throws Exception {
        // Only the administrator may switch the scheduler off. While it is off, dispatched files
        // stay at DISPATCHED long enough to be cancelled.
        assertEquals(403, service.call("DELETE", "staging/scheduler/enabled", USER, null).statusCode());
        assertEquals(200, service.admin("DELETE", "staging/scheduler/enabled", null).statusCode());
        String waiting;
        try {
            // owner, another user, admin
            String id = service.stage(USER, onTapeJW0002(6));
            // Waiting for DISPATCHED before each cancellation makes sure the file has reached the
            // dispatcher.
            service.waitForRequest(USER, id, "/file/status", "DISPATCHED");
            assertEquals(403, service.call("DELETE", "staging/request/" + id, OTHER, null).statusCode());
            // 202 means the cancellation is only accepted, so both the request and its file are
            // polled until they show CANCELLED.
            assertEquals(202, service.call("DELETE", "staging/request/" + id, USER, null).statusCode());
            service.waitForRequest(USER, id, "/state", "CANCELLED");
            service.waitForRequest(USER, id, "/file/state", "CANCELLED");
            // Cancelling a request that is already cancelled gives 405.
            assertEquals(405, service.call("DELETE", "staging/request/" + id, USER, null).statusCode());

            // a file, then a tape
            id = service.stage(USER, onTapeJW0002(7));
            service.waitForRequest(USER, id, "/file/status", "DISPATCHED");
            // Cancelling a file is for administrators only: even the owner of the request gets
            // 403.
            assertEquals(403, service.call("DELETE", "staging/file/" + onTapeJW0002(7), USER, null).statusCode());
            assertEquals(202, service.admin("DELETE", "staging/file/" + onTapeJW0002(7), null).statusCode());
            service.waitForRequest(USER, id, "/state", "CANCELLED");

            id = service.stage(USER, onTapeJW0002(8));
            service.waitForRequest(USER, id, "/file/status", "DISPATCHED");
            // Cancelling the whole tape also cancels the request for file 8, which is on it.
            assertEquals(202, service.admin("DELETE", "staging/tape/JW0002", null).statusCode());
            service.waitForRequest(USER, id, "/state", "CANCELLED");

            // no staging while the scheduler is disabled
            waiting = service.stage(USER, onTapeJW0002(9));
            service.waitForRequest(USER, waiting, "/file/status", "DISPATCHED");
            // Treats the rate as seconds and waits two more. With a rate of 7, for example, it
            // sleeps 9000 ms, long enough for a scheduler round that would have moved the file.
            Thread.sleep(1000L * (Integer.parseInt(service.settings.getProperty("treqs.dynamic.stager.event_scheduler_rate")) + 2));
            assertEquals("DISPATCHED", json(service.call("GET", "staging/request/" + waiting, USER, null)).at("/file/status").asText());
        } finally {
            // Re-enabled in finally so that later tests are not left without a scheduler.
            assertEquals(200, service.admin("PUT", "staging/scheduler/enabled", null).statusCode());
        }
        // Only after re-enabling does the request left waiting go on to SUCCEEDED, which shows the
        // scheduler was what held it back.
        service.waitForRequest(USER, waiting, "/state", "SUCCEEDED");
    }

    @Test
    public void archivesEndedRequestsInTheLog() throws Exception {
        String id = service.stage(USER, RUN + "RUN01/file_that_is_on_disk.dat");
        service.waitForRequest(USER, id, "/state", "SUCCEEDED");
        // Scans the whole log of the service process. The first LogArchiveModule line naming this
        // request must carry the ALREADYONDISK sub_status; if no such line exists, the test fails.
        for (String line : service.log().split("\n")) {
            if (line.contains("LogArchiveModule") && line.contains(id)) {
                assertTrue(line, line.contains("\"sub_status\":\"ALREADYONDISK\""));
                return;
            }
        }
        throw new AssertionError("request " + id + " not archived");
    }

    @Test
    public void dynamicSettingReachesTheStager() throws Exception {
        // Rewrites etc/treqs2.properties of the running process without a restart; only the file
        // change can carry the new value to it.
        service.settings.setProperty("treqs.dynamic.stager.event_scheduler_rate", "7");
        service.writeSettings();
        // Polls up to 40 times, 250 ms apart (about 10 seconds), for administration/system to
        // report 7. The assertion after the loop asks once more, so a timeout shows the value it
        // last read.
        for (int i = 0; i < 40 && json(service.admin("GET", "administration/system", null)).at("/trigger/trigger.rate.value").asInt() != 7; i++) {
            Thread.sleep(250);
        }
        assertEquals(7, json(service.admin("GET", "administration/system", null)).at("/trigger/trigger.rate.value").asInt());
    }
}
