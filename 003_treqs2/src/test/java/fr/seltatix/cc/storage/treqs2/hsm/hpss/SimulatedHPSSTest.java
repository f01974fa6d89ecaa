package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Needs no HPSS environment; each test builds its own SimulatedHPSS.
 */
public class SimulatedHPSSTest {

    // get a logger object
    private static final Logger LOGGER = LoggerFactory.getLogger(SimulatedHPSSTest.class);

    public SimulatedHPSSTest() {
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
     * test creating hpss object
     */
    @Test
    public void test_processFilesFromTestSet() {
        // Construction must not throw; any exception is logged and fails the assertion below.
        Exception exception = null;
        try {
            // build then process the list of test files
            SimulatedHPSS hpss = new SimulatedHPSS();
        } catch (Exception ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertEquals(exception, null);
    }

    /**
     * test SimulatedHPSS : hpss.getFilesList
     */
    @Test
    public void test_getFilesList() {
        Exception exception = null;
        try {
            // get list of files
            SimulatedHPSS hpss = new SimulatedHPSS();
            // Asks for 100 files here. With -1 below, the expected sizes 40 and 22 depend on the
            // simulated file set, so changing that set changes these numbers.
            List<String> alist = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_SEVERAL_TAPES, 100);
            Assert.assertEquals(100, alist.size());
            alist = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_DISTINCT_TAPES, -1);
            Assert.assertEquals(40, alist.size());
            alist = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_SAME_TAPE, -1);
            Assert.assertEquals(22, alist.size());
        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertEquals(exception, null);
    }

    /**
     * test SimulatedHPSS : hpss.getFileAttributes
     */
    @Test
    public void test_getFileAttributes() {
        String filename = "/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000010Mb_0001.dat";
        // 11534336 = 11 * 1024 * 1024 bytes, the size the simulated set must report for this file.
        int filesize = 11534336;
        Exception exception = null;
        try {
            // get file attributes
            SimulatedHPSS hpss = new SimulatedHPSS();
            HPSSFileAttributes attrs = hpss.getFileAttributes("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000010Mb_0001.dat");
            Assert.assertEquals("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/ccwl0097.13356_000010Mb_0001.dat", attrs.getFilename());
            Assert.assertEquals(11534336, attrs.getFilesize());
        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertEquals(exception, null);
    }

    /**
     * test SimulatedHPSS : hpss.getFileAttributes AlreadyOnDisk
     */
    @Test
    public void test_AlreadyOndiskFileAttributes() {
        String filename = "/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/file_that_is_on_disk.dat";

        Exception exception = null;
        try {
            // get file attributes
            SimulatedHPSS hpss = new SimulatedHPSS();
            HPSSFileAttributes attrs = hpss.getFileAttributes("/hpss/seltatix.fr/group/ccin2p3/treqs/RUN01/file_that_is_on_disk.dat");
            // The simulated set must report this path as already on disk.
            Assert.assertTrue(attrs.isAlreadyOnDisk());
        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertEquals(exception, null);
    }

    /**
     * test (expecting error) SimulatedHPS/fileNotFound
     */
    @Test
    public void test_fileNotFound() {
        String filename = "file that do not exist !";

        Exception exception = null;
        try {
            // get file attributes
            SimulatedHPSS hpss = new SimulatedHPSS();
            // An unknown path must raise HPSSException.
            HPSSFileAttributes attrs = hpss.getFileAttributes("file that do not exist !");
        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertNotEquals(exception, this);
        // If nothing was thrown, exception is null and getMessage throws NullPointerException,
        // which still fails the test.
        Assert.assertThat(exception.getMessage(),
                CoreMatchers.containsString("not found"));

    }
}
