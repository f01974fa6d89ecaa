/*
 * Checks that TreqsFile's state string is the sub-status name when one is set and the status name
 * otherwise. Also checks the staging rate computed from file size and staging dates.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class TreqsFileTest {

    @Test
    public void state() {
        TreqsFile file = new TreqsFile();
        file.setFileStatus(TreqsStatus.FileStatus.ENDED);
        file.setFileSubStatus(TreqsStatus.FileSubStatus.ALREADYONDISK);
        // With both a status and a sub-status set, the expected state is the sub-status name.
        assertEquals("ALREADYONDISK", file.getState());
        
        file = new TreqsFile();
        file.setFileStatus(TreqsStatus.FileStatus.DISPATCHED);
        // On a fresh instance with no sub-status, the state falls back to the status name.
        assertEquals("DISPATCHED", file.getState());
    }
    
    @Test
    public void stagingRate(){
        TreqsFile f = new TreqsFile();

        f.setFilesize(BigInteger.valueOf(1073741824l));  //  1024^3
        Date start = new Date();
        Calendar c = Calendar.getInstance();
        f.setStartStagingDate(start);
        // without end date, default is -1
        assertEquals(-1l, f.getStagingRate());
        // The calendar is reset to start each time, so each end date is an offset from the start,
        // not from the previous end date.
        c.setTime(start);
        c.add(Calendar.SECOND, 2);
        f.setEndStagingDate(c.getTime());
        // 1073741824 bytes over 2 s is 536870912 bytes per second, and divided by 1048576 that
        // gives 512, so the expected rate counts units of 1024^2 bytes per second.
        assertEquals(512l, f.getStagingRate());
        c.setTime(start);
        c.add(Calendar.MILLISECOND, 500);
        f.setEndStagingDate(c.getTime());
        // Over 500 ms the same size gives 2147483648 bytes per second, which divided by 1048576 is
        // 2048.
        assertEquals(2048l, f.getStagingRate());
    }
}
