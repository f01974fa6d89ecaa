/*
 * Exercises the tape-file dispatcher from a test thread: files built with a tape name, a position
 * and an offset are handed to dispatchTreqsFile, the test waits for the dispatcher's thread pool
 * to go idle, and then reads the per-tape map from getDispatchedFilesMap to check how many files
 * landed in each of three sets and in what order. Between batches some tests set a staging status
 * and a current staging position on a tape's dispatched-files object, so later batches are
 * expected in set2 or set3 instead of set1. Other tests cancel files with unDispatchTreqsFile,
 * capture the messages sent by a subclassed dispatcher, and run the cleaning task by hand to race
 * a dispatch against the removal of a queue. The static helpers for waiting, checking order,
 * counting, logging and timing all read that same map.
 */
package fr.seltatix.cc.storage.treqs2.core.dispatcher;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test methods run in name order, so the numeric prefixes fix the sequence test10, test11, test12,
 * test20, test30, test31. Renaming a test moves it in that sequence.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LonelyDispatcherTest {


    /**
     * Model name given as the first TreqsTapeModel constructor argument in every test that builds
     * a tape model.
     */
    private static final String TAPE_MODEL_T10KD = "T10K-D";
    static int TAPE_MODEL_MAX_PARALLEL_STAGING = 32; //32 pour T10KD
        
    /**
     * Passed as the third TreqsTapeModel argument in every test; like the staging limit above, it
     * is a mutable static rather than a constant.
     */
    static int TAPE_MODEL_READING_RATE = 200;
    /**
     * Single tape used by test10, test11 and test20; all their files go under this name, so the
     * map has one entry for them to inspect under this key.
     */
    private static final String TAPE_NAME_NR0 = "TapeNr0";

    /**
     * Tape of test31; waitUntilQueued looks only at the map entry for this name.
     */
    private static final String TAPE_NAME_NR1 = "TapeNr1";

    /**
     * Tape of test30, on which nothing is dispatched, so undispatching a file from it finds no
     * queue.
     */
    private static final String TAPE_NAME_NR2 = "TapeNr2";

    /**
     * Every file name is this prefix plus the file's position on tape, e.g. position 2345 gives
     * FileNr2345; test20 relies on this to rebuild the name of a file to cancel from its position
     * alone.
     */
    private static final String FILE_NAME_PREFIX = "FileNr";


    private static final Logger LOGGER = LoggerFactory.getLogger(LonelyDispatcherTest.class);

    public LonelyDispatcherTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     * Three files on one tape with no staging status set are expected to land together in set1,
     * ordered by position and offset.
     */
    @Test
    public void test10_dispatchTreqsFile() {

        Exception exception = null;

        try {
            LOGGER.info("test dispatchTreqsFile method with default StagingStatus = STAGING_NONE, stagingPositionOnTape = -1");

            int treqsFileMaxCount = 3;
            // Distinct positions make the order checked by checkOrder depend on position alone,
            // whatever random offsets the files get.
            List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFileMaxCount);
            LOGGER.info("Let's generate {} Treqsfile objects", treqsFileMaxCount);

            // The dispatcher is started before the first dispatch and shut down only after its
            // pool has gone idle; its map is still read after shutdown.
            LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
            dispatcher.startup();

            for (int randomNumber : randomDistinctNumbersList) {
                // A new tape model and tape object are built for each file; only the tape name is
                // shared, and the map is keyed by that name, so all three files are looked up
                // under TapeNr0.
                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                // nextInt(0, 99999) excludes its upper bound, so offsets fall in 0..99998.
                treqsFile.setOffsetPositionOnTape(BigInteger.valueOf(ThreadLocalRandom.current().nextInt(0, 99999)));
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                // The test treats dispatching as asynchronous: it polls the dispatcher's pool
                // before reading any set, since a file may not be placed yet when this call
                // returns.
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");
            waitEndOfProcessing(dispatcher);
            dispatcher.shutdown();

            //assertions
            Assert.assertEquals(treqsFileMaxCount, dispatcher.getDispatchedFilesMap().get(TAPE_NAME_NR0).getSet1().size());
            // With distinct positions, the set1 order comes down to position only; e.g. positions
            // 12, 40, 77 pass whatever their offsets.
            Assert.assertTrue(checkOrder(dispatcher.getDispatchedFilesMap()));

            logInfoToplevelMap(dispatcher.getDispatchedFilesMap());

        } catch (Exception ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }

        // AssertionError is not an Exception, so a failed assertion inside the try escapes the
        // catch and fails the test directly; only exceptions thrown by the dispatcher or the
        // helpers are caught, logged and then reported by this check.
        Assert.assertEquals(exception, null);

    }

    /**
     * Four batches on one tape, each placed below the previous one: the test expects batch one in
     * set1, batch two in set2 after STAGING_SET1 is set with a position inside batch one, batch
     * three in set3 after STAGING_SET2, and batch four also in set3 while STAGING_SET3 is in
     * force.
     */
    @Test
    public void test11_dispatchTreqsFile() {

        //test dispatchTreqsFile method this one tests the three different sets of treqfiles

        Exception exception = null;
        try {

            LOGGER.info("test dispatchTreqsFile method with default StagingStatus = STAGING_NONE, stagingPositionOnTape = -1");

            // Ranges fall from 3001..4000 down to 1..1000, so every file of a later batch sits
            // lower on the tape than all earlier ones, e.g. 3500, then 2500, then 1500, then 500;
            // the disjoint ranges also keep file names distinct across batches.
            List<Integer> randomDistinctNumbersList1 = UtilsForTests.getRandomDistinctNumbersList(3001, 4000, 3);
            LOGGER.info("randomDistinctNumbersList1: " + randomDistinctNumbersList1);
            List<Integer> randomDistinctNumbersList2 = UtilsForTests.getRandomDistinctNumbersList(2001, 3000, 3);
            LOGGER.info("randomDistinctNumbersList2: " + randomDistinctNumbersList2);

            List<Integer> randomDistinctNumbersList3 = UtilsForTests.getRandomDistinctNumbersList(1001, 2000, 3);
            LOGGER.info("randomDistinctNumbersList3: " + randomDistinctNumbersList3);

            List<Integer> randomDistinctNumbersList4 = UtilsForTests.getRandomDistinctNumbersList(1, 1000, 3);
            LOGGER.info("randomDistinctNumbersList4: " + randomDistinctNumbersList4);

            LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
            dispatcher.startup();

            //Step N°1, we fill in the first set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList1.size());
            // Placeholder only; it is overwritten with a real position before being given to the
            // dispatched-files object.
            int stagingCurrentPositionOnTape = -1;

            for (int randomNumber : randomDistinctNumbersList1) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            // The pool must be idle before the staging status changes; otherwise a file of this
            // batch still being placed could be routed under the new status.
            waitEndOfProcessing(dispatcher);

            // This one object is kept and read for the rest of the test, so the checks assume the
            // dispatcher keeps the same dispatched-files object for TapeNr0 while files are added.
            TreqsDispatchedFiles treqsDispatchedFiles = dispatcher.getDispatchedFilesMap().get(TAPE_NAME_NR0);
            Assert.assertEquals(randomDistinctNumbersList1.size(), treqsDispatchedFiles.getSet1().size());

            //Let's place the custom staging status
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_SET1);
            //The staging position is a random file of the set, so it is not always at the same place on the tape
            stagingCurrentPositionOnTape = randomDistinctNumbersList1.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList1.size()));
            LOGGER.info("stagingCurrentPositionOnTape= " + stagingCurrentPositionOnTape);
            // Status and position are set directly on the dispatched-files object, not through the
            // dispatcher; the next batch, all below this position, is expected in set2.
            treqsDispatchedFiles.setStagingCurrentPositionOnTape(stagingCurrentPositionOnTape);

            //Step N°2, we fill in the second set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList2.size());
            for (int randomNumber : randomDistinctNumbersList2) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);

                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            // Read after the wait; e.g. three files below a staging position of 3412 are expected
            // to make set2 hold exactly three.
            Assert.assertEquals(randomDistinctNumbersList2.size(), treqsDispatchedFiles.getSet2().size());

            //Let's place the custom staging status
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_SET2);
            //The staging position is a random file of the set, so it is not always at the same place on the tape
            stagingCurrentPositionOnTape = randomDistinctNumbersList2.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList2.size()));
            LOGGER.info("stagingCurrentPositionOnTape= " + stagingCurrentPositionOnTape);
            treqsDispatchedFiles.setStagingCurrentPositionOnTape(stagingCurrentPositionOnTape);

            //Step N°3, we fill in the third set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList3.size());
            for (int randomNumber : randomDistinctNumbersList3) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            // Batch three, dispatched while STAGING_SET2 was in force, is expected entirely in
            // set3, which holds three files at this point.
            Assert.assertEquals(randomDistinctNumbersList3.size(), treqsDispatchedFiles.getSet3().size());

            //Let's place the custom staging status
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_SET3);
            //Step N°4, we continue to fill in the third set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList4.size());

            // Batch four goes in under STAGING_SET3 with no new staging position; the final check
            // expects it appended to set3, giving 3 + 3 = 6 files there.
            for (int randomNumber : randomDistinctNumbersList4) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);

                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            // Shut down after the last wait; the map and its sets are still read and logged
            // afterwards.
            dispatcher.shutdown();

            logInfoToplevelMap(dispatcher.getDispatchedFilesMap());

            //Assertions
            Assert.assertEquals(randomDistinctNumbersList3.size() + randomDistinctNumbersList4.size(), treqsDispatchedFiles.getSet3().size());

            // set1 and set2 must be in strict position order and set3 in dispatching-date order,
            // the latter allowing equal timestamps.
            Assert.assertTrue(checkOrder(dispatcher.getDispatchedFilesMap()));

        } catch (Exception ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertEquals(exception, null);
    }

    /**
     * Twenty files spread at random over three tapes; only the total across all tapes is checked,
     * since each tape's share changes from run to run.
     */
    @Test
    public void test12_dispatchTreqsFile() {

        Exception exception = null;

        try {

            int treqsFilesMaxCount = 20;
            int treqsTapesMaxCount = 3;

            List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);
            LOGGER.info("Let's generate  {} files from {} tapes is over ", treqsFilesMaxCount, treqsTapesMaxCount);

            LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
            dispatcher.startup();

            for (int randomNumber : randomDistinctNumbersList) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTape = new TreqsTape();
                // nextInt(1, 3 + 1) picks 1, 2 or 3, so names are TapeNr1 to TapeNr3 and never the
                // TapeNr0 used by the single-tape tests.
                treqsTape.setTapeName("TapeNr" + ThreadLocalRandom.current().nextInt(1, 3 + 1));
                treqsTape.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTape);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);

                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            // getTreqsFilesCount sums over every tape in the map, so the expected 20 holds only if
            // no files from earlier tests remain in it at this point.
            dispatcher.shutdown();

            //assertions
            Assert.assertEquals(randomDistinctNumbersList.size(), getTreqsFilesCount(dispatcher.getDispatchedFilesMap()));

        } catch (Exception ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }

        Assert.assertEquals(exception, null);

    }

    /**
     * Fills the three sets exactly as test11 does, then cancels one file from each of the four
     * batches and expects set1 and set2 to lose one file each and set3 to lose two.
     */
    @Test
    public void test20_unDispatchTreqsFile() {

        Exception exception = null;
        try {

            LOGGER.info("test unDispatchTreqsFile");

            List<Integer> randomDistinctNumbersList1 = UtilsForTests.getRandomDistinctNumbersList(3001, 4000, 3);
            LOGGER.info("randomDistinctNumbersList1: " + randomDistinctNumbersList1);

            List<Integer> randomDistinctNumbersList2 = UtilsForTests.getRandomDistinctNumbersList(2001, 3000, 3);
            LOGGER.info("randomDistinctNumbersList2: " + randomDistinctNumbersList2);

            List<Integer> randomDistinctNumbersList3 = UtilsForTests.getRandomDistinctNumbersList(1001, 2000, 3);
            LOGGER.info("randomDistinctNumbersList3: " + randomDistinctNumbersList3);

            List<Integer> randomDistinctNumbersList4 = UtilsForTests.getRandomDistinctNumbersList(1, 1000, 3);
            LOGGER.info("randomDistinctNumbersList4: " + randomDistinctNumbersList4);

            LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
            dispatcher.startup();

            //Step N°1, we fill in the first set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList1.size());
            int stagingCurrentPositionOnTape = -1;

            for (int randomNumber : randomDistinctNumbersList1) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            // Fetched once after the first batch and used for every staging change and every later
            // size check.
            TreqsDispatchedFiles treqsDispatchedFiles = dispatcher.getDispatchedFilesMap().get(TAPE_NAME_NR0);

            //Let's place the custom staging status
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_SET1);
            //The staging position is a random file of the set, so it is not always at the same place on the tape
            

            int index = ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList1.size());
            LOGGER.info("index= " + index);
            // The index is logged on its own so a failing run shows which file of batch one served
            // as the staging position.
            stagingCurrentPositionOnTape = randomDistinctNumbersList1.get(index);
            LOGGER.info("stagingCurrentPositionOnTape= " + stagingCurrentPositionOnTape);
            treqsDispatchedFiles.setStagingCurrentPositionOnTape(stagingCurrentPositionOnTape);

            //Step N°2, we fill in the second set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList2.size());
            for (int randomNumber : randomDistinctNumbersList2) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            //Let's place the custom staging status
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_SET2);
            //The staging position is a random file of the set, so it is not always at the same place on the tape
            
            stagingCurrentPositionOnTape = randomDistinctNumbersList2.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList2.size()));
            LOGGER.info("stagingCurrentPositionOnTape= " + stagingCurrentPositionOnTape);
            treqsDispatchedFiles.setStagingCurrentPositionOnTape(stagingCurrentPositionOnTape);

            //Step N°3, we fill in the third set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList3.size());
            for (int randomNumber : randomDistinctNumbersList3) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            //Let's place the custom staging status
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_SET3);
            //Step N°4, we continue to fill in the third set
            //-------------------------------------------------------------------
            LOGGER.info("Let's generate {} Treqsfile objects", randomDistinctNumbersList4.size());

            for (int randomNumber : randomDistinctNumbersList4) {

                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                TreqsTape treqsTapeNr0 = new TreqsTape();
                treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
                treqsTapeNr0.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTapeNr0);
                treqsFile.setPositionOnTape(randomNumber);
                treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                
                dispatcher.dispatchTreqsFile(treqsFile);
            }

            LOGGER.info("Waiting termination of dispatching process");

            waitEndOfProcessing(dispatcher);

            //Assertions before cancelling
            Assert.assertEquals(randomDistinctNumbersList1.size(), treqsDispatchedFiles.getSet1().size());
            Assert.assertEquals(randomDistinctNumbersList2.size(), treqsDispatchedFiles.getSet2().size());
            // Counts before cancelling: 3 in set1, 3 in set2 and 6 in set3, the baseline for the
            // minus-one and minus-two checks below.
            Assert.assertEquals(randomDistinctNumbersList3.size() + randomDistinctNumbersList4.size(), treqsDispatchedFiles.getSet3().size());

            //Step N°5, let's cancel a treqsfile from the set N°1, a treqsfile from the set N°2 and two treqsFiles from the set N°3
            //-------------------------------------------------------------------
            TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

            // The cancel requests share one new tape object named TapeNr0; the dispatcher has to
            // reach the existing queue through the name alone.
            TreqsTape treqsTapeNr0 = new TreqsTape();
            treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
            treqsTapeNr0.setTapeModel(treqsTapeModel);

            // Each cancel request is a fresh TreqsFile carrying only the tape and a file name,
            // with no position or offset, so the queued file cannot be the same object and has to
            // be matched through these fields.
            TreqsFile treqsFileToCancel1 = new TreqsFile();
            treqsFileToCancel1.setTape(treqsTapeNr0);
            treqsFileToCancel1.setFilename(FILE_NAME_PREFIX + (randomDistinctNumbersList1.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList1.size()))));

            TreqsFile treqsFileToCancel2 = new TreqsFile();
            treqsFileToCancel2.setTape(treqsTapeNr0);
            treqsFileToCancel2.setFilename(FILE_NAME_PREFIX + (randomDistinctNumbersList2.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList2.size()))));

            TreqsFile treqsFileToCancel3 = new TreqsFile();
            treqsFileToCancel3.setTape(treqsTapeNr0);
            treqsFileToCancel3.setFilename(FILE_NAME_PREFIX + (randomDistinctNumbersList3.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList3.size()))));

            TreqsFile treqsFileToCancel4 = new TreqsFile();
            treqsFileToCancel4.setTape(treqsTapeNr0);
            treqsFileToCancel4.setFilename(FILE_NAME_PREFIX + (randomDistinctNumbersList4.get(ThreadLocalRandom.current().nextInt(0, randomDistinctNumbersList4.size()))));

            // The staging status is cleared before cancelling, so the removals run with no set
            // marked as being staged.
            treqsDispatchedFiles.setStagingStatus(TreqsDispatchedFiles.StagingStatus.STAGING_NONE);

            dispatcher.unDispatchTreqsFile(treqsFileToCancel1);
            dispatcher.unDispatchTreqsFile(treqsFileToCancel2);
            dispatcher.unDispatchTreqsFile(treqsFileToCancel3);
            dispatcher.unDispatchTreqsFile(treqsFileToCancel4);

            // As after dispatching, the test waits for the pool to go idle before counting.
            waitEndOfProcessing(dispatcher);

            dispatcher.shutdown();

            //Assertions
            Assert.assertEquals(randomDistinctNumbersList1.size() - 1, treqsDispatchedFiles.getSet1().size());

            // One file is cancelled per batch, so exactly one leaves set2 and, in the next check,
            // two leave set3, one from batch three and one from batch four.
            Assert.assertEquals(randomDistinctNumbersList2.size() - 1, treqsDispatchedFiles.getSet2().size());

            Assert.assertEquals(randomDistinctNumbersList3.size() + randomDistinctNumbersList4.size() - 2, treqsDispatchedFiles.getSet3().size());

            
            Assert.assertTrue(checkOrder(dispatcher.getDispatchedFilesMap()));
            

        } catch (Exception ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }

        Assert.assertEquals(exception, null);

    }

    /**
     * Times dispatching for growing batch sizes, from 100 up to 10000 files over 20 tapes, and
     * reports the spread of dispatching dates for each size on both the log and standard output.
     */
    public void benchDispatching() {

        Exception exception = null;
        try {
            int treqsFilesMaxCount;
            int treqsTapesMaxCount = 20;
            final int[] benchFileCounts = {100, 1000, 2000, 5000, 10000};

            for (int i = 0; i < benchFileCounts.length; i++) {

                treqsFilesMaxCount = benchFileCounts[i];

                LOGGER.info("Benching dispathing process for {} from {} tapes ", treqsFilesMaxCount, treqsTapesMaxCount);

                List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);
                LOGGER.info("Let's generate  {} files from {} tapes is over ", treqsFilesMaxCount, treqsTapesMaxCount);
                // startup is called at the top of each round, and shutdown is never called in this
                // method.
                LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
                dispatcher.startup();

                for (int randomNumber : randomDistinctNumbersList) {

                    TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

                    TreqsTape treqsTape = new TreqsTape();
                    // nextInt(1, treqsTapesMaxCount + 1) spreads files over TapeNr1 to TapeNr20.
                    treqsTape.setTapeName("TapeNr" + ThreadLocalRandom.current().nextInt(1, treqsTapesMaxCount + 1));
                    treqsTape.setTapeModel(treqsTapeModel);

                    TreqsFile treqsFile = new TreqsFile();
                    treqsFile.setTape(treqsTape);
                    treqsFile.setPositionOnTape(randomNumber);
                    treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
                    treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);
                    
                    dispatcher.dispatchTreqsFile(treqsFile);
                }

                LOGGER.info("Waiting termination of dispatching process");

                waitEndOfProcessing(dispatcher);

                // The duration spans every file in the map, from earliest to latest dispatching
                // date, rather than timing this round's calls on the wall clock.
                long duration = getTreqsFileDispatchingDuration(dispatcher.getDispatchedFilesMap());
                LOGGER.info("Dispathing of {} files from {} tapes tooks {} ms", treqsFilesMaxCount, treqsTapesMaxCount, duration);
                System.out.println("Dispathing of " + treqsFilesMaxCount + " files from " + treqsTapesMaxCount + "  tapes tooks " + duration + " ms");

            }
        } catch (Exception ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }

        Assert.assertEquals(exception, null);

    }

    /**
     * A failed undispatch (no queue for the tape) is reported for that file and tape, as FAILED.
     */
    @Test
    public void test30_failureNamesTheFile() {
        // CopyOnWriteArrayList lets the overriding sendMessage add from whichever thread calls it
        // while the test thread reads the list afterwards.
        final List<TreqsFile> sent = new CopyOnWriteArrayList<>();
        // An anonymous subclass replaces sendMessage so each outgoing message is captured instead
        // of sent; this dispatcher is built directly, and startup is not called before the
        // undispatch.
        LonelyDispatcher dispatcher = new LonelyDispatcher() {
            @Override
            protected void sendMessage(TreqsFile treqsFile) {
                sent.add(treqsFile);
            }
        };
        TreqsTape treqsTape = new TreqsTape(TAPE_NAME_NR2);
        TreqsFile treqsFile = new TreqsFile(FILE_NAME_PREFIX + 0);
        treqsFile.setTape(treqsTape);
        // Nothing was ever dispatched on TapeNr2, so this undispatch has no queue to remove the
        // file from.
        dispatcher.unDispatchTreqsFile(treqsFile);
        waitEndOfProcessing(dispatcher);
        dispatcher.shutdown();

        Assert.assertEquals(1, sent.size());
        Assert.assertEquals(FILE_NAME_PREFIX + 0, sent.get(0).getFilename());
        Assert.assertEquals(TAPE_NAME_NR2, sent.get(0).getTape().getTapeName());
        Assert.assertEquals(TreqsStatus.FileSubStatus.FAILED, sent.get(0).getFileSubStatus());
    }

    /**
     * A file dispatched on an ENDED tape while the cleaner removes that tape's queue is kept.
     */
    @Test
    public void test31_dispatchWhileCleaning() throws Exception {
        // Uses the dispatcher from getInstance but runs its CleaningTask by hand on the test
        // thread, so the test controls exactly when the cleaner reads a tape's status.
        final LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
        dispatcher.startup();
        TreqsTape treqsTape = new TreqsTape(TAPE_NAME_NR1);
        treqsTape.setTapeModel(new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE));
        final TreqsFile treqsFile = new TreqsFile(FILE_NAME_PREFIX + 1);
        treqsFile.setTape(treqsTape);
        treqsFile.setPositionOnTape(1);
        treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
        // The test thread plays the cleaner, since CleaningTask.run() is called directly on it
        // below.
        final Thread cleaner = Thread.currentThread();
        // This dispatched-files object injects a dispatch from inside the status getter: when the
        // cleaner thread reads ENDED, the file is dispatched and the getter blocks up to 1000 ms
        // until the map shows one file queued for TapeNr1, and only then returns ENDED to the
        // cleaner.
        TreqsDispatchedFiles ended = new TreqsDispatchedFiles(treqsTape) {
            @Override
            public TreqsStatus.DispatchedFilesStatus getDispatchedFilesStatus() {
                TreqsStatus.DispatchedFilesStatus status = super.getDispatchedFilesStatus();
                // The thread check keeps status reads from any other thread, such as the
                // dispatcher's pool, from triggering the injected dispatch.
                if (Thread.currentThread() == cleaner && status == TreqsStatus.DispatchedFilesStatus.ENDED) {
                    // the file comes between the cleaner's look at the status and its removal
                    dispatcher.dispatchTreqsFile(treqsFile);
                    // The result is ignored; the getter goes on after at most 1000 ms either way,
                    // and the final assertion decides the outcome.
                    waitUntilQueued(dispatcher, 1000);
                }
                return status;
            }
        };
        // Set through the real setter before the object goes into the map, so the cleaner sees an
        // ended tape.
        ended.setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
        // Put straight into the dispatcher's map under TapeNr1, bypassing dispatchTreqsFile, so
        // the tape's queue exists before the cleaner runs.
        dispatcher.getDispatchedFilesMap().put(TAPE_NAME_NR1, ended);
        // dispatcher.new builds the cleaning task as an inner instance bound to this dispatcher;
        // run() executes synchronously on the test thread.
        dispatcher.new CleaningTask().run();
        // Passes only if, within 5000 ms of cleaning, TapeNr1 has a dispatched-files entry holding
        // exactly one file, meaning the file dispatched during the cleaner's status check was not
        // lost along with the removed queue.
        Assert.assertTrue(waitUntilQueued(dispatcher, 5000));
    }

    /**
     * Polls the map entry for TapeNr1 every 10 ms and returns true once it exists and holds
     * exactly one file, or false when the deadline passes or the sleep is interrupted. The tape
     * name is fixed, so only test31 uses it.
     */
    private static boolean waitUntilQueued(LonelyDispatcher dispatcher, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            TreqsDispatchedFiles queue = dispatcher.getDispatchedFilesMap().get(TAPE_NAME_NR1);
            // A null entry means the tape has no queue at that moment; a count above one is not
            // taken as queued.
            if (queue != null && queue.getTreqsFileCount() == 1) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Waits until the dispatching threads pool of the dispatcher has no more
     * active threads
     *
     * @param dispatcher the dispatcher to wait for
     */
    public static void waitEndOfProcessing(LonelyDispatcher dispatcher) {
        // Waits in two phases: first sleeps in 1 s steps while the pool reports active threads,
        // stopping early on interrupt, then samples every 200 ms until it has seen five idle
        // readings.
        boolean interrupted = false;
        // A single zero reading is not taken as the end of processing; the second phase samples
        // again.
        while ((dispatcher.getDispatchedThreadsPoolActiveCount()) > 0 && !interrupted) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }

        // The idle readings need not come in a row, because a busy reading does not reset
        // checkCount; this phase lasts at least 1 s (5 × 200 ms), e.g. idle, busy, idle, idle,
        // idle, idle takes six samples or 1.2 s.
        int checkCount = 0;
        while (checkCount < 5) {
            //little sleep, to check again if still no task are executed
            try {
                // An interrupt here is swallowed and sampling goes on.
                Thread.sleep(200);
            } catch (InterruptedException ex) {
            }
            if ((dispatcher.getDispatchedThreadsPoolActiveCount()) == 0) {
                checkCount++;
            }
        }

    }

    /**
     * Checks that set1 and set2 of each tape are ordered by position and
     * offset on tape, and that set3 is ordered by dispatching date
     *
     * @param dispatchedFilesMap the dispatched files grouped by tape name
     * @return true if all sets are correctly ordered
     */
    public static boolean checkOrder(ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap) {     
        //pointteur on group tapes & associated set1
        for (Map.Entry<String, TreqsDispatchedFiles> entry : dispatchedFilesMap.entrySet()) {
            // Each tape's three sets are checked on their own; the trackers restart for every set
            // and tape, so order is never compared across them.
            TreqsDispatchedFiles treqsDispatchedFiles = entry.getValue();
            
            // Starting at Long.MIN_VALUE lets the first file of a set pass whatever its position
            // and offset.
            long previous_FPOT = Long.MIN_VALUE;
            long previous_Offset = Long.MIN_VALUE;
            long previous_DispatchingDate;
            
            //pointteur on each treqsfile 
            for (TreqsFile treqsFile : treqsDispatchedFiles.getSet1()) {
                // Strict lexicographic order on (position, offset): a file passes if its position
                // is higher, or equal with a higher offset. E.g. (5, 10) then (5, 12) passes, (5,
                // 12) then (5, 12) fails as a duplicate, and (7, 0) after (5, 12) passes.
                // Positions are compared through intValue().
                boolean isOrderCorrect = (previous_FPOT < treqsFile.getPositionOnTape().intValue())
                                          || ((previous_FPOT == treqsFile.getPositionOnTape().intValue())
                                              && (previous_Offset < treqsFile.getOffsetPositionOnTape().longValue()));
                if (!isOrderCorrect) {
                    LOGGER.error("previous_FPOT {} , positionOnTape {}, previous_Offset {}, offsetPositionOnTape {} ",
                                 previous_FPOT,
                                 treqsFile.getPositionOnTape(),
                                 previous_Offset,
                                 treqsFile.getOffsetPositionOnTape().longValue());
                    return false;
                }
                previous_FPOT = treqsFile.getPositionOnTape().intValue();
                previous_Offset = treqsFile.getOffsetPositionOnTape().longValue();
            }

            // The same strict (position, offset) check runs for set2, restarted from the lowest
            // values.
            previous_FPOT = Long.MIN_VALUE;
            previous_Offset = Long.MIN_VALUE;
            //pointteur on each treqsfile 
            for (TreqsFile treqsFile : treqsDispatchedFiles.getSet2()) {
                boolean isOrderCorrect = (previous_FPOT < treqsFile.getPositionOnTape().intValue())
                                          || ((previous_FPOT == treqsFile.getPositionOnTape().intValue())
                                              && (previous_Offset < treqsFile.getOffsetPositionOnTape().longValue()));
                if (!isOrderCorrect) {
                    LOGGER.error("previous_FPOT {} , positionOnTape {}, previous_Offset {}, offsetPositionOnTape {} ",
                                 previous_FPOT,
                                 treqsFile.getPositionOnTape(),
                                 previous_Offset,
                                 treqsFile.getOffsetPositionOnTape().longValue());
                    return false;
                }
                previous_FPOT = treqsFile.getPositionOnTape().intValue();
                previous_Offset = treqsFile.getOffsetPositionOnTape().longValue();
            }
                        
            
            // set3 is checked on dispatching date alone and allows equal dates, e.g. 1000, 1000,
            // 1005 passes while 1005 then 1000 fails; unlike the set1 and set2 checks, it returns
            // false without logging.
            previous_DispatchingDate = Long.MIN_VALUE;
            //pointteur on each treqsfile 
            for (TreqsFile treqsFile : treqsDispatchedFiles.getSet3()) {
                boolean isOrderCorrect = (previous_DispatchingDate <= treqsFile.getDispatchingDate().getTime());
                if (!isOrderCorrect) {
                    return false;
                }
                previous_DispatchingDate = treqsFile.getDispatchingDate().getTime();
            }
            
        }
        // An empty map, or tapes with empty sets, pass.
        return true;
    }
    /**
     * Total file count over every tape, adding the sizes of the three sets of each entry; the
     * total is logged and returned.
     */
    public static int getTreqsFilesCount(ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap) {
        int thesize = 0;
        for (Map.Entry<String, TreqsDispatchedFiles> entry : dispatchedFilesMap.entrySet()) {
            TreqsDispatchedFiles treqsDispatchedFiles = entry.getValue();
            if (treqsDispatchedFiles != null) {
                thesize += treqsDispatchedFiles.getSet1().size()
                               + treqsDispatchedFiles.getSet2().size()
                               + treqsDispatchedFiles.getSet3().size();
            }
        }
        LOGGER.info("From getTreqsFilesDispatchedCount , thesize = " + thesize);
        return thesize;
    }

    /**
     * returns a string from the treqs fields which is ready for display it
     * should be used in a inner logging process for debugging purposes
     *
     * @param treqsFile the file to describe
     * @return the fields of the file, one per line
     */
    static String getTreqsFileContent(TreqsFile treqsFile) {
        StringBuilder sb = new StringBuilder();
        // Each field is preceded by a newline and the string ends with one, so it starts on a
        // fresh line inside a log message; null fields print as null through append, but the
        // file's tape itself must be set.
        sb
            .append("\n").append("TapeName ").append(treqsFile.getTape().getTapeName())
            .append("\n").append("Filename ").append(treqsFile.getFilename())
            .append("\n").append("FileStatus ").append(treqsFile.getFileStatus())
            .append("\n").append("FileSubStatus ").append(treqsFile.getFileSubStatus())
            .append("\n").append("DispatchingDate ").append(treqsFile.getDispatchingDate())
            .append("\n").append("EndedDate ").append(treqsFile.getEndedDate())
            .append("\n");

        return sb.toString();
    }    
    /**
     * Logs three lines per tape, one per set, listing each file's name, position, offset and
     * dispatching date in the set's iteration order.
     */
    public static void logInfoToplevelMap(ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap) {

        // Created per call rather than shared, since SimpleDateFormat is not thread-safe; it shows
        // only the time of day, down to milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

        //pointteur on group tapes & associated set1
        for (Map.Entry<String, TreqsDispatchedFiles> entry : dispatchedFilesMap.entrySet()) {
            TreqsDispatchedFiles treqsDispatchedFiles = entry.getValue();
            // set1 and set2 are skip-list sets, so they are listed in their sort order; set3 is a
            // queue, listed in insertion order.
            ConcurrentSkipListSet<TreqsFile> set = treqsDispatchedFiles.getSet1();
            StringBuilder sb = new StringBuilder();
            sb.append("From set1 : ");
            sb.append(" Tapename=").append(treqsDispatchedFiles.getTreqsTape().getTapeName());
            // format throws on a null date, so the tape's dispatching start date and each listed
            // file's dispatching date must be set before this is called.
            sb.append(" DispatchingStartDate=").append(sdf.format(treqsDispatchedFiles.getDispatchingStartDate()));

            sb.append(" Size=").append(set.size());            

            //pointteur on each treqsfile 
            for (TreqsFile treqsFile : set) {           
                sb
                    .append(", filename=").append(treqsFile.getFilename())
                    .append(" (FPOT=").append(treqsFile.getPositionOnTape())
                    .append(" (Offset=").append(treqsFile.getOffsetPositionOnTape())
                    .append(" DispatchingDate=").append(sdf.format(treqsFile.getDispatchingDate()))
                    .append(")");
            }
            LOGGER.info(sb.toString());

            set = treqsDispatchedFiles.getSet2();
            // The builder is cleared and reused for the set2 line.
            sb.setLength(0);
            sb.append("From set2 : ");
            sb.append(" Tapename=").append(treqsDispatchedFiles.getTreqsTape().getTapeName());
            sb.append(" DispatchingStartDate=").append(sdf.format(treqsDispatchedFiles.getDispatchingStartDate()));
            sb.append(" Size=").append(set.size());

            //pointteur on each treqsfile 
            for (TreqsFile treqsFile : set) {           
                sb
                    .append(", filename=").append(treqsFile.getFilename())
                    .append(" (FPOT=").append(treqsFile.getPositionOnTape())
                    .append(" (Offset=").append(treqsFile.getOffsetPositionOnTape())
                    .append(" DispatchingDate=").append(sdf.format(treqsFile.getDispatchingDate()))
                    .append(")");
            }
            LOGGER.info(sb.toString());

            // set3 has a different type from the two sorted sets, so it gets its own variable
            // instead of reusing set.
            ConcurrentLinkedQueue<TreqsFile> set3 = treqsDispatchedFiles.getSet3();
            sb.setLength(0);
            sb.append("From set3 : ");
            sb.append(" Tapename=").append(treqsDispatchedFiles.getTreqsTape().getTapeName());
            sb.append(" DispatchingStartDate=").append(sdf.format(treqsDispatchedFiles.getDispatchingStartDate()));
            sb.append(" Size=").append(set3.size());

            //pointteur on each treqsfile 
            for (TreqsFile treqsFile : set3) {           
                sb
                    .append(", filename=").append(treqsFile.getFilename())
                    .append(" (FPOT=").append(treqsFile.getPositionOnTape())
                    .append(" (Offset=").append(treqsFile.getOffsetPositionOnTape())
                    .append(" DispatchingDate=").append(sdf.format(treqsFile.getDispatchingDate()))
                    .append(")");
            }
            LOGGER.info(sb.toString());
        }
    }
    
    /**
     * Returns, in milliseconds, the spread between the earliest and latest dispatching date across
     * all sets of all tapes; with a single file it is 0.
     */
    public static long getTreqsFileDispatchingDuration(ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap) {
        // With no files at all, both extremes keep their start values and Long.MIN_VALUE -
        // Long.MAX_VALUE overflows to 1, so an empty map yields 1.
        long min_date = Long.MAX_VALUE;
        long max_date = Long.MIN_VALUE;
        for (Map.Entry<String, TreqsDispatchedFiles> entry : dispatchedFilesMap.entrySet()) {
            TreqsDispatchedFiles value = entry.getValue();

            //from set1 we get the min and max dispatchingDate values
            for (TreqsFile treqsFile : value.getSet1()) {
                min_date = Math.min(min_date, treqsFile.getDispatchingDate().getTime());
                max_date = Math.max(max_date, treqsFile.getDispatchingDate().getTime());
            }
            //from set2 we get the min and max dispatchingDate values
            for (TreqsFile treqsFile : value.getSet2()) {
                min_date = Math.min(min_date, treqsFile.getDispatchingDate().getTime());
                max_date = Math.max(max_date, treqsFile.getDispatchingDate().getTime());
            }
            //from set3 we get the min and max dispatchingDate values
            for (TreqsFile treqsFile : value.getSet3()) {
                min_date = Math.min(min_date, treqsFile.getDispatchingDate().getTime());
                max_date = Math.max(max_date, treqsFile.getDispatchingDate().getTime());
            }            
    
        }
        //now we can get the duration of dispatching for all tapes / treqsfiles 
        return max_date - min_date;
    }    
}
