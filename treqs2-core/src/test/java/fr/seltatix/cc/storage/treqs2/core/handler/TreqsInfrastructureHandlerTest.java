/*
 * Tests TreqsInfrastructureHandler's tape-model and tape management against a real database:
 * creation, lookup, getOrCreateTape, and deletion with its cascade and orphan rules. Every test
 * runs between two full table cleanups, which lets tests reuse fixed names such as "newModel" and
 * "T10K-A". The model parameters start at the minimum allowed values, so they are valid by
 * construction, and the wrong-value cases step just outside each bound.
 */
package fr.seltatix.cc.storage.treqs2.core.handler;

import fr.seltatix.cc.storage.treqs2.core.TreqsDBException;
import fr.seltatix.cc.storage.treqs2.core.entity.TablesUtils;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TreqsInfrastructureHandlerTest {

    private static TreqsInfrastructureHandler m_tih;
    /**
     * Used as the in-range value when the other parameter is pushed out of range.
     */
    private static Integer maxParallelStaging = TreqsTapeModel.MAX_PARALLEL_STAGING_MIN_VALUE;
    private static Integer readingRate = TreqsTapeModel.READING_RATE_MIN_VALUE;

    @BeforeClass
    public static void init() throws Exception {
        EMFSingleton.getInstance().initDatabase();
        // The same handler instance serves every test; its state lives in the database, which is
        // cleaned around each test.
        m_tih = TreqsInfrastructureHandler.getInstance();
    }

    private void cleanDatabase() {
        // Called both before and after each test, so rows left by a failed test cannot leak into
        // the next one.
        TablesUtils.cleanTables();
    }

    @Before
    public void setUp() throws Exception {
        cleanDatabase();
    }

    @After
    public void tearDown() throws InterruptedException {
        cleanDatabase();
    }

    @Test(expected = NonexistentEntityException.class)
    public void newModel() throws Exception {
        // A newly created model must come back ENABLED.
        m_tih.createTapeModel(new TreqsTapeModel("newModel", maxParallelStaging, readingRate));
        TreqsTapeModel t = m_tih.getTapeModel("newModel");
        assertEquals(TreqsStatus.TapeModelStatus.ENABLED, t.getTapeModelStatus());
        m_tih.deleteTapeModel("newModel");
        // Only this lookup, after the delete, should throw the expected
        // NonexistentEntityException.
        m_tih.getTapeModel("newModel");
    }

    @Test(expected = PreexistingEntityException.class)
    public void newModelAlreadyExists() throws Exception {
        m_tih.createTapeModel(new TreqsTapeModel("newModel", maxParallelStaging, readingRate));
        // Only the name matters: a different max parallel staging value does not make the second
        // model distinct.
        m_tih.createTapeModel(new TreqsTapeModel("newModel", (maxParallelStaging + 1), readingRate));
    }

    @Test
    public void newModelWrongValues() throws Exception {
        // Each pair puts one parameter one step past its minimum or maximum while the other stays
        // valid.
        List<Integer[]> paramsList = new ArrayList<Integer[]>();
        paramsList.add(new Integer[]{TreqsTapeModel.MAX_PARALLEL_STAGING_MIN_VALUE - 1, readingRate});
        paramsList.add(new Integer[]{TreqsTapeModel.MAX_PARALLEL_STAGING_MAX_VALUE + 1, readingRate});
        paramsList.add(new Integer[]{maxParallelStaging, TreqsTapeModel.READING_RATE_MIN_VALUE - 1});
        paramsList.add(new Integer[]{maxParallelStaging, TreqsTapeModel.READING_RATE_MAX_VALUE + 1});

        for (Integer[] params : paramsList) {
            try {
                // The name can be reused because every create in this loop must fail.
                m_tih.createTapeModel(new TreqsTapeModel("newModel", params[0], params[1]));
                fail("Expected a TreqsDBException");
            } catch (TreqsDBException e) {
                // this is the expected behaviour
            }
        }
    }

    @Test
    public void newTapeOnNewModel() throws Exception {
        m_tih.createTapeModel(new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate));
        TreqsTape tape = new TreqsTape("newTape");
        // The model is a new object carrying only the name; after the reload, the tape must report
        // the stored model's name.
        tape.setTapeModel(new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate));
        m_tih.createTape(tape);

        tape = m_tih.getTape("newTape");
        assertEquals("T10K-A", tape.getTapeModel().getTapeModelName());
        // A newly created tape defaults to ENABLED.
        assertEquals(TreqsStatus.TapeStatus.ENABLED, tape.getTapeStatus());
    }

    @Test
    public void twoTapesSameModel() throws Exception {
        m_tih.createTapeModel(new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate));

        TreqsTape tape = new TreqsTape("firstTape");
        tape.setTapeModel(new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate));
        m_tih.createTape(tape);

        tape = new TreqsTape("secondTape");
        tape.setTapeModel(new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate));
        m_tih.createTape(tape);

        // Each tape came with its own model object, yet only one model is stored, so createTape
        // reuses the existing model by name.
        assertEquals(1, m_tih.getTapeModels().size());
        assertEquals(2, m_tih.getTapes().size());
    }

    /**
     * Any exception is accepted when a tape has no model.
     */
    @Test(expected = Exception.class)
    public void newTapeNoModel() throws Exception {
        m_tih.createTape(new TreqsTape("noModel"));
    }

    @Test(expected = TreqsDBException.class)
    public void getOrCreate() throws Exception {
        m_tih.createTapeModel(new TreqsTapeModel("newModel", maxParallelStaging, readingRate));
        // tape1 does not exist yet, so it is created on newModel and is then found by getTape.
        TreqsTape t = m_tih.getOrCreateTape("tape1", "newModel");
        assertEquals("tape1", t.getTapeName());
        t = m_tih.getTape("tape1");
        assertEquals("tape1", t.getTapeName());
        // tape1 already exists, so it is returned and the unknown model name "dummy" does not
        // cause an error.
        t = m_tih.getOrCreateTape("tape1", "dummy");
        assertEquals("tape1", t.getTapeName());
        // A new tape on a model that does not exist is the call expected to throw
        // TreqsDBException.
        t = m_tih.getOrCreateTape("tape2", "thisModelDoesNotExist");
        // TreqsDBException thrown
    }

    @Test
    public void deleteModelAndTapeOK() throws Exception {
        TreqsTapeModel tm = new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate);
        m_tih.createTapeModel(tm);
        TreqsTape tape = new TreqsTape("newTape");
        tape.setTapeModel(tm);
        m_tih.createTape(tape);
        // The tape has no files, so deleting its model succeeds and takes the tape with it.
        m_tih.deleteTapeModel("T10K-A");
        try {
            m_tih.getTapeModel("T10K-A");
            fail("Should get NonexistentEntityException");
        } catch (NonexistentEntityException nee) {
            // this is the expected behaviour
        }
        try {
            m_tih.getTape("newTape");
            fail("Should get NonexistentEntityException");
        } catch (NonexistentEntityException nee) {
            // this is the expected behaviour
        }
    }

    /**
     * A file on one tape blocks deletion of the model with IllegalOrphanException, and every tape
     * of the model stays.
     */
    @Test
    public void deleteModelButTapeUsed() throws Exception {
        TreqsTapeModel tm = new TreqsTapeModel("T10K-A", maxParallelStaging, readingRate);
        m_tih.createTapeModel(tm);

        TreqsTape freeTape = new TreqsTape("aFreeTape");
        freeTape.setTapeModel(tm);
        m_tih.createTape(freeTape);

        TreqsTape tape = new TreqsTape("newTape");
        tape.setTapeModel(tm);
        m_tih.createTape(tape);

        TreqsFileJpaController tfjc = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TreqsFile tf = new TreqsFile("newFile");
        tf.setTape(tape);
        // The file row links newTape to a file; aFreeTape has none, so only one of the model's two
        // tapes is in use.
        tfjc.create(tf);

        try {
            m_tih.deleteTapeModel("T10K-A");
            fail("Should get IllegalOrphanException");
        } catch (IllegalOrphanException ioe) {
            // this is the expected behaviour
        }
        // Counting both tapes, including aFreeTape, shows that the refused delete removed nothing.
        assertEquals(2, m_tih.getTapesOfModel("T10K-A").size());
    }

}
