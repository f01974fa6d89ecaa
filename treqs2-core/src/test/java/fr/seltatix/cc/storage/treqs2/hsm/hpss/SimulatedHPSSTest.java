/*
 * Unit tests for SimulatedHPSS, which answers file lists and file attributes from test-set files,
 * together with one test of HPSSFactory's login caching. Most tests build a SimulatedHPSS, call
 * one method and keep any HPSSException in a local variable, so the final assert reports it.
 * test_loadingTheTestSet loads the class again in its own class loader, so the test set is read
 * from a chosen folder or jar. test_failedLoginIsTriedAgain swaps the factory's cached connector
 * and the connector property through reflection, and restores both in finally.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
            // With a limit of 100, exactly 100 names come back. With -1, the test expects 40 files
            // from distinct tapes and 22 from the same tape.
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
        // 11534336 is 11 × 1024 × 1024, the size the simulated attributes report for this file.
        int filesize = 11534336;
        Exception exception = null;
        try {
            // get file attributes
            SimulatedHPSS hpss = new SimulatedHPSS();
            HPSSFileAttributes attrs = hpss.getFileAttributes(filename);
            Assert.assertEquals(filename, attrs.getFilename());
            Assert.assertEquals(filesize, attrs.getFilesize());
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
            HPSSFileAttributes attrs = hpss.getFileAttributes(filename);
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
        // This name is not in the test set, so getFileAttributes must throw an HPSSException whose
        // message contains "not found". A null exception would fail at assertNotNull before
        // getMessage is called.
        String filename = "file that do not exist !";

        Exception exception = null;
        try {
            // get file attributes
            SimulatedHPSS hpss = new SimulatedHPSS();
            HPSSFileAttributes attrs = hpss.getFileAttributes(filename);
        } catch (HPSSException ex) {
            exception = ex;
            LOGGER.error(ex.getMessage());
        }
        Assert.assertNotNull(exception);
        Assert.assertThat(exception.getMessage(),
                CoreMatchers.containsString("not found"));

    }

    /**
     * The test set is read from a folder whose path holds a space; a file that cannot be read, or
     * a folder that cannot be listed, is logged and leaves an instance without those files.
     */
    @Test
    public void test_loadingTheTestSet() throws Exception {
        // Both the temporary folder and the subfolder have a space in their names. Copying the
        // same-tape file alone must still yield 22 files, the same count as in test_getFilesList.
        Path root = Files.createTempDirectory("simulated hpss");
        Path folder = Files.createDirectories(root.resolve("with space/FILES4TESTS"));
        Files.copy(Paths.get("src/main/resources/FILES4TESTS/files_same_tape.json.txt"), folder.resolve("files_same_tape.json.txt"));
        Assert.assertEquals(22, filesCount(root.resolve("with space").toUri().toURL(), "FROM_SAME_TAPE"));

        // A file that cannot be parsed is logged and skipped. Its class then has no files, and
        // filesCount returns -1 through the HPSSException branch.
        Files.write(folder.resolve("files_empty.json.txt"), "not JSON".getBytes());
        Assert.assertEquals(-1, filesCount(root.resolve("with space").toUri().toURL(), "EMPTY_FILE"));

        // in a jar, with no copy of the folder under the working directory
        File jar = root.resolve("tests.jar").toFile();
        // The jar holds only an empty FILES4TESTS/ directory entry. With the jar first on the
        // class path, FROM_SAME_TAPE finds no files and the count is -1.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("FILES4TESTS/"));
        }
        Assert.assertEquals(-1, filesCount(jar.toURI().toURL(), "FROM_SAME_TAPE"));
    }

    /**
     * Loads SimulatedHPSS anew, with first on its class path, and counts the files of a class (-1
     * when it has none).
     */
    private static int filesCount(URL first, String classification) throws Exception {
        // The given URL comes first, so its FILES4TESTS is found before any copy on the normal
        // class path.
        List<URL> urls = new ArrayList<>();
        urls.add(first);
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // Using the platform loader as parent, instead of the application loader, makes this
        // loader define SimulatedHPSS and HPSSException anew from the class path.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class<?> simulated = loader.loadClass(SimulatedHPSS.class.getName());
            // The enum has to come from the same loader, because the test's own
            // FILES_CLASSIFICATION would not match the parameter type of the reloaded
            // getFilesList.
            Class<? extends Enum> classes = (Class<? extends Enum>) loader.loadClass(SimulatedHPSS.FILES_CLASSIFICATION.class.getName());
            Object hpss = simulated.getMethod("getInstance").invoke(null);
            try {
                return ((List<?>) simulated.getMethod("getFilesList", classes, int.class)
                        .invoke(hpss, Enum.valueOf(classes, classification), -1)).size();
            } catch (InvocationTargetException ex) {
                // Compares class names, because the reloaded HPSSException is a different Class
                // object from the one this test sees.
                Assert.assertEquals(HPSSException.class.getName(), ex.getCause().getClass().getName());
                return -1;
            }
        }
    }

    /**
     * A connector whose login fails (the HPSS library is missing here) is not kept: the next call
     * tries to log in again.
     */
    @Test
    public void test_failedLoginIsTriedAgain() throws Exception {
        // HPSSFactory keeps its connector in the private static field m_hpss. It is saved and then
        // cleared, so getHPSS has to build a connector.
        Field cached = HPSSFactory.class.getDeclaredField("m_hpss");
        cached.setAccessible(true);
        Object previous = cached.get(null);
        cached.set(null, null);
        Properties properties = TreqsProperties.getProperties();
        String connector = properties.getProperty("treqs.hpss.connector");
        // Selects the real HPSS connector, whose login needs the native library and so throws
        // UnsatisfiedLinkError on this machine.
        properties.setProperty("treqs.hpss.connector", HPSS.class.getName());
        try {
            // Two calls: if the failed connector were cached, the second call would return it
            // without an error and reach Assert.fail.
            for (int i = 0; i < 2; i++) {
                try {
                    HPSSFactory.getHPSS();
                    Assert.fail("logged in without the HPSS library");
                } catch (UnsatisfiedLinkError expected) {
                    // no HPSS library on this machine
                }
            }
        } finally {
            // Restores both the property and the cached connector, so later tests see the state
            // from before this test.
            properties.setProperty("treqs.hpss.connector", connector);
            cached.set(null, previous);
        }
    }
}
