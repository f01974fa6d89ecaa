/*
 * Checks TreqsRequest's state string and its CSV export, where dotted field paths pick values
 * through the request's owner, file, tape and model, and an optional separator replaces the
 * default comma. Each link that is not set is expected to leave an empty column rather than raise
 * an error.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class TreqsRequestTest {
    
    @Test
    public void state(){
        TreqsRequest request = new TreqsRequest();
        request.setRequestStatus(TreqsStatus.RequestStatus.ENDED);
        request.setRequestSubStatus(TreqsStatus.RequestSubStatus.SUCCEEDED);
        // An ENDED request with a sub-status reports the sub-status name.
        assertEquals("SUCCEEDED", request.getState());

        request = new TreqsRequest();
        request.setRequestStatus(TreqsStatus.RequestStatus.SUBMITTED);
        assertEquals("SUBMITTED", request.getState());
    }

    @Test
    public void csv() throws Exception {
        // The order of this list sets the column order. Paths such as file.tape.model.name walk
        // from the request to its file, then its tape, then its model.
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("owner.username");
        fields.add("sub_status");
        fields.add("file.filename");
        fields.add("file.tape.name");
        fields.add("file.tape.model.name");
        TreqsRequest request = new TreqsRequest();
        request.setId("1");
        request.setRequestStatus(TreqsStatus.RequestStatus.ENDED);
        request.setRequestSubStatus(TreqsStatus.RequestSubStatus.SUCCEEDED);
        // With no owner and no file, the owner and all three file-based columns are empty. Six
        // fields always give five separators.
        assertEquals("1,,SUCCEEDED,,,", request.toCSV(fields));
        request.setFile(new TreqsFile("notape"));
        // The file is set but has no tape, so the tape and model columns stay empty.
        assertEquals("1,,SUCCEEDED,notape,,", request.toCSV(fields));
        request.setOwner(new TreqsUser("me"));
        assertEquals("1,me,SUCCEEDED,notape,,", request.toCSV(fields));
        TreqsFile f = new TreqsFile("nomodel");
        f.setTape(new TreqsTape("ABC"));
        request.setFile(f);
        // The tape is set but has no model, so only the last column, after the trailing comma, is
        // empty.
        assertEquals("1,me,SUCCEEDED,nomodel,ABC,", request.toCSV(fields));
        TreqsTape t = new TreqsTape("ABC");
        // The model is built with TreqsTapeModel's minimum-value constants, which the constructor
        // accepts.
        t.setTapeModel(new TreqsTapeModel("T10K", TreqsTapeModel.MAX_PARALLEL_STAGING_MIN_VALUE, TreqsTapeModel.READING_RATE_MIN_VALUE));
        f.setTape(t);
        request.setFile(f);
        // The two-argument form takes the separator; the one-argument calls above use a comma.
        assertEquals("1#me#SUCCEEDED#nomodel#ABC#T10K", request.toCSV(fields, "#"));
    }
    
}
