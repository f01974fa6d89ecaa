/*
 * Runs the same service twice in one working directory. The first run stages one file to the end,
 * disables the scheduler and leaves a second request at DISPATCHED, then stops. The second run
 * checks that the finished request and its file are still reported, and that the pending request
 * now goes on to SUCCEEDED.
 */
package fr.seltatix.cc.storage.treqs2.service;

import static fr.seltatix.cc.storage.treqs2.service.TreqsService.ADMIN;
import static fr.seltatix.cc.storage.treqs2.service.TreqsService.json;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What the service stored is served again after a restart, and the files it had dispatched are
 * staged.
 */
public class RestartTest {

    private static final String RUN03 = "/hpss/seltatix.fr/group/ccin2p3/treqs/RUN03/";

    @Test
    public void servesStoredRequestsAndStagesDispatchedFiles() throws Exception {
        TreqsService service = new TreqsService("restart");
        service.start();
        String staged;
        String dispatched;
        try {
            staged = service.stage(ADMIN, RUN03 + "distinct_tapes_0004.dat");
            service.waitForRequest(ADMIN, staged, "/state", "SUCCEEDED");
            // With the scheduler disabled, the second file gets no further than DISPATCHED, so it
            // is still pending when the service stops.
            assertEquals(200, service.admin("DELETE", "staging/scheduler/enabled", null).statusCode());
            dispatched = service.stage(ADMIN, RUN03 + "distinct_tapes_0005.dat");
            service.waitForRequest(ADMIN, dispatched, "/file/status", "DISPATCHED");
        } finally {
            service.stop();
        }
        // Same instance, so the same target/restart directory and settings are reused; start()
        // only rewrites etc/treqs2.properties and appends to service.log.
        service.start();
        try {
            assertEquals("SUCCEEDED", json(service.admin("GET", "staging/request/" + staged, null)).get("state").asText());
            assertEquals("STAGED", json(service.admin("GET", "staging/file/" + RUN03 + "distinct_tapes_0004.dat", null)).get("state").asText());
            service.waitForRequest(ADMIN, dispatched, "/state", "SUCCEEDED");
        } finally {
            service.stop();
        }
    }
}
