package fr.seltatix.cc.storage.treqs2.core.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.seltatix.cc.storage.treqs2.core.entity.TablesUtils;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFactory;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.SimulatedHPSS;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit tests of the class TreqsRequestHandler.
 * Only one instance of TreqsRequestHandler is construct for all the tests.
 * @see TreqsRequestHandler
 */
public class TreqsRequestHandlerTest {

    private final static Logger LOGGER = LoggerFactory.getLogger(TreqsRequestHandlerTest.class);
    
    // The TreqsRequestHandler instance
    private static TreqsRequestHandler m_trh;

    // The TreqsInfrastructureHandler instance
    private static TreqsInfrastructureHandler m_tih;

    // The request, file and user JPA controllers
    private static TreqsRequestJpaController    m_req_ctrl;
    private static TreqsFileJpaController       m_file_ctrl;
    private static TreqsUserJpaController       m_user_ctrl;

    // The user name used for the tests
    private final static String USERNAME = TreqsRequestHandlerTest.class.getSimpleName() + "-USER";
    
    // Real files can be quickly looked-up from the simulated hpss. These are the real files (with metadata) declared in the database
    private static String  FILE_NEW;
    private static String  FILE_NEW_JMS_ERROR;
    private static String  FILE_DISPATCHED;
    private static String  FILE_NEW_TAPE_EXISTS;
    private static String  FILE_NEW_TAPE_EXISTS2;
    private static String  FILE_STAGED_NOT_EXPIRED; // Declared in DB with status STAGED and ended date: now
    private static String  FILE_STAGED_EXPIRED;     // Declared in DB with status STAGED and ended date: 12 hours ago
    /**
     * Tests that disable this tape or its T10K-B model expect requests on FILE_NEW_TAPE_EXISTS to
     * fail.
     */
    private final static String  TAPE_EXISTS = "JTI582";
    
    // Not tapes files can be quickly looked-up from the simulated hpss. These are the none-tape files (without metadata)
    private static String  FILE_NEW_ONDISK;      // Declared in hpss and ready to be read
    private static String  FILE_NEW_EMPTY;

    // Some files we want to guarantee not bound to existing in hpss/DB 
    private static final String FILE_NEW_NOTFOUND   = "/hpss/fileNewNotFound"; // Not declared in hpss nor DB
    /**
     * This name is written to the DB in setUp but never taken from the simulated HPSS, so its
     * metadata lookup cannot succeed.
     */
    private static final String FILE_STAGED_EXPIRED_NOTFOUND   = "/hpss/fileStagedLifetimeExpiredMetadataNotFound"; // Declared in DB with status STAGED and ended date: 12 hours ago, but not declared in HPSS
    
    @BeforeClass
    public static void init() throws Exception {
        EMFSingleton.getInstance().initDatabase();
        // The tables are emptied once before the user and tape models are created. A second create
        // of the same user or model would clash, so these are not redone per test.
        TablesUtils.cleanTables();
        m_trh = new TreqsRequestHandlerWithoutJMS();
        m_tih = TreqsInfrastructureHandler.getInstance();

        m_req_ctrl                         = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        m_file_ctrl                        = new TreqsFileJpaController   (EMFSingleton.getInstance().getEntityManagerFactory());
        m_user_ctrl                        = new TreqsUserJpaController   (EMFSingleton.getInstance().getEntityManagerFactory());
        
        // The user for the tests
        m_user_ctrl.create(new TreqsUser(USERNAME, "dummypassword"));
        
        // TreqsTapeModel corresponding to the hpss
        TreqsTapeModel model = new TreqsTapeModel("T10K-B", TreqsTapeModel.MAX_PARALLEL_STAGING_MIN_VALUE, TreqsTapeModel.READING_RATE_MIN_VALUE); 
        m_tih.createTapeModel(model);
        model = new TreqsTapeModel("T10K-C", TreqsTapeModel.MAX_PARALLEL_STAGING_MIN_VALUE, TreqsTapeModel.READING_RATE_MIN_VALUE);
        m_tih.createTapeModel(model);
        model = new TreqsTapeModel("T10K-D", TreqsTapeModel.MAX_PARALLEL_STAGING_MIN_VALUE, TreqsTapeModel.READING_RATE_MIN_VALUE);
        m_tih.createTapeModel(model);
        
        // Get the info concerning files from the simulated hpss
        SimulatedHPSS hpss = (SimulatedHPSS) HPSSFactory.getHPSS(); 
        
        // The four staged and tape-exists files come from one tape, so they share a tape in the
        // tape-level tests.
        List<String> files = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_SAME_TAPE, 4);
        FILE_NEW_TAPE_EXISTS         = files.get(0);
        FILE_NEW_TAPE_EXISTS2        = files.get(1);
        FILE_STAGED_NOT_EXPIRED      = files.get(2);
        FILE_STAGED_EXPIRED          = files.get(3);

        // These files are spread over several tapes, so the standard, JMS error and dispatched
        // cases do not share a tape.
        files = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_SEVERAL_TAPES, 3);
        FILE_NEW_JMS_ERROR           = files.get(0);
        FILE_NEW                     = files.get(1);
        FILE_DISPATCHED              = files.get(2);

        // A file already on the HPSS disk is expected to end as ALREADYONDISK without staging.
        files = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.ALREADY_ON_DISK_FILE, 1);
        FILE_NEW_ONDISK              = files.get(0);

        // An empty HPSS file is expected to end as ALREADYONDISK with a SUCCEEDED request.
        files = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.EMPTY_FILE, 1);
        FILE_NEW_EMPTY               = files.get(0);
    }

    // Clean all entities from the DB
    private void cleanDatabase() {
        for (TreqsRequest tr : m_req_ctrl.findTreqsRequestEntities()) {
            try {
                m_req_ctrl.destroy(tr.getId());
            } catch (NonexistentEntityException e) {
                e.printStackTrace();
            }
        }
        for (TreqsFile tf : m_file_ctrl.findTreqsFileEntities()) {
            try {
                m_file_ctrl.destroy(tf.getFilename());
            } catch (NonexistentEntityException e) {
                e.printStackTrace();
            }
        }
        TreqsTapeJpaController t_ctrl = new TreqsTapeJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        for (TreqsTape tt : t_ctrl.findTreqsTapeEntities()) {
            try {
                t_ctrl.destroy(tt.getTapeName());
            } catch (NonexistentEntityException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Before
    public void setUp() throws Exception {
        final Calendar now = Calendar.getInstance();
        final Calendar twelveHoursAgo = Calendar.getInstance();
        // The tests expect a file staged 12 hours ago to count as expired and one staged now not
        // to.
        twelveHoursAgo.add(Calendar.HOUR_OF_DAY, -12);
        
        // Clean all previous records
        cleanDatabase();

        // Declare TAPE_EXISTS
        m_tih.getOrCreateTape(TAPE_EXISTS, "T10K-B");
        
        // Declare FILE_DISPATCHED
        TreqsFile fileToCreate = new TreqsFile();
        fileToCreate.setFilename(FILE_DISPATCHED);
        fileToCreate.setFileStatus(TreqsStatus.FileStatus.DISPATCHED);
        // The file is stored as DISPATCHED without a tape, so a request on it joins the dispatch
        // in progress.
        m_file_ctrl.create(fileToCreate);

        // Declare FILE_STAGED_EXPIRED
        fileToCreate = new TreqsFile();
        fileToCreate.setFilename(FILE_STAGED_EXPIRED);
        fileToCreate.setFileStatus(TreqsStatus.FileStatus.ENDED);
        fileToCreate.setFileSubStatus(TreqsStatus.FileSubStatus.STAGED);
        fileToCreate.setEndedDate(twelveHoursAgo.getTime());
        // The file is linked by name to TAPE_EXISTS, which must already be declared above.
        fileToCreate.setTape(new TreqsTape(TAPE_EXISTS));
        m_file_ctrl.create(fileToCreate);
        
        // Declare FILE_STAGED_EXPIRED_NOTFOUND
        fileToCreate = new TreqsFile();
        fileToCreate.setFilename(FILE_STAGED_EXPIRED_NOTFOUND);
        fileToCreate.setFileStatus(TreqsStatus.FileStatus.ENDED);
        fileToCreate.setFileSubStatus(TreqsStatus.FileSubStatus.STAGED);
        fileToCreate.setEndedDate(twelveHoursAgo.getTime());
        fileToCreate.setTape(new TreqsTape(TAPE_EXISTS));
        m_file_ctrl.create(fileToCreate);
        
        // Declare FILE_STAGED_NOT_EXPIRED
        fileToCreate = new TreqsFile();
        fileToCreate.setFilename(FILE_STAGED_NOT_EXPIRED);
        fileToCreate.setFileStatus(TreqsStatus.FileStatus.ENDED);
        fileToCreate.setFileSubStatus(TreqsStatus.FileSubStatus.STAGED);
        fileToCreate.setEndedDate(now.getTime());
        fileToCreate.setTape(new TreqsTape(TAPE_EXISTS));
        m_file_ctrl.create(fileToCreate);

        // Load db into m_trh
        m_trh.reload();
    }

    
    @After
    public void tearDown() throws InterruptedException {
        // Clean all previous records
        cleanDatabase();
    }
    
    /**********************************************************************
     * The test methods
     **********************************************************************/
    // Standard case - a new file is asked for a staging request
    @Test
    public void newRequestNewFile() throws PreexistingEntityException, Exception {
        // Create file status is CREATED/null, tape is ENABLED
        TreqsRequest req = buildRequest();
        m_trh.createNewRequest(req);
        req = waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        TreqsFile file = waitUntilFileHasMetadata(req.getFile().getFilename());
        assertEquals(TreqsStatus.TapeStatus.ENABLED, file.getTape().getTapeStatus());
    }
    
    // New file request but on file whose JMS queue has an error
    @Test
    public void newRequestNewFileJMSError() throws PreexistingEntityException, Exception {
        // Request ends with status FAILED
        TreqsRequest req = buildRequest();
        // This file is expected to make the request end FAILED rather than reach CREATED.
        req.setFile(new TreqsFile(FILE_NEW_JMS_ERROR));
        
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
    }
    
    // Two requests are submitted for the same file
    @Test
    public void new2RequestsOnTheSameNewFile() throws PreexistingEntityException, Exception {
        // Create file status is CREATED/null 
        TreqsRequest req = buildRequest();
        m_trh.createNewRequest(req);

        TreqsRequest req2 = buildRequest();
        // Both requests share one file object, so both should see the file CREATED.
        req2.setFile(req.getFile());
        m_trh.createNewRequest(req2);

        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        waitUntilStatesAre(req2.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
    }
    
    // Standard case - a new file is asked for a staging request, and shares the same tape with another file-to-stage
    @Test
    public void newRequestNewFileTapeExists() throws PreexistingEntityException, Exception {
        // Create file status is CREATED/null 
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_TAPE_EXISTS));
        m_trh.createNewRequest(req);
        req = waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
    }
    
    // Tape is disabled, therefore file is failed
    @Test
    public void newRequestNewFileTapeDisabled() throws PreexistingEntityException, Exception {
        // Create file status is ENDED/FAILED 
        TreqsTape tape = m_tih.getTape(TAPE_EXISTS);
        // The tape is fetched from the handler, changed and written back, so the next request on
        // it sees DISABLED.
        tape.setTapeStatus(TreqsStatus.TapeStatus.DISABLED);
        m_tih.updateTape(tape);

        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_TAPE_EXISTS));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileStatus.ENDED, req.getFile().getFileStatus());
        assertEquals(TreqsStatus.FileSubStatus.FAILED, req.getFile().getFileSubStatus());
        
        // Put tape in its original state
        tape.setTapeStatus(TreqsStatus.TapeStatus.ENABLED);
        m_tih.updateTape(tape);
    }
    
    // Tape model is disabled, therefore file is failed
    @Test
    public void newRequestNewFileTapeModelDisabled() throws PreexistingEntityException, Exception {
        // Create file status is ENDED/FAILED 
        TreqsTapeModel model = m_tih.getTapeModel("T10K-B");
        model.setTapeModelStatus(TreqsStatus.TapeModelStatus.DISABLED);
        m_tih.updateTapeModel(model);

        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_TAPE_EXISTS));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileStatus.ENDED, req.getFile().getFileStatus());
        assertEquals(TreqsStatus.FileSubStatus.FAILED, req.getFile().getFileSubStatus());
        
        // Put model in its original state
        model.setTapeModelStatus(TreqsStatus.TapeModelStatus.ENABLED);
        m_tih.updateTapeModel(model);
    }
    
    // A request is submitted for a file that is declared as DISPATCHED in the DB.
    @Test
    public void newRequestOnDispatchedFile() throws PreexistingEntityException, Exception {
        // The request exists and file has state DISPATCHED 
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_DISPATCHED));
        m_trh.createNewRequest(req);
        req = waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.DISPATCHED);
    }
    
    // A request is submitted for a file that is empty on the mass storage system.
    @Test
    public void newRequestNewFileEmpty() throws PreexistingEntityException, Exception {
        // Create request status is ENDED/SUCCEEDED and file status is ENDED/ALREADYONDISK
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_EMPTY));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.SUCCEEDED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileStatus.ENDED, req.getFile().getFileStatus());
        assertEquals(TreqsStatus.FileSubStatus.ALREADYONDISK, req.getFile().getFileSubStatus());
    }

    // A request is submitted for a file that does not exists in HPSS nor in the DB. The file should not get metadata.
    @Test
    public void newRequestNewFileNotFound() throws Exception {
        // Create request status is ENDED/FAILED
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_NOTFOUND));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileStatus.ENDED, req.getFile().getFileStatus());
        assertEquals(TreqsStatus.FileSubStatus.FAILED, req.getFile().getFileSubStatus());

        // A second request on the same file, now ENDED/FAILED in the DB, is expected to fail as
        // well.
        req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_NOTFOUND));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
    }

    // A request is submitted for a file whose lifetime on disk is not expired
    @Test
    public void newRequestFileStagedLifetimeNotExpired() throws PreexistingEntityException, Exception {
        // Create file request status is ENDED/SUCCEEDED
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_STAGED_NOT_EXPIRED));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.SUCCEEDED, req.getRequestSubStatus());
    }

    // A request is submitted for a file whose lifetime on disk is expired
    @Test
    public void newRequestFileStagedLifetimeExpired() throws PreexistingEntityException, Exception {
        // The request is tracked, the file status is CREATED/null
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_STAGED_EXPIRED));
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
    }

    // A request is submitted for a file whose lifetime on disk is expired and can not be found in HPSS.
    @Test
    public void newRequestFileStagedLifetimeExpiredMetadataNotFound() throws PreexistingEntityException, Exception {
        // The request fails
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_STAGED_EXPIRED_NOTFOUND));
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileSubStatus.FAILED, req.getFile().getFileSubStatus());
    }

    // Asking to stage a file that is already on HPSS disk
    @Test
    public void newRequestNewFileAlreadyOnHPSSDisk() throws PreexistingEntityException, Exception {
        // Create file status is ENDED/ALREADYONDISK
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_ONDISK));
        
        m_trh.createNewRequest(req);
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.FileSubStatus.ALREADYONDISK, req.getFile().getFileSubStatus());
    }

    // New file request but the file does not have matching metadata within a certain time
    @Test
    public void newRequestTimeoutMetadata() throws Exception {
        // Request and file end with status FAILED after timeout
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile("filetimeout.dat"));
        m_trh.createNewRequest(req);
        // 102000 / 200 allows 510 polls, about 102 s. The test expects the handler to give up
        // waiting for metadata within that bound.
        req = waitUntilRequestEnded(req.getId(), 102000);
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileSubStatus.FAILED, req.getFile().getFileSubStatus());
    }

    // End-to-end test of normal processing
    @Test
    public void stageOK() throws PreexistingEntityException, Exception {
        LOGGER.debug("Star running test method stageOK");
        // New request: new CREATED request and file
        TreqsRequest req = buildRequest();
        TreqsFile file = req.getFile();
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        waitUntilFileHasMetadata(file.getFilename());
        
        // Update file status to DISPATCHED
        file = new TreqsFile(file.getFilename());
        file.setFileStatus(TreqsStatus.FileStatus.DISPATCHED);
        m_trh.updateFileStatus(file);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.DISPATCHED);
        
        // Update file status to STAGING
        file = new TreqsFile(file.getFilename());
        file.setFileStatus(TreqsStatus.FileStatus.STAGING);
        m_trh.updateFileStatus(file);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.STAGING);

        // Update file status to ENDED / STAGED
        file = new TreqsFile(file.getFilename());
        // markAsEnded sets ENDED with the given sub-status; STAGED is expected to end the request
        // as SUCCEEDED.
        file.markAsEnded(TreqsStatus.FileSubStatus.STAGED);
        m_trh.updateFileStatus(file);
        
        // Wait until request is finished with status SUCCEEDED
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.SUCCEEDED, req.getRequestSubStatus());
        LOGGER.debug("Stop running test method stageOK");
    }
    
    // Error during file dispatch
    @Test
    public void dispatchError() throws PreexistingEntityException, Exception {
        // New request: new CREATED request and file
        TreqsRequest req = buildRequest();
        TreqsFile file = req.getFile();
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        waitUntilFileHasMetadata(file.getFilename());
        
        // Update file status to FAILED
        file = new TreqsFile(file.getFilename());
        // The error message set here is expected back on the file read from the DB.
        file.markAsEnded(TreqsStatus.FileSubStatus.FAILED, "Error when dispatching");
        m_trh.updateFileStatus(file);
        
        // Wait until request is finished with status FAILED
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals("Error when dispatching", req.getFile().getErrorMessage());
    }
    
    // Error during file stage
    @Test
    public void stageError() throws PreexistingEntityException, Exception {
        // New request: new CREATED request and file
        TreqsRequest req = buildRequest();
        TreqsFile file = req.getFile();
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        waitUntilFileHasMetadata(file.getFilename());
        
        // Update file status to DISPATCHED
        file = new TreqsFile(file.getFilename());
        file.setFileStatus(TreqsStatus.FileStatus.DISPATCHED);
        m_trh.updateFileStatus(file);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.DISPATCHED);
        
        // Update file status to FAILED
        file = new TreqsFile(file.getFilename());
        file.markAsEnded(TreqsStatus.FileSubStatus.FAILED, "Error when staging");
        m_trh.updateFileStatus(file);
        
        // Wait until request is finished with status FAILED
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.FAILED, req.getRequestSubStatus());
        assertEquals("Error when staging", req.getFile().getErrorMessage());
    }

    // A request is cancelled - its file is cancelled too, and a new request on the same file is accepted
    @Test
    public void cancelRequestAndFile() throws PreexistingEntityException, Exception {
        // Submit request: new CREATED request and file
        TreqsRequest req = buildRequest();
        m_trh.createNewRequest(req);
        
        // Cancel REQ
        waitUntilFileHasMetadata(req.getFile().getFilename());
        m_trh.cancelRequest(req);
        req = waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.ENDED, TreqsStatus.FileStatus.ENDED);
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileSubStatus.CANCELLED, req.getFile().getFileSubStatus());

        // New request
        req = buildRequest();
        // buildRequest uses FILE_NEW again, so this checks that a file ended as CANCELLED accepts
        // a new request and returns to CREATED.
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
    }
    
    // A DISPATCHED file is cancelled - its request does not end
    @Test
    public void cancelDispatchedFile() throws Exception {
        // Submit request: new CREATED request
        TreqsRequest req = buildRequest();
        LOGGER.info("cancelDispatchedFileReq="+req.getId());
        m_trh.createNewRequest(req);
        
        // Simulate the file is DISPATCHED
        TreqsFile file = waitUntilFileHasMetadata(req.getFile().getFilename());
        file.setFileStatus(TreqsStatus.FileStatus.DISPATCHED);
        m_trh.updateFileStatus(file);
        // The cancel is sent only once the DB shows DISPATCHED, so it acts on a dispatched file.
        waitUntilFileHasState(file.getFilename(), TreqsStatus.FileStatus.DISPATCHED);
        
        // Cancel File
        m_trh.cancelFile(new TreqsFile(file.getFilename()));

        // Wait for REQ to end, and assert REQ is still not ended, since file status is DISPATCHED
        try {
            req = waitUntilRequestEnded(req.getId());
            // fail() throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it. Only the timeout exception from waitUntilRequestEnded is absorbed,
            // which makes this test take about 7 s.
            fail("The request should not be "+ req.getRequestStatus().name());
        } catch (Exception e) {
            // Fine as waitUntilRequestEnded() is supposed to timeout
        }
    }
  
    // A request is cancelled. If a second request is associated to the same file then the file is not canceled.
    @Test
    public void cancelRequestButNotFile() throws PreexistingEntityException, Exception {
        // Submit request: new CREATED request and file
        TreqsRequest req = buildRequest();
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        
        // New request on same file
        TreqsRequest req2 = buildRequest();
        req2.setFile(req.getFile());
        m_trh.createNewRequest(req2);
        waitUntilStatesAre(req2.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        
        // Cancel REQ
        m_trh.cancelRequest(req);
        req = waitUntilRequestEnded(req.getId());
        // The file stays CREATED because req2 still holds it.
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req.getRequestSubStatus());
        assertEquals(TreqsStatus.FileStatus.CREATED, req.getFile().getFileStatus());
    }
    
    // When an enabled file is canceled the requests that are in SUBMITTED state become CANCELLED
    @Test
    public void cancelFile() throws PreexistingEntityException, Exception {
        // Submit request
        TreqsRequest req = buildRequest();
        m_trh.createNewRequest(req);
        waitUntilStatesAre(req.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);

        // New request on same file
        TreqsRequest req2 = buildRequest();
        req2.setFile(req.getFile());
        m_trh.createNewRequest(req2);
        waitUntilStatesAre(req2.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        
        // Cancel FILE
        TreqsFile fileToCancel = new TreqsFile(req.getFile().getFilename());
        // A fresh file object carrying only the name is enough to cancel the file and, with it,
        // both requests.
        m_trh.cancelFile(fileToCancel);

        // REQ becomes CANCELLED. REQ2 also becomes CANCELLED
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req.getRequestSubStatus());

        req2 = waitUntilRequestEnded(req2.getId());
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req2.getRequestSubStatus());
        assertEquals(TreqsStatus.FileStatus.ENDED, req2.getFile().getFileStatus());
        assertEquals(TreqsStatus.FileSubStatus.CANCELLED, req2.getFile().getFileSubStatus());
    }
    
    // When an enabled tape is canceled the requests and files that are in SUBMITTED state become CANCELLED
    @Test
    public void cancelTape() throws Exception {
        // Submit request
        TreqsRequest req = buildRequest();
        req.setFile(new TreqsFile(FILE_NEW_TAPE_EXISTS));
        m_trh.createNewRequest(req);

        // New request on same file
        TreqsRequest req2 = buildRequest();
        req2.setFile(req.getFile());
        m_trh.createNewRequest(req2);
        
        // New request on another file on the same tape
        TreqsRequest req3 = buildRequest();
        req3.setFile(new TreqsFile(FILE_NEW_TAPE_EXISTS2));
        m_trh.createNewRequest(req3);

        // New request on same file
        TreqsRequest req4 = buildRequest();
        req4.setFile(req3.getFile());
        m_trh.createNewRequest(req4);

        // Check that request 4 is CREATED/null
        waitUntilStatesAre(req4.getId(), TreqsStatus.RequestStatus.SUBMITTED, TreqsStatus.FileStatus.CREATED);
        
        // Cancel Tape
        m_trh.cancelTape(new TreqsTape(TAPE_EXISTS));

        // All four requests become CANCELLED
        req = waitUntilRequestEnded(req.getId());
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req.getRequestSubStatus());

        req2 = waitUntilRequestEnded(req2.getId());
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req2.getRequestSubStatus());
        
        req3 = waitUntilRequestEnded(req3.getId());
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req3.getRequestSubStatus());

        req4 = waitUntilRequestEnded(req4.getId());
        assertEquals(TreqsStatus.RequestSubStatus.CANCELLED, req4.getRequestSubStatus());
    }
    
    /**********************************************************************
     * Methods used to wait the server performs its job on the DB
     **********************************************************************/
    private TreqsRequest buildRequest() {
        TreqsRequest req = new TreqsRequest();
        req.setOwner(new TreqsUser(USERNAME));
        // A random id gives every request its own key, so several requests may target the same
        // file.
        req.setId(UUID.randomUUID().toString());
        req.setRequestStatus(TreqsStatus.RequestStatus.SUBMITTED);
        req.setSubmittedDate(new Date());
        // FILE_NEW is the default target; tests needing another case replace the file.
        req.setFile(new TreqsFile(FILE_NEW));
        
        return req;
    }
    
    private TreqsRequest waitUntilRequestEnded(String id) throws Exception {
        return waitUntilRequestEnded(id, 7000);
    }
    
    private TreqsRequest waitUntilRequestEnded(String id, final int timeoutInMs) throws Exception {
        TreqsRequest req = m_req_ctrl.findTreqsRequest(id);
        
        int count = 0,
            step = 200;
        while (req == null || !req.hasFinalState()) {
            // The check runs before each sleep, so with the default 7000 ms the request is read up
            // to 36 times with 35 sleeps between. A timeout smaller than the step divides to 0 and
            // throws at the first unmet check without sleeping.
            if (count++ == timeoutInMs/step) {
                throw new Exception("Request is not ended after " + timeoutInMs + " ms");
            }
            Thread.sleep(step);
            req = m_req_ctrl.findTreqsRequest(id);
        }
        
        return req;
    }
    
    private TreqsRequest waitUntilStatesAre(String id, TreqsStatus.RequestStatus rs, TreqsStatus.FileStatus fs) throws Exception {
        return waitUntilStatesAre(id, rs, fs, 5000);
    }
    
    private TreqsRequest waitUntilStatesAre(String id, TreqsStatus.RequestStatus rs, TreqsStatus.FileStatus fs, final int timeoutInMs) throws Exception {
        // The count is shared by both loops, so the timeout bounds the total wait for the request
        // to appear and reach its states. With 5000 ms and a 200 ms step, that is at most 25
        // sleeps across both loops.
        int count = 0, step = 200;

        // findTreqsRequest may return null for a request that has been created; wait until it is found
        TreqsRequest req = m_req_ctrl.findTreqsRequest(id);
        // A request just submitted may not be persisted yet, so the status loop below only starts
        // once it can be read.
        while (req == null) {
           if (count++ == timeoutInMs/step) {
                throw new Exception("Could not retrieve request after timeout");
            }
            Thread.sleep(step);
            req = m_req_ctrl.findTreqsRequest(id);
        }
        
        // This assumes the stored request always has a file attached.
        while (!rs.equals(req.getRequestStatus()) || !fs.equals(req.getFile().getFileStatus())) {
            if (count++ == timeoutInMs/step) {
                LOGGER.debug("req.getRequestStatus() was {}, req.getFile().getFileStatus() was {}  ",req.getRequestStatus(),req.getFile().getFileStatus());
                throw new Exception("Could not achieve states after timeout: " + rs + "+" + fs);
            }
            Thread.sleep(step);
            req = m_req_ctrl.findTreqsRequest(id);
        }
        return req;
    }
    
    private TreqsFile waitUntilFileHasState(String fname, TreqsStatus.FileStatus fs) throws Exception {
        return waitUntilFileHasState(fname, fs, 5000);
    }

    private TreqsFile waitUntilFileHasState(String fname, TreqsStatus.FileStatus fs, final int timeoutInMs) throws Exception {
        TreqsFile file = m_file_ctrl.findTreqsFile(fname);
        
        int count = 0,
            step = 200;
        // A missing row is treated like a wrong status and polled again until the timeout.
        while (file == null || !fs.equals(file.getFileStatus())) {
            if (count++ == timeoutInMs/step) {
                throw new Exception("Could not achieve states after timeout: " + fs);
            }
            Thread.sleep(step);
            file = m_file_ctrl.findTreqsFile(fname);
        }
        
        return file;
    }

    private TreqsFile waitUntilFileHasMetadata(String fname) throws Exception {
        return waitUntilFileHasMetadata(fname, 5000);
    }
    
    // Wait until the file has a tape assigned
    private TreqsFile waitUntilFileHasMetadata(String fname, int timeoutInMs) throws Exception {
        TreqsFile f = m_file_ctrl.findTreqsFile(fname);

        int count = 0,
            step = 200;
        // A file counts as having metadata once a tape is assigned; the row may also be absent at
        // first.
        while (f == null || f.getTape() == null) {
            if (count++ == timeoutInMs/step) {
                throw new Exception("Metadata not retrieved after timeout:");
            }
            Thread.sleep(step);
            f = m_file_ctrl.findTreqsFile(fname);
        }
        
        return f;
    }
}
