/*
 * Integration tests that drive a live HPSS system through the instance returned by
 * HPSS.getInstance(). Each test logs in with the same unix keytab credentials, makes one metadata,
 * purge or stage call, records any HPSSException, and purges the credentials in a finally block
 * before it asserts. A @Before hook skips every test unless HPSS_ROOT names an HPSS installation.
 * Methods run in name order, so the purge test runs before the stage test on the same file.
 * Failure cases check the code carried by HPSSException: -2 for an empty path or an empty file,
 * and 1 for a directory.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import fr.seltatix.cc.storage.treqs2.T2ICategory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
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
 * With name order, the sequence is test1_setLoginCred, test2_getFileAttributes,
 * test2_setLoginCred, test3_purge, test4_stage, then test6 to test8.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Category ( T2ICategory.class)
public class HPSSTest {

	static final String NORMALFILENAME = "/hpss/seltatix.fr/group/ccin2p3/treqs/ccdvli10.4616_10Mb.dat";
	// 10485760 is 10 × 1024 × 1024 bytes; test2_getFileAttributes compares it with getFilesize,
	// and test4_stage passes it to stage.
	static final long NORMALFILENAME_SIZE = 10485760 ;
	// The tape name that getTapeName is expected to report for NORMALFILENAME.
	static final String NORMALFILENAME_TAPENAME = "KS025800";
	
	private static final Logger LOGGER = 	
			LoggerFactory.getLogger(HPSSTest.class);
	
	@Before
	public void beforeMethod()
	{
		// @Before runs ahead of each test, and a false assumption marks that test as skipped
		// rather than failed.
		Assume.assumeTrue ( hasHPSSEnvVar() );
	}

	private  boolean hasHPSSEnvVar()
	{
		//
		// Tests only run when HPSS_ROOT points to an HPSS installation
		//
		String hpss_root_env_var = System.getenv("HPSS_ROOT");

		// The match is case-sensitive: "/opt/hpss" passes, while "/opt/HPSS" or an unset variable
		// (null) makes the method return false.
		if ( hpss_root_env_var != null && hpss_root_env_var.contains("hpss") )
			return true;
		return false;
	}
	
	@Test
	public void test1_setLoginCred() {

		LOGGER.info("Starting test1_setLoginCred");
		Exception exception = null;
		HPSS myHPSS = null;
		
		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
		} 
		catch (Exception x) {
			// Any exception type is recorded here, unlike the later tests, which catch only
			// HPSSException and let other exceptions fail the test directly.
			exception = x;
			LOGGER.error(x.getMessage());
		} finally {
			// Purging in finally releases the credentials even when login throws; every test below
			// repeats this pattern.
			if (  myHPSS != null )
				myHPSS.purgeLoginCred();
		}

		// The assertion comes after finally, so a failure still leaves the credentials purged.
		Assert.assertEquals (null, exception);
		LOGGER.info("Ending test1_setLoginCred");	
	}

	/**
	 * Logs in, purges the credentials, then logs in again with an unknown user
	 */
    @Test
    public void test2_setLoginCred() {

        LOGGER.info("Starting test2_setLoginCred");
        Exception exception = null;
        HPSS myHPSS = null;

        try {
            myHPSS = HPSS.getInstance();
            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
            // Purging between the two logins makes the second login start without the first
            // session's credentials.
            myHPSS.purgeLoginCred();

            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "I_am_the_root");
        } 
        catch (HPSSException x) {
            exception = x;
            LOGGER.error(x.getMessage());
        } finally {
            if (  myHPSS != null )
                myHPSS.purgeLoginCred();
    	}

        // Passes only if setLoginCred rejected the unknown principal with an HPSSException; any
        // other exception type escapes the catch and fails the test.
        Assert.assertNotNull(exception);
        LOGGER.info("Ending test2_setLoginCred");
    }

	@Test
	/**
	 * Checks the metadata returned for a known file
	 */
	public void test2_getFileAttributes() {

		LOGGER.info("Starting test2_getFileAttributes");
		Exception exception = null;

		HPSS myHPSS = null;

		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

			// If an assertion below fails, its AssertionError is not an HPSSException, so it skips
			// the catch and fails the test, while finally still purges.
			HPSSFileAttributes fileAttributes = myHPSS.getFileAttributes(NORMALFILENAME);

			LOGGER.info("Tapename = {}", fileAttributes.getTapeName());

			Assert.assertEquals(NORMALFILENAME_TAPENAME  , fileAttributes.getTapeName());
			Assert.assertEquals(NORMALFILENAME_SIZE , fileAttributes.getFilesize());

		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			exception = ex;
		} finally {
			LOGGER.info("Ending test2_getFileAttributes");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}

		Assert.assertEquals(null, exception);			
	}


	@Test
	public void test3_purge() {

		LOGGER.info("Starting test3_purge");
		Exception exception = null;

		HPSS myHPSS = null;

		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
			// The only check is that purge throws no HPSSException; the file's residency is not
			// read back here.
			myHPSS.purge (NORMALFILENAME);

			Assert.assertTrue(true);

		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			exception = ex;
		} finally {
			LOGGER.info("Ending test3_purge");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}

		Assert.assertEquals(null, exception);			
	}

	@Test
	public void test4_stage() {

		LOGGER.info("Starting test4_stage");
		Exception exception = null;

		HPSS myHPSS = null;
		
		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
			
			// Because test3_purge runs first, the isAlreadyOnDisk check below shows that stage
			// brought the file back to disk.
			myHPSS.stage (NORMALFILENAME, NORMALFILENAME_SIZE);
			
			HPSSFileAttributes fileAttributes = myHPSS.getFileAttributes(NORMALFILENAME);
			
			Assert.assertTrue (fileAttributes.isAlreadyOnDisk() );

		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			exception = ex;
		}catch (InterruptedException ex) {
			LOGGER.error(ex.getMessage());
			exception = ex;
		}finally {
			LOGGER.info("Ending test4_stage");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}

		Assert.assertEquals(null, exception);					
	}
	
	/**
	 * Stage a file currently stored on a locked tape -> stage is expected to fail with code -5
	 */
	public void test5_stagefileOnLokedTape() {

		LOGGER.info("Starting test5_stagefileOnLokedTape");
		Exception exception = null;
		
		String lockedfilename = "/hpss/seltatix.fr/group/ccin2p3/treqs/run03/ccwsge9997.in2p3.fr.28672_000101Mb_0038.dat"; 

		HPSS myHPSS = null;

		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

			HPSSFileAttributes fileAttributes = myHPSS.getFileAttributes(lockedfilename);

			Assert.assertEquals( "JS011600", fileAttributes.getTapeName() );
			
			myHPSS.stage (lockedfilename, 105906176 ); 

		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			LOGGER.error("code={}, message='{}'", ex.getCode(), ex.getMessage());
			exception = ex;
			Assert.assertEquals (-5, ex.getCode() );
		}catch (InterruptedException ex) {
			LOGGER.error(ex.getMessage());
			exception = ex;
		}finally {
			LOGGER.info("Ending test5_stagefileOnLokedTape");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}
	}

	@Test
	public void test6_nofile() {

		LOGGER.info("Starting test6_nofile");
		Exception exception = null;

		HPSS myHPSS = null;
		
		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

			String no_filename = "";

			// An empty path is expected to give code -2.
			myHPSS.getFileAttributes(no_filename);
			
		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			LOGGER.error("code={}, message='{}'", ex.getCode(), ex.getMessage());
			// This assertion runs only if getFileAttributes threw; the assertNotNull after finally
			// makes a missing exception fail too.
			Assert.assertEquals(-2, ex.getCode());
			exception = ex;
		} finally {
			LOGGER.info("Ending test6_nofile");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}
		Assert.assertNotNull(exception);
	}


	@Test
	public void test7_emptyfile() {

		LOGGER.info("Starting test7_emptyfile");
		Exception exception = null;

		HPSS myHPSS = null;
		
		try {
			myHPSS = HPSS.getInstance();
			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

			// Query attributes of a non HPSS Valid file (an empty file)
			String empty_filename = "/hpss/seltatix.fr/group/ccin2p3/empty";

			// An empty file is expected to give the same code, -2, as an empty path.
			myHPSS.getFileAttributes(empty_filename);

		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			LOGGER.error("code={}, message='{}'", ex.getCode(), ex.getMessage());
			Assert.assertEquals (-2, ex.getCode());
			exception = ex;
		} finally {
			LOGGER.info("Ending test7_emptyfile");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}
		Assert.assertNotNull(exception);
	}


	@Test
	public void test8_otherCaseOfFailure() {

		LOGGER.info("Starting test8_otherCaseOfFailure");
		Exception exception = null;

		HPSS myHPSS = null;
		
		try {
			myHPSS = HPSS.getInstance();

			myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");

			// Query attributes of a non HPSS Valid file ( here a directory )
			String directory_filename = "/hpss/seltatix.fr/group/ccin2p3/";

			myHPSS.getFileAttributes(directory_filename);

		} catch (HPSSException ex) {
			LOGGER.error(ex.getMessage());
			LOGGER.error("code={}, message='{}'", ex.getCode(), ex.getMessage());
			// A directory fails with code 1 and a message about a directory, which sets it apart
			// from the -2 cases.
			Assert.assertTrue ( ex.getMessage().contains("seems to be a directory")  );
			Assert.assertEquals (1, ex.getCode());
			exception = ex;
		} finally {
			LOGGER.info("Ending test8_otherCaseOfFailure");
			if ( myHPSS != null )
				myHPSS.purgeLoginCred();
		}
		Assert.assertNotNull(exception);
	}


    /**
     * Measures the time needed to query the metadata of the HPSS files
     * listed in each input file.
     *  --->>>  N O T   A   T E S T   C O D E <<<---
     * 
     * @throws HPSSException
     */
    public void benchElapseTimeQueryingMetaData() throws HPSSException {

        LOGGER.debug("Start benchElapseTimeQueryingMetaData");
		
		List<String> hpssfiles_filename_list = new ArrayList<>();
        // Each listed file holds one JSON object per line, describing one HPSS entry.
        hpssfiles_filename_list.add ("/afs/seltatix.fr/home/j/jdoe/TREQS/TREQS2/INPUT_FILES/run01.txt.2000");
        
        HPSS myHPSS = null;

        myHPSS = HPSS.getInstance();
        myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
        
        for (String hpssfiles_filename : hpssfiles_filename_list) {
        	
            LOGGER.info("getFileAttributes for files from list " + hpssfiles_filename);
        	
        	List<String> hpssfiles_list = new ArrayList<>();

            BufferedReader br;
        	  
        	try {
                // Each line is a JSON object describing an HPSS entry
                br = new BufferedReader(new FileReader(hpssfiles_filename));

            	int linesCount = 0;
            	String line;
            	
                // All of the input is read and parsed before timing starts, so reading and parsing
                // do not count toward the measured time.
                while ((line = br.readLine()) != null) {

            		// parsing line and building a list of hpss files
                	JSONParser jp = new JSONParser();    
                   	JSONObject obj = (JSONObject)jp.parse(line);
                   	
                   	// select only FILE type
               		if ( obj.get("TYPE").toString().equals("file") )
               		{
               			// Only entries whose TYPE is "file" are queried; their FILE value is the
               			// path passed to getFileAttributes.
               			hpssfiles_list.add ( obj.get("FILE").toString() );
               			linesCount++;
               		}
                }
                br.close();
                
				// The clock starts here, so the elapsed time covers only the getFileAttributes
				// calls.
				Date d1 = Calendar.getInstance().getTime();
                
                HPSSFileAttributes fileAttributes = null;
                
                for (String hpss_filename : hpssfiles_list ) {

                    // The attributes are discarded; only the total time taken by the calls
                    // matters.
                    fileAttributes = myHPSS.getFileAttributes(hpss_filename); // <-- that's the call

				}

				Date d2 = Calendar.getInstance().getTime();

				long diff = d2.getTime() - d1.getTime();

				long millis = TimeUnit.MILLISECONDS.toMillis(diff);
				// toSeconds truncates, so for example 2500 ms is logged as 2 s.
				long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
				long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

				LOGGER.info("Querying metadata for {} files tooks {} ms ({} s)", hpssfiles_list.size(), millis, seconds);

        	  }  catch(ParseException ex) {
            	  // Each catch ends work on the current input file only; the loop goes on with the
            	  // next one.
            	  LOGGER.error(ex.getMessage());
        	  } catch(IOException ex) {
                LOGGER.error(ex.getMessage());
        	  } catch (HPSSException ex) {
              LOGGER.error(ex.getMessage());
          } finally { 
              hpssfiles_list.clear();
          }

        }

        if ( myHPSS != null )
        	myHPSS.purgeLoginCred();
        
        LOGGER.info("End benchElapseTimeQueryingMetaData");

    }
}
