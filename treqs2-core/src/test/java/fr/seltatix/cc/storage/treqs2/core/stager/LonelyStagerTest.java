/*
 * Functional tests drive the LonelyStager instance against SimulatedHPSS rather than a real HPSS.
 * Each test builds TreqsFile objects in memory and groups them by tape name into
 * TreqsDispatchedFiles, either by hand in a ConcurrentHashMap or through LonelyDispatcher. That
 * map goes to the stager with init, always before setup, startup or doAction. Staging is then
 * driven in one of three ways: calling a task's call() directly, looping doWait and doAction by
 * hand, or startup plus doNotify. Shared static helpers poll the staging pool's active thread
 * count until it stays at zero, and check that every per-tape set ended empty.
 */
package fr.seltatix.cc.storage.treqs2.core.stager;

import fr.seltatix.cc.storage.treqs2.core.dispatcher.LonelyDispatcher;
import fr.seltatix.cc.storage.treqs2.core.dispatcher.LonelyDispatcherTest;
import fr.seltatix.cc.storage.treqs2.core.dispatcher.UtilsForTests;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSException;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.SimulatedHPSS;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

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
 * This test class contains some functional tests.
 * These tests relies on SimulatedHPSS instead of on Real Hpss
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LonelyStagerTest {
    /**
     * Tests run in ascending name order: test1_, test2_, test3_, test5_, test6_, test7, test8,
     * then test9_.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LonelyStagerTest.class);
    
    private static final String TAPE_MODEL_T10KB = "T10K-B";
    private static final String TAPE_MODEL_T10KC = "T10K-C";
    private static final String TAPE_MODEL_T10KD = "T10K-D";
    /**
     * Fixed tape names. The random names built elsewhere as "TapeNr" + n have the same form, so
     * they fall on the same map keys when n matches.
     */
    private static final String TAPE_NAME_NR0     = "TapeNr0";
    private static final String TAPE_NAME_NR1     = "TapeNr1";
    private static final String TAPE_NAME_NR2     = "TapeNr2";
    private static final String TAPE_NAME_NR3     = "TapeNr3";
    /**
     * Each filename is this prefix plus a number: the file's position on tape in most tests, or
     * the loop index in test2. Because the numbers drawn are distinct, every name is unique within
     * a run.
     */
    private static final String FILE_NAME_PREFIX = "FileNr";
        
    
    /**
     * Per-model cap on simultaneous staging, given to most TreqsTapeModel instances here. test3
     * uses 3 and 5 instead, and test5 uses 100. test1 and test2 also pass it to the
     * SimultaneousStagingCount they register by hand, so that count matches the model's limit.
     */
    static int TAPE_MODEL_MAX_PARALLEL_STAGING = 8 ;
    /**
     * Passed unchanged as the reading rate of every TreqsTapeModel built in this class, including
     * those whose timeouts test99 logs.
     */
    static int TAPE_MODEL_READING_RATE = 200 ;

    public LonelyStagerTest() {
    }
    
    @BeforeClass
    public static void setUpClass() {
    }
    
    @AfterClass
    public static void tearDownClass() {
    }
    
    /**
     * Nothing is reset before or after a test. Any state kept by the instances that getInstance()
     * returns carries over from one test to the next in the fixed name order.
     */
    @Before
    public void setUp() {
    }
    
    @After
    public void tearDown() {
    }


    /**
     * Description:
     * 
     * Check Staging using SimulatedHPSS
     */
    @Test 
    public void test1_FileStagingTask() {
        // Exceptions are caught, logged and held, so the test fails at assertNull. An
        // AssertionError from the checks inside the try is an Error, not an Exception, so it
        // escapes the catch and fails the test directly.
        Exception exception = null;
        
        try {
            TreqsTape treqsTape = new TreqsTape();
            treqsTape.setTapeName(TAPE_NAME_NR0);
            treqsTape.setTapeModel(new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE));

            TreqsFile treqsFile = new TreqsFile(FILE_NAME_PREFIX+0);
            treqsFile.setTape(treqsTape);
            treqsFile.setFilesize(         BigInteger.valueOf(123456));

            // init gets null because no dispatched-files map is used. The test runs one
            // StagingFileTask by hand instead of a stager pass.
            LonelyStager stager = LonelyStager.getInstance();
            stager.init(null);
            // Registers a count for the T10K-D model name, capped at
            // TAPE_MODEL_MAX_PARALLEL_STAGING. putIfAbsent leaves an entry already in the map
            // untouched, for example one an earlier run left in the shared stager.
            stager.getSimultaneousStagingCountMap().putIfAbsent(
                    treqsTape.getTapeModel().getTapeModelName(),  
                    stager.new SimultaneousStagingCount(treqsTape.getTapeModel().getTapeModelName(), TAPE_MODEL_MAX_PARALLEL_STAGING)
            );

            // StagingFileTask is an inner class of Stager, so it is created through the stager
            // instance. It is given the SimulatedHPSS instance and the single file to stage.
            Stager.StagingFileTask fileStagingTask = stager.new StagingFileTask(SimulatedHPSS.getInstance(), treqsFile);
            
            // call() runs on the test thread. Its result replaces the local reference, so the
            // checks below read the file the task returned.
            treqsFile = fileStagingTask.call();

            // The long arguments widen to assertEquals(double, double, double), so the third
            // argument is a tolerance. Both end dates must lie within 5000 ms of now: an end 1200
            // ms ago passes, one 6 s ago fails.
            Date today = Calendar.getInstance().getTime();  
            // Check that file was staged now
            Assert.assertEquals( treqsFile.getEndStagingDate().getTime(), today.getTime(), 5 * 1000);
            Assert.assertEquals( treqsFile.getEndedDate().getTime(),      today.getTime(), 5 * 1000);

            // The comparison is strict, so a start and end in the same millisecond fail this
            // check.
            Assert.assertTrue( treqsFile.getStartStagingDate().getTime() < treqsFile.getEndStagingDate().getTime());

            // A successful stage leaves status ENDED with sub-status STAGED, the same sub-status
            // test9 checks on its file.
            Assert.assertEquals( treqsFile.getFileStatus(),    TreqsStatus.FileStatus.ENDED  );
            Assert.assertEquals( treqsFile.getFileSubStatus(), TreqsStatus.FileSubStatus.STAGED  );
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            exception = ex;
        }
        Assert.assertNull(exception);
    }
      
    /**
     * Description:
     *
     * Stage 5 Files that are on same tape
     * (which tape model is T10K-D). The
     * maximum simultaneous staging for that model is
     * TAPE_MODEL_MAX_PARALLEL_STAGING
     */
    @Test
    public void test2_TapeStagingTask(){
        Exception exception = null;
        try {
            /********************************************************
             * Creation of the tape TapeNr0
             ********************************************************/
            TreqsTape treqsTapeNr0 = new TreqsTape(TAPE_NAME_NR0);
            treqsTapeNr0.setTapeModel( new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE));
            /*
             * Creation of an empty TreqsDispatchedFiles,
             * Tape is attached to TreqsDispatchedFiles
             */
            TreqsDispatchedFiles tdf = new TreqsDispatchedFiles( treqsTapeNr0);
            /********************************************************
             * Creation of five TreqsFiles
             ********************************************************/
            int    treqsFilesMaxCount =  5;
            // 200 * 1024 * 1024 = 209715200 is computed in int. It fits below Integer.MAX_VALUE
            // before widening to long, so each file is 200 MB.
            long   fileSize = 200 * 1024 * 1024;                                     // Size of Files
            // Unseeded Random, so the positions change from run to run.
            Random rand = new Random();

            // One model instance is shared by all five tape objects below. Its name is the key of
            // the count registered after the loop.
            TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);

            // Each file gets its own TreqsTape object, all named TapeNr0, so the files share a
            // tape by name only. All five go into tdf, the set for TapeNr0.
            for (int i = 0; i < treqsFilesMaxCount; i++) {               
                TreqsTape treqsTape = new TreqsTape();
                treqsTape.setTapeName( TAPE_NAME_NR0);
                treqsTape.setTapeModel(treqsTapeModel);

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTape);

                treqsFile.setFilename(       FILE_NAME_PREFIX+i);
                treqsFile.setFilesize(       BigInteger.valueOf(fileSize));
                // nextInt(999999) excludes its bound, so positions run from 0 to 999998. Two files
                // can draw the same position.
                treqsFile.setPositionOnTape( rand.nextInt(999999));
                treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);

                treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
                treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
                
                // Add treqsFile to dispatchedFiles
                tdf.getSet1().add(treqsFile);
            }

            LonelyStager stager = LonelyStager.getInstance();
            stager.init(null);
            // StagingTapeTask works on the whole set for one tape, unlike test1's task for a
            // single file.
            Stager.StagingTapeTask tapeStagingTask = stager.new StagingTapeTask(tdf);
            
            // Simulate first step of setup
            stager.getSimultaneousStagingCountMap().putIfAbsent(
                    treqsTapeModel.getTapeModelName(), 
                    stager.new SimultaneousStagingCount(treqsTapeModel.getTapeModelName(), TAPE_MODEL_MAX_PARALLEL_STAGING)
            );
            
            // call() returns a TreqsDispatchedFiles. The checks below test its set1 and also the
            // status of tdf itself.
            TreqsDispatchedFiles returnedTreqsDispatchedFiles = tapeStagingTask.call();
            
            // wait end of staging processing
            waitEndOfProcessing(stager);
                
            // These checks come after waitEndOfProcessing, so they see the state once the staging
            // pool has stayed idle for several polls.
            Assert.assertEquals( 0, returnedTreqsDispatchedFiles.getSet1().size());
            Assert.assertEquals( TreqsStatus.DispatchedFilesStatus.ENDED, tdf.getDispatchedFilesStatus());
            }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            exception = ex;
        }
        Assert.assertNull(exception);
    }
    
    /**
     * Description:
     *
     * Stage 15 Files that are on up to 8 different tapes.
     * The number of tape models is 2
     * The maximum simultaneous staging is 3 for T10K-C and 5 for T10K-D
     */    
    @Test 
    public void test3_action() {
        Exception exception = null;
        try {
            /**************************************************************
             * Creation of a hashmap of the created TreqsDispatchedFiles,
             * this hashmap contains up to 8 TreqsDispatchedFiles, each of them
             * is for particular tape. This hashmap will be passed to Stager
             ***************************************************************/
            ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap = new ConcurrentHashMap<>(); 
            /********************************************************
             * Creation of values for 15 TreqsFiles
             ********************************************************/
            int    treqsFilesMaxCount   = 15;   // number of TreqsFiles
            // nextInt(1, 9) below draws tape numbers 1 to 8. The 15 files land on at most 8 tapes,
            // and possibly fewer.
            int    treqsTapesMaxCount   =  8;          // number of TreqsTapes
            // 123456 B per file, the same small size used by dispatchedFile and test1.
            long   fileSize             =  123456;           // Size of Files     
            /*
             * List will contains 15 numbers to be used for building the list of TapeFiles.
             * These numbers are generated randomly
             */
            List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);

            // Deliberately different caps for the two models, so the per-pass checks below can
            // catch either one being exceeded.
            int simultaneousStagingMaxCountForT10KC = 3;
            int simultaneousStagingMaxCountForT10KD = 5;

            TreqsTapeModel treqsTapeModel_T10KC = new TreqsTapeModel(TAPE_MODEL_T10KC, simultaneousStagingMaxCountForT10KC, TAPE_MODEL_READING_RATE);
            TreqsTapeModel treqsTapeModel_T10KD = new TreqsTapeModel(TAPE_MODEL_T10KD, simultaneousStagingMaxCountForT10KD, TAPE_MODEL_READING_RATE);
            // The 15 numbers are distinct. Each one serves as the file's position on tape and as
            // its filename suffix.
            for (Integer randomNumber : randomDistinctNumbersList) {
                TreqsTape treqsTape = new TreqsTape();
                // The model is chosen by parity: even numbers give T10K-C and odd ones T10K-D, so
                // 14 gives T10K-C and 7 gives T10K-D. Two files with the same tape name can get
                // different models. The map keeps the tape of whichever file created the entry.
                treqsTape.setTapeModel( (randomNumber % 2 == 0)?treqsTapeModel_T10KC:treqsTapeModel_T10KD);
                // nextInt's upper bound is excluded, so treqsTapesMaxCount + 1 makes TapeNr8
                // reachable.
                treqsTape.setTapeName( "TapeNr" + ThreadLocalRandom.current().nextInt(1, treqsTapesMaxCount + 1));

                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTape);
                
                treqsFile.setFilesize(         BigInteger.valueOf(fileSize));
                treqsFile.setPositionOnTape(   randomNumber);
                treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);  
                
                treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
                treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
                /* 
                 * This will contain TreqsFiles that are related to
                 * the same TreqsTape.
                 */
                TreqsDispatchedFiles newTreqsDispatchedFiles = new TreqsDispatchedFiles(treqsTape);
                // putIfAbsent returns null when the tape name is new, and the fresh set becomes
                // the map value. Otherwise it returns the existing set and the fresh one is
                // dropped.
                TreqsDispatchedFiles previousTreqsDispatchedFiles = dispatchedFilesMap.putIfAbsent(treqsTape.getTapeName(), newTreqsDispatchedFiles);
                // if previous value is not null then add current treqsFile to it
                if (previousTreqsDispatchedFiles != null){
                    previousTreqsDispatchedFiles.add(treqsFile);
                }
                else{
                    newTreqsDispatchedFiles.add(treqsFile);
                }
            }
            
            // Confirms grouping lost no file: the 15 files are spread across the per-tape sets.
            Assert.assertEquals(treqsFilesMaxCount, LonelyDispatcherTest.getTreqsFilesCount(dispatchedFilesMap));
                       
            // The map's size is the number of distinct tape names drawn, between 1 and 8.
            LOGGER.info("Invoke stager for {} files dispatched across {} tapes", treqsFilesMaxCount, dispatchedFilesMap.size() );

            LonelyStager stager = LonelyStager.getInstance();
            stager.init(dispatchedFilesMap);
            // setup runs once before the manual passes. The loop then reads count entries keyed by
            // the T10K-C and T10K-D model names from the stager's map.
            stager.setup();
            
            /***************************************************************
             * This loop Will end after all staging threads has ended.
             ***************************************************************/
            do {
                // wait a bit
                stager.doWait();
                // call stager.doAction
                stager.doAction();
                // Counts are read after doAction returns. They show how many tapes of each model
                // are staging between two passes.
                LOGGER.info("get(TAPE_MODEL_T10KC).getCurrentCount()  {}",stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KC).getCurrentCount());
                LOGGER.info("get(TAPE_MODEL_T10KD).getCurrentCount()  {}",stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KD).getCurrentCount());
                // The limits are checked after every doAction, while staging is in progress.
                Assert.assertTrue("Simultaneous Staging MaxCount For T10K-C has been exceeded", stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KC).getCurrentCount() <= simultaneousStagingMaxCountForT10KC);
                Assert.assertTrue("Simultaneous Staging MaxCount For T10K-D has been exceeded", stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KD).getCurrentCount() <= simultaneousStagingMaxCountForT10KD);

            } while(!LonelyStagerTest.isProcessingEnded(stager));        
       
            // The loop only exits after isProcessingEnded has seen the pool idle for about 5 s.
            // Every per-tape set must then be ENDED and empty.
            Assert.assertTrue(allFilesSuccessfullyStaged(dispatchedFilesMap));
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            exception = ex;
        }
        Assert.assertNull(exception);
    }  

//*********************************************************************************************
    /**
     * Description:
     *
     * Stage 5 Files that are on the same tape.
     * The number of tape models is 1
     * The maximum simultaneous staging for that tape models is 8
     * All files have the same size (123456 B)
     */    

    public void test4_1_action() {
        Exception exception = null;
        try {
            /**************************************************************
             * Creation of a hashmap of the created TreqsDispatchedFiles,
             * since all files are on the same tape this hashmap contains
             * a single TreqsDispatchedFiles. This hashmap will be passed to Stager
            ***************************************************************/
            ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap = new ConcurrentHashMap<>(); 
            /********************************************************
             * Creation of values for 5 TreqsFiles
            ********************************************************/
            int treqsFilesMaxCount =  5;   // number of TreqsFiles
            long fileSize = 123456;
            //List will contains 5 numbers to be used for building the list of TapeFiles.
            //These numbers are generated randomly
            List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);

            // A new model and tape object is built per file, all named TapeNr0 with model T10K-D.
            // The map ends with one key, holding the first file's tape.
            for (Integer randomNumber : randomDistinctNumbersList) {
                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
                TreqsTape treqsTape = new TreqsTape();
                treqsTape.setTapeName(TAPE_NAME_NR0);
                treqsTape.setTapeModel(treqsTapeModel); 
                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTape);
                
                treqsFile.setFilesize(         BigInteger.valueOf(fileSize));
                treqsFile.setPositionOnTape(   randomNumber);
                treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);  
                
                treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
                treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
                /* 
                 * This will contain TreqsFiles that are related to
                 * the same TreqsTape.
                */
                TreqsDispatchedFiles newTreqsDispatchedFiles = new TreqsDispatchedFiles(treqsTape);
                // Same grouping as test3: the first file creates the TapeNr0 set and the other
                // four are added to it.
                TreqsDispatchedFiles previousTreqsDispatchedFiles = dispatchedFilesMap.putIfAbsent(treqsTape.getTapeName(), newTreqsDispatchedFiles);
                // if previous value is not null then add current treqsFile to it
                if (previousTreqsDispatchedFiles != null){
                    previousTreqsDispatchedFiles.add(treqsFile);
                }
                else{
                    newTreqsDispatchedFiles.add(treqsFile);
                }
            }

            LonelyStager stager = LonelyStager.getInstance();
            stager.init(dispatchedFilesMap);
            // Same manual pass loop as test3, followed by an extra stretch of idle polling in
            // waitEndOfProcessing.
            stager.setup();

            //
            // This loop Will end after all staging threads has ended.
            //
            do {
                // wait a bit
                stager.doWait();
                // call stager.doAction
                stager.doAction();
                LOGGER.info("get(TAPE_MODEL_T10KC).getCurrentCount()  {}",stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KC).getCurrentCount());
            } while(!LonelyStagerTest.isProcessingEnded(stager));        
            waitEndOfProcessing(stager);
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            exception = ex;
        }
        Assert.assertNull(exception);
    }  

//*********************************************************************************************
    /**
     * Description:
     *
     * Stage 5 Files that are on the same tape.
     * The number of tape models is 1
     * The maximum simultaneous staging for that tape models is 8
     * 5 files do not have the same size,
     * the third file is 3000 MB, other files have the same size (123456 B)
     */    

    public void test4_2_action() {
        Exception exception = null;
        try {
            /**************************************************************
             * Creation of a hashmap of the created TreqsDispatchedFiles,
             * since all files are on the same tape this hashmap contains
             * a single TreqsDispatchedFiles. This hashmap will be passed to Stager
            ***************************************************************/
            ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap = new ConcurrentHashMap<>(); 
            /********************************************************
             * Creation of values for 5 TreqsFiles
             * 5 files do not have the same size,
            ********************************************************/
            int treqsFilesMaxCount =  5;   // number of TreqsFiles
            long fileSize = 123456;
            //List will contains 5 numbers to be used for building the list of TapeFiles.
            //These numbers are generated randomly
            List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);

            // index counts loop turns, so that only the third file (index 2) gets the large size.
            int index = 0 ;
            for (Integer randomNumber : randomDistinctNumbersList) {
                TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
                TreqsTape treqsTape = new TreqsTape();
                treqsTape.setTapeName(TAPE_NAME_NR0);
                treqsTape.setTapeModel(treqsTapeModel); 
                TreqsFile treqsFile = new TreqsFile();
                treqsFile.setTape(treqsTape);
                
                treqsFile.setFilesize(         BigInteger.valueOf(fileSize));
                // 3000L forces long arithmetic. 3000 * 1024 * 1024 = 3145728000 exceeds
                // Integer.MAX_VALUE 2147483647 and would wrap in int.
                if (index == 2) treqsFile.setFilesize(  BigInteger.valueOf(3000L*1024*1024) );
                treqsFile.setPositionOnTape(   randomNumber);
                treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
                treqsFile.setFilename(FILE_NAME_PREFIX + randomNumber);  
                
                treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
                treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
                /* 
                 * This will contain TreqsFiles that are related to
                 * the same TreqsTape.
                */
                TreqsDispatchedFiles newTreqsDispatchedFiles = new TreqsDispatchedFiles(treqsTape);
                TreqsDispatchedFiles previousTreqsDispatchedFiles = dispatchedFilesMap.putIfAbsent(treqsTape.getTapeName(), newTreqsDispatchedFiles);
                // if previous value is not null then add current treqsFile to it
                if (previousTreqsDispatchedFiles != null){
                    previousTreqsDispatchedFiles.add(treqsFile);
                }
                else{
                    newTreqsDispatchedFiles.add(treqsFile);
                }
                index++;
            }

            LonelyStager stager = LonelyStager.getInstance();
            stager.init(dispatchedFilesMap);
            stager.setup();

            //
            // This loop Will end after all staging threads has ended.
            //
            do {
                // wait a bit
                stager.doWait();
                // call stager.doAction
                stager.doAction();
                LOGGER.info("get(TAPE_MODEL_T10KC).getCurrentCount()  {}",stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KC).getCurrentCount());
            } while(!LonelyStagerTest.isProcessingEnded(stager));        
            waitEndOfProcessing(stager);
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            exception = ex;
        }
        Assert.assertNull(exception);
    }  
    
    
//******************************************************************************************************************************
/**
 * Description:
 *
 * 15 treqsFiles on up to 5 different treqsTapes distributed among 3 different tape models
 */    
    
    @Test
    public void test7() {

        // The dispatcher is started before any file is dispatched. Its map, filled by
        // dispatchTreqsFile, is what the stager receives.
        LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
        dispatcher.startup();
        
        int    treqsFilesMaxCount   =  15;         // number of TreqsFiles
        
        int    treqsTapesMaxCount   =  5;        // number of TreqsTapes
        // All 15 files are 123456 B. What varies here is their spread over tapes and models.
        long   fileSize             =  123456;     // Size of Files     
        // List will contain randomDistinctNumbersList numbers to be used for building the list of TapeFiles.
        // These numbers are generated randomly
        List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);
        
        TreqsTapeModel treqsTapeModel_T10KB = new TreqsTapeModel(TAPE_MODEL_T10KB, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);                 
        TreqsTapeModel treqsTapeModel_T10KC = new TreqsTapeModel(TAPE_MODEL_T10KC, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
        TreqsTapeModel treqsTapeModel_T10KD = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
        List<TreqsTapeModel> tapeModels = new ArrayList<TreqsTapeModel>(treqsTapesMaxCount);
        // One model per tape index, chosen by i % 3. For 5 tapes the list is [T10K-B, T10K-C,
        // T10K-D, T10K-B, T10K-C], so TapeNr4 is T10K-B and TapeNr5 is T10K-C.
        for(int i =0;i < treqsTapesMaxCount;i++){
            switch ( i % 3 )
            {
            case 0:
                tapeModels.add(treqsTapeModel_T10KB);
                break;
            case 1:
                tapeModels.add(treqsTapeModel_T10KC);
                break;
            case 2:
                tapeModels.add(treqsTapeModel_T10KD);
                break;
            }
        }
        
        for (Integer randomNumber : randomDistinctNumbersList) {
            TreqsTape treqsTape = new TreqsTape();
            // rnd runs from 1 to 5, and tapeModels.get(rnd-1) always maps a given tape name to the
            // same model. Files sharing a tape name therefore never disagree on the model.
            int rnd = ThreadLocalRandom.current().nextInt(1, treqsTapesMaxCount + 1);
            treqsTape.setTapeName( "TapeNr" + rnd);
            treqsTape.setTapeModel(tapeModels.get(rnd-1));
            
            LOGGER.info("A tape name {} of model {} has been created", treqsTape.getTapeName(), treqsTape.getTapeModel().getTapeModelName());

            TreqsFile treqsFile = new TreqsFile();
            treqsFile.setTape(treqsTape);

            treqsFile.setFilesize(         BigInteger.valueOf(fileSize));
            treqsFile.setPositionOnTape(   randomNumber);
            treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
            treqsFile.setFilename( FILE_NAME_PREFIX + randomNumber);  

            treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
            treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
            
            // Grouping by tape is left to the dispatcher, whereas test3 fills the map by hand.
            dispatcher.dispatchTreqsFile(treqsFile);
        }
        
        LonelyStager stager = LonelyStager.getInstance();
        // init precedes startup here, as in every test that starts the stager, so the stager's
        // passes work on the dispatcher's map.
        stager.init(dispatcher.getDispatchedFilesMap());
        
        stager.startup();

        // doNotify is called right after startup. waitEndOfProcessing below calls it again each
        // time it finds the pool idle.
        stager.doNotify();


        waitEndOfProcessing(stager);
                
        // The stager is shut down before the dispatcher. The result is checked on the dispatcher's
        // map after both are down.
        stager.shutdown();
        
        dispatcher.shutdown();
        
        Assert.assertTrue(allFilesSuccessfullyStaged(dispatcher.getDispatchedFilesMap()));
    }

    /*
     * Variante of test7
     */
    @Test
    public void test8() {
        LOGGER.info("Start of test8");

        LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
        dispatcher.startup();
        
        // 17 distinct numbers, split 8 and 9 between the two dispatch rounds below.
        int    treqsFilesMaxCount   =  17;         // number of TreqsFiles
        List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);

        // The first sublist holds 8 files and the second the remaining 9 of 17. Both are views
        // over the same list.
        List<Integer> randomDistinctNumbersList1 = randomDistinctNumbersList.subList(0, 8);
        List<Integer> randomDistinctNumbersList2 = randomDistinctNumbersList.subList(8, treqsFilesMaxCount);
                
        int    treqsTapesMaxCount   =  3;        // number of TreqsTapes
        TreqsTapeModel treqsTapeModel_T10KB = new TreqsTapeModel(TAPE_MODEL_T10KB, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);                 
        TreqsTapeModel treqsTapeModel_T10KC = new TreqsTapeModel(TAPE_MODEL_T10KC, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
        TreqsTapeModel treqsTapeModel_T10KD = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
        // With three tapes the list is [T10K-B, T10K-C, T10K-D]: TapeNr1 is T10K-B, TapeNr2 is
        // T10K-C and TapeNr3 is T10K-D.
        List<TreqsTapeModel> tapeModels = new ArrayList<TreqsTapeModel>(treqsTapesMaxCount);
        for(int i =0;i < treqsTapesMaxCount;i++){
            switch ( i % 3 )
            {
            case 0:
                tapeModels.add(treqsTapeModel_T10KB);
                break;
            case 1:
                tapeModels.add(treqsTapeModel_T10KC);
                break;
            case 2:
                tapeModels.add(treqsTapeModel_T10KD);
                break;
            }
        }
        
        // first bunch of files is dispatched before the stager starts
        for (Integer randomNumber : randomDistinctNumbersList1){
            TreqsTape treqsTape = new TreqsTape();
            int rnd = ThreadLocalRandom.current().nextInt(1, treqsTapesMaxCount + 1);
            treqsTape.setTapeName( "TapeNr" + rnd);
            treqsTape.setTapeModel(tapeModels.get(rnd-1));
            
            LOGGER.info("A tape name {} of model {} has been created", treqsTape.getTapeName(), treqsTape.getTapeModel().getTapeModelName());

            TreqsFile treqsFile = new TreqsFile();
            treqsFile.setTape(treqsTape);
            
            // x is a long, so x * 1024 * 1024 is computed in long. nextInt excludes 1000, so sizes
            // run from 200 MB to 999 MB; 999 gives 1047527424 B.
            long x = ThreadLocalRandom.current().nextInt(200, 1000);
            treqsFile.setFilesize(         BigInteger.valueOf(x * 1024 * 1024));
            treqsFile.setPositionOnTape(   randomNumber);
            treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
            treqsFile.setFilename( FILE_NAME_PREFIX + randomNumber);  

            treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
            treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
            
            dispatcher.dispatchTreqsFile(treqsFile);
        }
        
        LonelyStager stager = LonelyStager.getInstance();
        stager.init(dispatcher.getDispatchedFilesMap());
        
        stager.startup();
        // The stager is running before the second round below is dispatched into the map it was
        // given.
        stager.doNotify();
       
        // second bunch of files is dispatched after the stager started
        for (Integer randomNumber : randomDistinctNumbersList2) {
            TreqsTape treqsTape = new TreqsTape();
            int rnd = ThreadLocalRandom.current().nextInt(1, treqsTapesMaxCount + 1);
            treqsTape.setTapeName( "TapeNr" + rnd);
            treqsTape.setTapeModel(tapeModels.get(rnd-1));
            
            LOGGER.info("A tape name {} of model {} has been created", treqsTape.getTapeName(), treqsTape.getTapeModel().getTapeModelName());

            TreqsFile treqsFile = new TreqsFile();
            treqsFile.setTape(treqsTape);

            long x = ThreadLocalRandom.current().nextInt(200, 1000);
            treqsFile.setFilesize(         BigInteger.valueOf(x * 1024 * 1024));
            treqsFile.setPositionOnTape(   randomNumber);
            treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
            treqsFile.setFilename( FILE_NAME_PREFIX + randomNumber);  

            treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
            treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);
            
            // These files reach the map while passes may already be running. The final assertion
            // depends on later passes picking them up, which waitEndOfProcessing requests with
            // doNotify while the pool is idle.
            dispatcher.dispatchTreqsFile(treqsFile);
        }
          
        waitEndOfProcessing(stager);        
        stager.shutdown();
        dispatcher.shutdown();
        Assert.assertTrue(allFilesSuccessfullyStaged(dispatcher.getDispatchedFilesMap()));

        LOGGER.info("End of test8");
    }

    /**
     * Description:
     *
     * However high the limits of the models, at most 64 tapes are staged at once, the number the
     * staging pool is sized for.
     */
    @Test
    public void test5_atMost64TapesAtOnce() {
        // A limit of 100 per model is above the 70 tapes, so the model limit cannot be what holds
        // the count at 64.
        TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, 100, TAPE_MODEL_READING_RATE);
        ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap = new ConcurrentHashMap<>();
        // 70 tapes, TapeNr0 to TapeNr69, each with one file at position i.
        for (int i = 0; i < 70; i++) {
            dispatchedFilesMap.put("TapeNr" + i, dispatchedFile(treqsTapeModel, "TapeNr" + i, i));
        }
        LonelyStager stager = LonelyStager.getInstance();
        stager.init(dispatchedFilesMap);
        stager.setup();
        // A single pass. The count read right after it is the number of tapes started at once: 64
        // of the 70.
        stager.doAction();
        Assert.assertEquals(64, stager.getSimultaneousStagingCountMap().get(TAPE_MODEL_T10KD).getCurrentCount());
        // The remaining 6 tapes are not checked. This only waits for the pool to go idle before
        // shutdown.
        waitEndOfProcessing(stager);
        stager.shutdown();
    }

    /**
     * Description:
     *
     * The counts of a tape model: a limit raised from zero frees slots at once, and increments
     * and decrements from two threads are all kept.
     */
    @Test
    public void test6_simultaneousStagingCount() throws Exception {
        LonelyStager stager = LonelyStager.getInstance();
        // Built with a limit of 0. Reading 2 remaining right after setMaxCount(2) shows the raised
        // limit takes effect with no staging in between.
        Stager.SimultaneousStagingCount count = stager.new SimultaneousStagingCount(TAPE_MODEL_T10KD, 0);
        count.setMaxCount(2);
        Assert.assertEquals(2, count.getRemainingCount());

        count.setMaxCount(100);
        // 100000 increment/decrement pairs per thread. If any update from either thread were lost,
        // the current count would not return to 0.
        Runnable incDec = () -> {
            for (int i = 0; i < 100000; i++) {
                count.incCurrentCount();
                count.decCurrentCount();
            }
        };
        // The same runnable runs on a new thread and on the test thread at the same time. join
        // waits for the other thread before the checks.
        Thread other = new Thread(incDec);
        other.start();
        incDec.run();
        other.join();
        Assert.assertEquals(0, count.getCurrentCount());
        // Remaining is the limit of 100 minus a current count of 0.
        Assert.assertEquals(100, count.getRemainingCount());
    }

    /**
     * Description:
     *
     * A pass of the Stager thread that fails (a tape without model) does not stop the later
     * ones.
     */
    @Test
    public void test9_stagerGoesOnAfterAFailingPass() throws Exception {
        ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap = new ConcurrentHashMap<>();
        // A tape with a null model is the failing input described above; dispatchedFile accepts
        // null for the model.
        dispatchedFilesMap.put(TAPE_NAME_NR1, dispatchedFile(null, TAPE_NAME_NR1, 1));
        LonelyStager stager = LonelyStager.getInstance();
        stager.init(dispatchedFilesMap);
        stager.startup();
        // the scheduler notifies every 2 s (treqs2.properties of the tests)
        Thread.sleep(3000);

        // The failing entry is removed, and a T10K-D tape is added to the same map object the
        // stager got from init.
        dispatchedFilesMap.clear();
        TreqsDispatchedFiles treqsDispatchedFiles = dispatchedFile(
                new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE), TAPE_NAME_NR2, 2);
        // The file reference is taken before the set goes into the map. Staging is expected to
        // leave a set empty (test2 checks set1 is empty), so first() would then find nothing.
        TreqsFile treqsFile = treqsDispatchedFiles.getSet1().first();
        dispatchedFilesMap.put(TAPE_NAME_NR2, treqsDispatchedFiles);
        // waitEndOfProcessing calls doNotify while the pool is idle, which asks for passes on
        // TapeNr2 besides the scheduled ones.
        waitEndOfProcessing(stager);
        Assert.assertEquals(TreqsStatus.FileSubStatus.STAGED, treqsFile.getFileSubStatus());

        stager.shutdown();
    }

    /**
     * One file of 123456 B at the given position, dispatched on the named tape of the model.
     */
    static TreqsDispatchedFiles dispatchedFile(TreqsTapeModel treqsTapeModel, String tapename, int position) {
        // The model can be null, as test9 passes it. No status or dispatching date is set, unlike
        // the files built inline in the other tests.
        TreqsTape treqsTape = new TreqsTape(tapename);
        treqsTape.setTapeModel(treqsTapeModel);
        TreqsFile treqsFile = new TreqsFile(FILE_NAME_PREFIX + position);
        treqsFile.setTape(treqsTape);
        treqsFile.setFilesize(BigInteger.valueOf(123456));
        treqsFile.setPositionOnTape(position);
        treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
        TreqsDispatchedFiles treqsDispatchedFiles = new TreqsDispatchedFiles(treqsTape);
        treqsDispatchedFiles.add(treqsFile);
        return treqsDispatchedFiles;
    }

/**
 * Description:
 * 
 * This tests the dynamic change of the stager properties
 */    
    
    public void checkDynamicStagerChange() {
        LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
        dispatcher.startup();
        
        LonelyStager stager = LonelyStager.getInstance();
        stager.init(dispatcher.getDispatchedFilesMap());

        stager.startup();
        
        LOGGER.info("Current value for {} is {} ", Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME, stager.getTapeMountExtraTimeout() );
        Properties properties = new Properties();
        // The first update sets the timeout to its current value and the second to that value plus
        // 5. The log shows one update with no change and one with a real change.
        properties.setProperty(Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME, String.valueOf(stager.getTapeMountExtraTimeout()));
        LOGGER.info("Changing value for {}, new value {}", Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME, properties.get(Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME));
        stager.update(null, properties);
        properties.setProperty(Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME, String.valueOf(stager.getTapeMountExtraTimeout() + 5));
        LOGGER.info("Changing value for {}, new value {}", Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME, properties.get(Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME));
        stager.update(null, properties);

        LOGGER.info("Current value for {} is {} ", Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, stager.getEventSchedulerRate() );
        // Same pattern for the scheduler rate: first its current value, then, after 30 s, that
        // value plus 5.
        properties.setProperty(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, String.valueOf(stager.getEventSchedulerRate() ));
        LOGGER.info("Changing value for {}, new value {}", Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, properties.get(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME) );
        stager.update(null, properties);
        try {
            // Leaves the stager running 30 s at the rate just set before it changes again.
            Thread.sleep(30 * 1000);
        } catch (InterruptedException ex) {}
        properties.setProperty(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, String.valueOf(stager.getEventSchedulerRate()+5));
        LOGGER.info("Changing value for {}, new value {}", Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, properties.get(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME));
        stager.update(null, properties);
        try {
            Thread.sleep(30 * 1000);
        } catch (InterruptedException ex) {}
        stager.shutdown();
        dispatcher.shutdown();
     }    

    /**
     * Description:
     * 
     * This tests the event scheduler controls of the stager
     */    
     
     public void checkEventSchedulerControls() {
         LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
         dispatcher.startup();
         
         LonelyStager stager = LonelyStager.getInstance();
         stager.init(dispatcher.getDispatchedFilesMap());

         stager.startup();
         
         Properties properties = new Properties();
         // Rate set to 3. The 4 * 3 * 1000 ms sleeps below are four times that value.
         properties.setProperty(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, String.valueOf(3 ));
         LOGGER.info("Changing value for {}, new value {}", Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, properties.get(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME) );
         stager.update(null, properties);
         try {
             Thread.sleep(4 * 3 * 1000);
         } catch (InterruptedException ex) {}
         // The scheduler stays disabled for 20 s, with one explicit doNotify halfway through. It
         // then runs enabled for 12 s before shutdown.
         stager.disableEventScheduler();
         try {
             Thread.sleep(10 * 1000);
         } catch (InterruptedException ex) {}
         stager.doNotify();
         try {
             Thread.sleep(10 * 1000);
         } catch (InterruptedException ex) {}
         stager.enableEventScheduler();
         try {
             Thread.sleep(4 * 3 * 1000);
         } catch (InterruptedException ex) {}
         stager.shutdown();
         dispatcher.shutdown();
      }

//**********************************************************************************************************************
    
/**
 * Description:
 * 
 * Timeout computing for staging
 */
   public void test99_simulatedHPSSStaging() {
       DecimalFormat decimalFormat = new DecimalFormat("#.#");
       TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
       
       TreqsTape treqsTape = new TreqsTape();
       treqsTape.setTapeName(TAPE_NAME_NR0);
       treqsTape.setTapeModel(treqsTapeModel);
       
       TreqsFile treqsFile = new TreqsFile();
       treqsFile.setTape( treqsTape);
       treqsFile.setFilename( FILE_NAME_PREFIX + 0);  
       
       LonelyStager stager = LonelyStager.getInstance();
       // The task is built with null because only computeTimeout is used. It is called with the
       // file size, the tape model and false.
       Stager.StagingTapeTask tapeStagingTask = stager.new StagingTapeTask(null);
       
       try {
          
           // Sizes go 123 B, 200 MB, 1.2 GB, 1.5 GB and 3 GB. Each is staged through
           // SimulatedHPSS, then its computed timeout is logged.
           treqsFile.setFilesize( BigInteger.valueOf( 123L));
           SimulatedHPSS hpss = SimulatedHPSS.getInstance();
           hpss.stage(treqsFile.getFilename(), treqsFile.getFilesize().longValue());
           // The "#.#" pattern prints at most one decimal, so 123 B is logged as 0 MB and 0 GB.
           LOGGER.debug("Get a computed timeout of {} s for file {} of size {} B ({} MB, {} GB)\n", tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false), treqsFile.getFilename(), treqsFile.getFilesize().longValue() , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d)) , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d * 1024d)));
           treqsFile.setFilesize(BigInteger.valueOf(200 * 1024 * 1024));  // 200 MB
           hpss.stage(treqsFile.getFilename(), treqsFile.getFilesize().longValue());
           tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false);
           LOGGER.debug("Get a computed timeout of {} s for file {} of size {} B ({} MB, {} GB)\n", tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false), treqsFile.getFilename(), treqsFile.getFilesize().longValue() , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d)) , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d * 1024d)));
           // 1200 * 1024 * 1024 = 1258291200 still fits in int. It is logged as 1200 MB and 1.2 GB
           // (1.171875 rounded).
           treqsFile.setFilesize(BigInteger.valueOf(1200 * 1024 * 1024));  // 1.2 GB
           hpss.stage(treqsFile.getFilename(), treqsFile.getFilesize().longValue());
           tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false);
           LOGGER.debug("Get a computed timeout of {} s for file {} of size {} B ({} MB, {} GB)\n", tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false), treqsFile.getFilename(), treqsFile.getFilesize().longValue() , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d)) , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d * 1024d)));
           // 1572864000 also fits in int. It is logged as 1500 MB and 1.5 GB (1.46484375 rounded).
           treqsFile.setFilesize(BigInteger.valueOf(1500 * 1024 * 1024));  // 1.5 GB
           hpss.stage(treqsFile.getFilename(), treqsFile.getFilesize().longValue());
           tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false);
           LOGGER.debug("Get a computed timeout of {} s for file {} of size {} B ({} MB, {} GB)\n", tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false), treqsFile.getFilename(), treqsFile.getFilesize().longValue() , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d)) , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d * 1024d)));
           // Needs 3000L as in test4_2. The log shows 3000 MB and 2.9 GB, since 3145728000 /
           // 1073741824 = 2.9296875.
           treqsFile.setFilesize(BigInteger.valueOf(3000L * 1024 * 1024));  // 3 GB
           hpss.stage(treqsFile.getFilename(), treqsFile.getFilesize().longValue());
           tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false);
           LOGGER.debug("Get a computed timeout of {} s for file {} of size {} B ({} MB, {} GB)\n", tapeStagingTask.computeTimeout(treqsFile.getFilesize().longValue(), treqsFile.getTape().getTapeModel() ,false), treqsFile.getFilename(), treqsFile.getFilesize().longValue() , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d)) , decimalFormat.format(treqsFile.getFilesize().longValue()/(1024d * 1024d * 1024d)));
       }
       catch (HPSSException | InterruptedException ex) {
           LOGGER.error(ex.getMessage());
       }
       
   }    

   /***********************************************************************************
    * Benchmarking
    */
   
   public void benchStaging() {
       
       // The full dispatch-then-stage cycle runs once with 100 files and once with 1000, each over
       // 50 tapes.
       int[] counts = { 100, 1000 };

       for(int count : counts) {
    	   LonelyDispatcher dispatcher = LonelyDispatcher.getInstance();
           dispatcher.startup();

           int    treqsFilesMaxCount   =  count;          // number of TreqsFiles
           int    treqsTapesMaxCount   =  50;             // number of TreqsTapes
           long   fileSize             =  123456;         // Size of Files

           List<Integer> randomDistinctNumbersList = UtilsForTests.getRandomDistinctNumbersList(treqsFilesMaxCount);

           TreqsTapeModel treqsTapeModel_T10KB = new TreqsTapeModel(TAPE_MODEL_T10KB, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);                 
           TreqsTapeModel treqsTapeModel_T10KC = new TreqsTapeModel(TAPE_MODEL_T10KC, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
           TreqsTapeModel treqsTapeModel_T10KD = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
           List<TreqsTapeModel> tapeModels = new ArrayList<TreqsTapeModel>(treqsTapesMaxCount);
           // With 50 tapes the i % 3 pattern repeats: TapeNr1 is T10K-B, TapeNr2 T10K-C, TapeNr3
           // T10K-D, and TapeNr50 (index 49) is T10K-C.
           for(int i =0;i < treqsTapesMaxCount;i++){
               switch ( i % 3 )
               {
               case 0:
                   tapeModels.add(treqsTapeModel_T10KB);
                   break;
               case 1:
                   tapeModels.add(treqsTapeModel_T10KC);
                   break;
               case 2:
                   tapeModels.add(treqsTapeModel_T10KD);
                   break;
               }
           }

           for (Integer randomNumber : randomDistinctNumbersList) {
               TreqsTape treqsTape = new TreqsTape();

               int rnd = ThreadLocalRandom.current().nextInt(1, treqsTapesMaxCount + 1);
               treqsTape.setTapeName( "TapeNr" + rnd);
               treqsTape.setTapeModel(tapeModels.get(rnd-1));
               
               TreqsFile treqsFile = new TreqsFile();
               treqsFile.setTape(treqsTape);

               treqsFile.setFilesize(         BigInteger.valueOf(fileSize));
               treqsFile.setPositionOnTape(   randomNumber);
               treqsFile.setOffsetPositionOnTape( BigInteger.ZERO);
               treqsFile.setFilename( FILE_NAME_PREFIX + randomNumber);  

               treqsFile.setDispatchingDate( Calendar.getInstance().getTime());
               treqsFile.setFileStatus( TreqsStatus.FileStatus.DISPATCHED);

               dispatcher.dispatchTreqsFile(treqsFile);
           }
           // Waits for the dispatcher to finish before the clock starts, so the timing leaves
           // dispatching out.
           LonelyDispatcherTest.waitEndOfProcessing(dispatcher);
           LOGGER.info("getTreqsFilesCount " + LonelyDispatcherTest.getTreqsFilesCount(dispatcher.getDispatchedFilesMap()));

           Date d1 = Calendar.getInstance().getTime();

           LonelyStager stager = LonelyStager.getInstance();
           stager.init(dispatcher.getDispatchedFilesMap());

           stager.startup();

           waitEndOfProcessing(stager);
           stager.shutdown();

           dispatcher.shutdown();
           // The measured time also covers waitEndOfProcessing's idle stretch of at least 11 polls
           // of 400 ms (about 4.4 s), plus both shutdowns.
           Date d2 = Calendar.getInstance().getTime();

           // get difference of two dates
           long diff = d2.getTime() - d1.getTime();
           
           // difference in seconds
           long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

           // difference in minutes
           long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
           
           // seconds comes from TimeUnit.toSeconds, which truncates, so 9870 ms is logged as 9 s.
           LOGGER.info("Staging for all {} files dispatched across {} tapes is over, it tooks {} s", treqsFilesMaxCount, treqsTapesMaxCount, seconds);
           System.out.format("\nStaging for all %d files dispatched across %d tapes is over, it tooks %d s \n", treqsFilesMaxCount, treqsTapesMaxCount, seconds);

           Assert.assertTrue(allFilesSuccessfullyStaged(dispatcher.getDispatchedFilesMap()));
       } // for(int count : counts)
   }
       
       
       //**************************************************************   
   static void waitEndOfProcessing(LonelyStager stager) {
        // Blocks until the pool is seen idle on 11 polls in a row, 400 ms apart, so at least 4.4
        // s. The first idle poll only arms the counter: busy, idle, then 10 more idle polls give
        // iterCount 0, 0, 1 through 10. Any busy poll resets it to 0. There is no overall time
        // limit.
        int iterCount = 0;
        int maxIterCount = 10;
        // Starts at 1, as if the pool had been busy, so a pool idle from the start still needs 11
        // polls.
        int previous_thread_count = 1;
        int current_thread_count = 1;
        while(iterCount < maxIterCount) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException ex) {
            } 	        	
            if (stager.getStagingThreadsPoolActiveCount() == 0) {
                current_thread_count = 0;
                // Each idle poll calls doNotify, asking the stager for another pass. Work that
                // arrived after the pool went idle can then still be started.
                stager.doNotify();
            }
            else{
                current_thread_count = 1;
            } 
            if(previous_thread_count == 0 && current_thread_count == 0){
                iterCount++;
                LOGGER.info("in waitEndOfProcessing_v2, current_thread_count = {},iterCount ={} ", current_thread_count, iterCount); 
            }else{
                iterCount = 0;
            }
            previous_thread_count =  current_thread_count;
        }
    }
      
    /**
     * Samples the pool's active count 10 times, 500 ms apart (about 5 s), and returns true only if
     * all 10 samples are zero. One busy sample, for example 9 idle out of 10, gives false. The
     * count in the log line is a separate read and is not counted.
     */
    static boolean isProcessingEnded(LonelyStager stager) {
        int checkCount = 0;
        int maxCount = 10;
        int iter =0;
        while (iter++ < maxCount) {
            LOGGER.info("in isProcessingEnded, stager.getStagingThreadsPoolActiveCount() = {}", stager.getStagingThreadsPoolActiveCount());
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {} 
            if (stager.getStagingThreadsPoolActiveCount() == 0)
                checkCount++;
        }
        return (checkCount == maxCount);
    }

    /**
     * True when every per-tape set in the map is ENDED and empty. An empty map gives true, and a
     * set that is ENDED but still holds a file gives false.
     */
    static boolean allFilesSuccessfullyStaged(ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap){
        for (Map.Entry<String, TreqsDispatchedFiles> entry : dispatchedFilesMap.entrySet()){
            TreqsDispatchedFiles tdf = entry.getValue();
            if ( !(tdf.getDispatchedFilesStatus().equals( TreqsStatus.DispatchedFilesStatus.ENDED) && tdf.isEmpty())){
                return false;
            }
        }
        return true;
    }
   
    /**
     * Formats a file's tape name, size, positions, statuses and dates as one "Name value" line
     * each, after a leading newline, for log output. Unset fields print as null through
     * StringBuilder.append.
     */
    static String getTreqsFileContent(TreqsFile treqsFile ){
       
        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("TapeName ").append(treqsFile.getTape().getTapeName()).append("\n");
        sb.append("Filename ").append(treqsFile.getFilename()).append("\n");
        sb.append("Filesize ").append(treqsFile.getFilesize()).append("\n");
        sb.append("PositionOnTape ").append(treqsFile.getPositionOnTape()).append("\n");
        sb.append("OffsetPositionOnTape ").append(treqsFile.getOffsetPositionOnTape()).append("\n");

        sb.append("FileStatus ").append(treqsFile.getFileStatus()).append("\n");
        sb.append("FileSubStatus ").append(treqsFile.getFileSubStatus()).append("\n");

        sb.append("DispatchingDate ").append(treqsFile.getDispatchingDate()).append("\n");
        sb.append("StartStagingDate ").append(treqsFile.getStartStagingDate()).append("\n");
        sb.append("EndStagingDate ").append(treqsFile.getEndStagingDate()).append("\n");
        sb.append("EndedDate ").append(treqsFile.getEndedDate()).append("\n");
        return sb.toString();
    }
    
}
