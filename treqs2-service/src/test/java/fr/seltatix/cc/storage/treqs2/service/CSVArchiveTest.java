/*
 * Runs its own service whose archive module writes ended requests to archive/requests.csv under
 * the service directory. One staged file and one unknown file are requested, and the file must
 * then hold exactly one line for each of the two ended requests, with the fields each outcome
 * fills.
 */
package fr.seltatix.cc.storage.treqs2.service;

import static fr.seltatix.cc.storage.treqs2.service.TreqsService.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The service with treqs.archive.module set to CSVArchiveModule.
 */
public class CSVArchiveTest {

    @Test
    public void addsOneLineForEachEndedRequest() throws Exception {
        // The module setting and the archive directory are both put in place before start.
        TreqsService service = new TreqsService("csvarchive");
        service.settings.setProperty("treqs.archive.module", "fr.seltatix.cc.storage.treqs2.archiving.CSVArchiveModule");
        Files.createDirectories(service.dir.resolve("archive"));
        service.start();
        String staged;
        String failed;
        try {
            staged = service.stage(ADMIN, "/hpss/seltatix.fr/group/ccin2p3/treqs/RUN03/distinct_tapes_0003.dat");
            // A path unknown to the storage, so its request ends FAILED instead of SUCCEEDED.
            failed = service.stage(ADMIN, "/hpss/unknown.dat");
            service.waitForRequest(ADMIN, staged, "/state", "SUCCEEDED");
            service.waitForRequest(ADMIN, failed, "/state", "FAILED");
        } finally {
            service.stop();
        }
        // The file is read only after the service has stopped.
        List<String> lines = Files.readAllLines(service.dir.resolve("archive/requests.csv"));
        assertEquals(2, lines.size());
        for (String line : lines) {
            // A limit of -1 keeps trailing empty fields, so a line whose last columns are empty
            // still splits into every column indexed here.
            String[] fields = line.split(",", -1);
            if (fields[0].equals(staged)) {
                // id, ended_date, owner, file, sub status, staging run, dispatched, staging started, staging ended, error, tape, model
                assertEquals("treqs", fields[2]);
                assertEquals("STAGED", fields[4]);
                assertTrue(line, !fields[5].isEmpty() && !fields[6].isEmpty() && !fields[7].isEmpty() && !fields[8].isEmpty());
                assertEquals("JV0003", fields[10]);
            } else {
                assertEquals(failed, fields[0]);
                assertEquals("FAILED", fields[4]);
            }
        }
    }
}
