/*
 * Integration tests that drive one shared HPSS connector from several threads at once. Each test
 * logs in once, starts one thread per file and waits for all of them, then purges the credentials.
 * Worker threads do not throw into JUnit. They put their failures into synchronized lists, and the
 * main thread asserts those lists are empty after every join. Every test is skipped unless the
 * HPSS_ROOT variable contains "hpss".
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import fr.seltatix.cc.storage.treqs2.T2ICategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name-ascending order runs test1_getFileAttributes before test2_stage, so the test1_ and test2_
 * prefixes fix the order and must be kept when tests are renamed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Category(T2ICategory.class)
public class HPSSThreadedTest {

    // change this to your own HPSS filename
    final static String NORMALFILENAME = "/hpss/seltatix.fr/group/ccin2p3/treqs/ccdvli10.4616_10Mb.dat";
    // change this to your HPSS normal (not migrated) file size
    final static long NORMALFILENAME_SIZE = 10 * 1024 * 1024;
    // change this to the tape where this HPSS file is located
    final static String NORMALFILENAME_TAPENAME = "JSZ00700";
    private static final Logger LOGGER = LoggerFactory.getLogger(HPSSThreadedTest.class);

    @Before
    public void beforeMethod() {
        // A failed assumption marks the test as skipped, not failed, so machines without HPSS
        // still pass the suite.
        Assume.assumeTrue(hasHPSSEnvVar());
    }

    private boolean hasHPSSEnvVar() {
        // getenv returns null when the variable is unset, so the null check comes before contains.
        // For example, /opt/hpss gives true, while an unset variable or /opt/other gives false.
        String hpss_root_env_var = System.getenv("HPSS_ROOT");
        if (hpss_root_env_var != null && hpss_root_env_var.contains("hpss")) {
            return true;
        }
        return false;
    }

    public void check_setLoginCred() throws InterruptedException {

        List<Thread> threads = new ArrayList<>();

        for (int i = 0; i < 3; i++) {

            class Wrong implements Runnable {

                @Override
                public void run() {
                    LOGGER.info("Starting test1_setLoginCred");
                    HPSS myHPSS = null;
                    try {
                        myHPSS = HPSS.getInstance();
                        myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
                        // sleep 1 or 2 seconds so that the threads end in random order
                        Thread.sleep(ThreadLocalRandom.current().nextInt(1, 3) * 1000);

                    } catch (InterruptedException | HPSSException ex) {
                        LOGGER.error(ex.getMessage());
                    } finally {
                        // myHPSS stays null when getInstance failed, and then there are no
                        // credentials to purge.
                        if (myHPSS != null) {
                            myHPSS.purgeLoginCred();
                        }

                    }
                    LOGGER.info("Ending test1_setLoginCred");
                }
            }

            threads.add(new Thread(new Wrong()));
        }
        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            // Waits at most ten seconds per thread; a thread still running after that is left
            // running and the method returns.
            t.join(10 * 1000);
        }

    }

    @Test
    public void test1_getFileAttributes() throws InterruptedException {

        // HPSS files queried concurrently, with their expected tapes
        List<String> hpssfiles_filename_list = new ArrayList<>();
        // This list and the tape list below are parallel: entry i of one belongs with entry i of
        // the other. Both need the same length, because the loop bound comes from this list alone.
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000010Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000100Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0206.19066_000100Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0206.19066_001000Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0102.5089_001000Mb_0001.dat");

        List<String> hpssfiles_tapename_list = new ArrayList<>();
        hpssfiles_tapename_list.add("JS088200");
        hpssfiles_tapename_list.add("JTI58200");
        hpssfiles_tapename_list.add("JTI57600");
        hpssfiles_tapename_list.add("KT343800");
        hpssfiles_tapename_list.add("KT343800");

        // Assertion failures thrown inside worker threads never reach JUnit, so they are collected
        // here. The lists are synchronized because several threads may add at the same time.
        List<AssertionError> assertionErrorList = 
                Collections.synchronizedList(new ArrayList<AssertionError>());
        List<Exception> exceptionList = 
                Collections.synchronizedList(new ArrayList<Exception>());

        HPSS myHPSS = null;
        Exception exception = null;
        try {
            LOGGER.info("Start test1_getFileAttributes");
            // One instance and one login serve every worker thread, and the credentials are set
            // before any thread starts.
            myHPSS = HPSS.getInstance();
            // login to HPSS
            // define your own login/password/keytab !
            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

            List<Thread> threads = new ArrayList<>();

            for (int i = 0; i < hpssfiles_filename_list.size(); i++) {
                // A local class can read the two lists because they are effectively final. The
                // loop variable i and the outer myHPSS are reassigned, so they are passed in
                // through the constructor instead.
                class FileAttributesGetter implements Runnable {

                    /**
                     * Shadows the outer myHPSS on purpose. The outer variable is assigned twice,
                     * so it cannot be captured by the class.
                     */
                    HPSS myHPSS = null;
                    int index = 0;

                    public FileAttributesGetter(HPSS myHPSS, int i) {
                        this.myHPSS = myHPSS;
                        index = i;
                    }

                    @Override
                    public void run() {
                        try {

                            // get file attributes
                            HPSSFileAttributes fileAttributes = this.myHPSS.getFileAttributes(hpssfiles_filename_list.get(index));
                            // verify tape name
                            LOGGER.info("Tapename = {}", fileAttributes.getTapeName());
                            LOGGER.info("filesize = {}", fileAttributes.getFilesize());
                            LOGGER.info("file POT = {}", fileAttributes.getRelPosition());

                            // Compares against the tape at the same index; the last two files both
                            // expect the same tape.
                            Assert.assertEquals(hpssfiles_tapename_list.get(index), fileAttributes.getTapeName());
                        } catch (AssertionError ae) {
                            // AssertionError is an Error, not an Exception, so it needs its own
                            // catch to be recorded.
                            assertionErrorList.add(ae);
                        } catch (HPSSException ex) {
                            exceptionList.add(ex);
                            LOGGER.info(ex.getMessage());
                        }
                    }

                }

                // Names the threads Thread0 to Thread4, which makes each lookup's log lines
                // traceable.
                threads.add(new Thread(new FileAttributesGetter(myHPSS, i), "Thread" + i));

            }
            for (Thread t : threads) {
                t.start();
            }
            for (Thread t : threads) {
                // join without a timeout waits for every lookup. Join also makes each thread's
                // additions to the lists visible before the asserts read them.
                t.join();
            }

        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        } finally {
            // The finally block purges the credentials even when login threw, as long as
            // getInstance returned an instance.
            if (myHPSS != null) {
                myHPSS.purgeLoginCred();
                LOGGER.info("End test1_getFileAttributes");
            }

        }
        // Only getInstance or login failures in the main thread set this variable; failures from
        // workers are counted in the lists below.
        Assert.assertEquals(null, exception);

        Assert.assertEquals(0, assertionErrorList.size());
        Assert.assertEquals(0, exceptionList.size());

    }

    // Test to stage several HPSS files concurrently
    // WARNING we need a lot of disk space to do this
    @Test
    public void test2_stage() throws InterruptedException {

        // HPSS files staged concurrently, with their sizes
        List<String> hpssfiles_filename_list = new ArrayList<>();
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000010Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000100Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0206.19066_000100Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0206.19066_001000Mb_0001.dat");
        hpssfiles_filename_list.add("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0102.5089_001000Mb_0001.dat");

        // Sizes are decimal strings parsed with Long.parseLong, paired by index with the files.
        // For example, 10485760 is 10 × 1024 × 1024 and 1048576000 is 1000 × 1024 × 1024.
        List<String> hpssfiles_filesize_list = new ArrayList<>();
        hpssfiles_filesize_list.add("10485760");
        hpssfiles_filesize_list.add("104857600");
        hpssfiles_filesize_list.add("104857600");
        hpssfiles_filesize_list.add("1048576000");
        hpssfiles_filesize_list.add("1048576000");
        
        // Only HPSSException failures are collected, so an interrupted stage is logged but does
        // not fail the test.
        List<Exception> exceptionList = 
                Collections.synchronizedList(new ArrayList<Exception>());

        HPSS myHPSS = null;
        Exception exception = null;
        try {
            LOGGER.info("Start test2_stage");
            myHPSS = HPSS.getInstance();
            // login to HPSS
            // define your own login/password/keytab !
            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

            List<Thread> threads = new ArrayList<>();

            for (int i = 0; i < hpssfiles_filename_list.size(); i++) {
                class FileStager implements Runnable {

                    HPSS myHPSS = null;
                    int index = 0;

                    public FileStager(HPSS myHPSS, int i) {
                        this.myHPSS = myHPSS;
                        index = i;
                    }

                    @Override
                    public void run() {
                        try {

                            // first remove this file from disk destination, to ensure that migrated file will be staged !
                            myHPSS.purge(hpssfiles_filename_list.get(index));
                            // then  stage .... and tell how long it took
                            Date d1 = Calendar.getInstance().getTime();
                            // Stages the file with its expected size from the same index, so the
                            // two lists must stay in step.
                            myHPSS.stage(hpssfiles_filename_list.get(index), Long.parseLong(hpssfiles_filesize_list.get(index)));
                            Date d2 = Calendar.getInstance().getTime();
                            // Wall-clock time in milliseconds between two Date values taken around
                            // stage, so it includes any wait caused by the other threads.
                            long diff = d2.getTime() - d1.getTime();
                            LOGGER.info("Staging file   tooks {} ms", diff);

                        } catch (HPSSException ex) {
                            exceptionList.add(ex);
                            LOGGER.info(ex.getMessage());
                        } catch (InterruptedException ex) {
                            LOGGER.info(ex.getMessage());
                        }
                    }

                }

                threads.add(new Thread(new FileStager(myHPSS, i), "Thread" + i));

            }
            for (Thread t : threads) {
                t.start();
            }
            for (Thread t : threads) {
                // No timeout here, so the test runs as long as the slowest of the five stages.
                t.join();
            }

        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        } finally {
            if (myHPSS != null) {
                myHPSS.purgeLoginCred();
                LOGGER.info("End test2_stage");
            }

        }
        Assert.assertEquals(null, exception);
        // Any HPSSException from purge or stage in any thread makes this assert fail.
        Assert.assertEquals(0, exceptionList.size());

    }

}
