/*
 * Simulates an HPSS tape storage back end for tests. When the singleton is first built, it reads
 * every regular file in a FILES4TESTS folder and parses each line as JSON into file attributes.
 * Each resulting per-file map is filed in a shared static map under a classification chosen from
 * substrings of that file's path. getFileAttributes, getFileAttributesMap and getFilesList all
 * answer by scanning this shared map, while staging is simulated by sleeping for a time derived
 * from the file size and login only toggles a flag. The static TESTSET_PREPARED flag skips
 * reloading once a load has completed.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simulated HPSS management
 */
public final class SimulatedHPSS extends AbstractHPSS {

  /**
   * Set only after prepareTestsSet has finished scanning the folder; a failed load leaves it
   * false, so a later constructor call tries again.
   */
  private static boolean TESTSET_PREPARED = false;

  private static final Logger LOGGER = LoggerFactory.getLogger(SimulatedHPSS.class);

  /**
   * Folder name looked up first through the class loader, then as a path relative to the working
   * directory if that does not give a directory.
   */
  private static final String FILES4TESTS_DIR = "FILES4TESTS";

  /**
   * File name for which getFileAttributes sleeps 60 seconds before the lookup, giving callers a
   * slow answer to time out against.
   */
  public static final String FILE_TIMEOUT = "filetimeout.dat";

  /**
   * Each constant names one test set; prepareTestsSet chooses it from a substring of the test set
   * file's path, and getFilesList returns the file names stored under it.
   */
  public static enum FILES_CLASSIFICATION {
    FROM_SEVERAL_TAPES,
    FROM_SAME_TAPE,
    FROM_DISTINCT_TAPES,
    EMPTY_FILE,
    ALREADY_ON_DISK_FILE,
  }
  
  /**
   * The top level map can only be set once  
   */
  private static final Map<FILES_CLASSIFICATION, Map<String, HPSSFileAttributes>> TOPLEVEL_MAP = new HashMap<FILES_CLASSIFICATION, Map<String, HPSSFileAttributes>>();

  /**
   * Returns the singleton instance
   *
   * @return
   */
  public static SimulatedHPSS getInstance() {
    return SimulatedHPSSHolder.INSTANCE;
  }

  /**
   * The object holder, using static holder pattern to be sure not to have
   * any concurrency problem (thread safe)
   */
  private static class SimulatedHPSSHolder {

    /**
     * Created when the holder class is first initialised by getInstance; the JVM runs that
     * initialisation once, so every caller gets this same instance.
     */
    private static final SimulatedHPSS INSTANCE = new SimulatedHPSS();
  }
  
  /**
   * A load failure is only logged, so the instance is still built, but lookups then find no files
   * and getFilesList throws for every classification.
   */
  protected SimulatedHPSS() {
    super();
    try {
      prepareTestsSet();
    } catch (HPSSException ex) {
      LOGGER.error("Exception occured with SimulatedHPSS instanciation, probaly while loading test set files (exception was {})", ex.getMessage());
    }
  }
  
  /**
   * Only setLoginCred and purgeLoginCred touch this flag; no shown method reads it for any other
   * purpose.
   */
  boolean isLogin = false;
  
  @Override
  void setLoginCred(String authType, String keyTab, String user) throws HPSSException {
    this.isLogin = true;
  }

  @Override
  public void purgeLoginCred() {
    if (isLogin) {
      isLogin = false;
    }
  }

  @Override
  public HPSSFileAttributes getFileAttributes(String hpss_filename) throws HPSSException {
    // For FILE_TIMEOUT the method sleeps 60 s and then still looks the name up, throwing if it is
    // in no test set; an interrupt during the sleep becomes an HPSSException.
    if (FILE_TIMEOUT.equals(hpss_filename)) {
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e) {
        throw new HPSSException(e.getMessage());
      }
    }

    // Scans each classification's map in turn and returns the first match, so if one name sits in
    // two test sets, HashMap iteration order decides which attributes are returned.
    for (Map.Entry<FILES_CLASSIFICATION, Map<String, HPSSFileAttributes>> entrySet : TOPLEVEL_MAP.entrySet()) {
      Map<String, HPSSFileAttributes> theMap = entrySet.getValue();
      for (Map.Entry<String, HPSSFileAttributes> entrySet1 : theMap.entrySet()) {
        String key = entrySet1.getKey();
        HPSSFileAttributes attrs = entrySet1.getValue();
        if (key.equals(hpss_filename)) {
          return attrs;
        }
      }
    }

    throw new HPSSException("File " + hpss_filename + " not found");
  }

  @Override
  public Map<String, HPSSFileAttributes> getFileAttributesMap(List<String> hpss_filenames_list) throws HPSSException {

    // A null or empty list is rejected with an exception rather than answered with an empty map.
    if ((hpss_filenames_list != null) && (!hpss_filenames_list.isEmpty())) {

      Map<String, HPSSFileAttributes> aMap = new HashMap<String, HPSSFileAttributes>();

      Iterator<String> iterator = hpss_filenames_list.iterator();
      while (iterator.hasNext()) {
        String hpss_filename = iterator.next();

        // Names found in no test set are left out, so the result can be smaller than the list;
        // duplicate names in the list collapse to one entry.
        for (Map.Entry<FILES_CLASSIFICATION, Map<String, HPSSFileAttributes>> entrySet : TOPLEVEL_MAP.entrySet()) {
          Map<String, HPSSFileAttributes> theMap = entrySet.getValue();
          for (Map.Entry<String, HPSSFileAttributes> entrySet1 : theMap.entrySet()) {
            String key = entrySet1.getKey();
            HPSSFileAttributes attrs = entrySet1.getValue();
            if (key.equals(hpss_filename)) {
              aMap.put(hpss_filename, attrs);
            }
          }
        }

      }
      return aMap;
    }
    throw new HPSSException("Please provide a correct list !");
  }
  /**
   * Upper bound, in seconds, of the random staging delay used when the size is 0.
   */
  public static final int SIMULATED_STAGING_TASK_MAX_DURATION = 3;

  /**
   * Simulates staging by sleeping: the duration depends on the file size
   * (IO rate of 200 MB/s), or is random when the size is 0
   *
   * @param hpss_filename
   * @param hpss_filesize 
   * @throws HPSSException
   * @throws java.lang.InterruptedException
   */
  @Override
  public void stage(final String hpss_filename, long hpss_filesize) throws HPSSException, InterruptedException {
    long task_duration = 0;
    
    if (hpss_filesize != 0) {
      DecimalFormat decimalFormat = new DecimalFormat("#.#");
      long IORate = 200; // MB/s
      // Example: 1073741824 B is 1024 MB, and 1024 / 200 = 5.12, floored to 5 s; anything under
      // 200 MB floors to 0 and is raised to 1 by the next step.
      task_duration = (long) Math.floor(hpss_filesize / (1024.0 * 1024) / IORate);
      
      // at least 1 sec for small files
      task_duration = Math.max(1, task_duration);
      LOGGER.debug("Simulate a staging task of {} s for file {} of size {} B ({} MB, {} GB), based on IORate of 200MB/s", task_duration, hpss_filename, hpss_filesize, decimalFormat.format(hpss_filesize / (1.0*1024*1024)), decimalFormat.format(hpss_filesize / (1.0*1024*1024*1024)));
      
    } else {
      // nextInt excludes its upper bound, so adding 1 gives a delay of 1 to 3 s inclusive.
      task_duration = ThreadLocalRandom.current().nextInt(1, SimulatedHPSS.SIMULATED_STAGING_TASK_MAX_DURATION + 1);
      LOGGER.debug("Simulate a staging task of {} s for file {}", task_duration, hpss_filename);
    }
    // The delay is in seconds while sleep takes milliseconds; an interrupt propagates to the
    // caller as InterruptedException.
    Thread.sleep(task_duration * 1000);
  }

  @Override
  public void purge(String filename) throws HPSSException {
    throw new UnsupportedOperationException("Purge is not implemented yet");
  }

  /**
   *
   * @param files_classification
   * @param files_count
   * @return
   * @throws HPSSException
   */
  public List<String> getFilesList(FILES_CLASSIFICATION files_classification, int files_count) throws HPSSException {
    if (TOPLEVEL_MAP == null) {
      throw new HPSSException("topLevelMap is null, please do something ! ");
    }
    Map<String, HPSSFileAttributes> theMap = null;
    switch (files_classification) {
      case FROM_SEVERAL_TAPES:
        theMap = TOPLEVEL_MAP.get(FILES_CLASSIFICATION.FROM_SEVERAL_TAPES);
        if (theMap == null) {
          throw new HPSSException("No file available for specified type");
        }
        // Only this classification honours files_count: 0 or less means all files, otherwise the
        // smaller of the count and the files available; e.g. 5 requested with 3 available gives 3.
        // The other classifications ignore files_count and return every name.
        int required_size = Math.min(theMap.keySet().size(), (files_count <= 0 ? Integer.MAX_VALUE : files_count));
        ArrayList<String> files_list = new ArrayList<String>(required_size);
        Set<String> keys_list = theMap.keySet();
        // Names are taken in HashMap key order, so which names a partial count picks is
        // unspecified.
        Iterator<String> iterator = keys_list.iterator();
        while((iterator.hasNext()) && (files_list.size() < required_size)) {
          files_list.add(iterator.next());
        }
        return files_list;
      case FROM_SAME_TAPE:
        theMap = TOPLEVEL_MAP.get(FILES_CLASSIFICATION.FROM_SAME_TAPE);
        if (theMap == null) {
          throw new HPSSException("No file available for specified type");
        }
        return new ArrayList<String>(theMap.keySet());
      case FROM_DISTINCT_TAPES:
        theMap = TOPLEVEL_MAP.get(FILES_CLASSIFICATION.FROM_DISTINCT_TAPES);
        if (theMap == null) {
          throw new HPSSException("No file available for specified type");
        }
        return new ArrayList<String>(theMap.keySet());
      case EMPTY_FILE:
        theMap = TOPLEVEL_MAP.get(FILES_CLASSIFICATION.EMPTY_FILE);
        if (theMap == null) {
          throw new HPSSException("No file available for specified type");
        }
        return new ArrayList<String>(theMap.keySet());
      case ALREADY_ON_DISK_FILE:
        theMap = TOPLEVEL_MAP.get(FILES_CLASSIFICATION.ALREADY_ON_DISK_FILE);
        if (theMap == null) {
          throw new HPSSException("No file available for specified type");
        }
        return new ArrayList<String>(theMap.keySet());
    }
    
    return null;
  }

  /**
   * Loads the tests set files from the 'FILES4TESTS' folder; when the
   * resource lies inside a jar, falls back to a folder on the file system
   *
   * @throws HPSSException
   */
  private void prepareTestsSet() throws HPSSException {
    if (TESTSET_PREPARED) {
      return;
    }

    LOGGER.debug("Provide absolute file path for " + SimulatedHPSS.FILES4TESTS_DIR);
    Class myClass = SimulatedHPSS.class;
    ClassLoader loader = myClass.getClassLoader();
    // The folder is first looked up as a class path resource; if it is not found there,
    // preparation fails at once.
    URL myURL = loader.getResource(SimulatedHPSS.FILES4TESTS_DIR);
    if ((myURL == null) || (myURL.getPath() == null)) {
      throw new HPSSException("Folder '" + SimulatedHPSS.FILES4TESTS_DIR + "' not found");
    }
    // A '!' in the URL path marks a location inside a jar, which cannot be listed as a folder, so
    // a resources path relative to the working directory is used instead.
    if (myURL.getPath().contains("!")) {
      try {
        myURL = new URL(new URL("file:"), "../treqs2-core/resources/" + SimulatedHPSS.FILES4TESTS_DIR);
      } catch (MalformedURLException ex) {
        LOGGER.error("{}", ex);
        throw new HPSSException(ex.getMessage());
      }
    }
    // The URL path is percent-encoded (a space is %20): the folder is named by the decoded path
    File folder = new File(URI.create(myURL.getPath()).getPath());
    LOGGER.debug("Scanning FOLDER " + folder.getAbsolutePath());
    
    // If the first candidate is not a directory, FILES4TESTS relative to the current working
    // directory is tried as a last resort before failing.
    if (!folder.isDirectory()) {
      try {
        myURL = new URL(new URL("file:"), SimulatedHPSS.FILES4TESTS_DIR);
      } catch (MalformedURLException ex) {
        LOGGER.error("{}", ex);
        throw new HPSSException(ex.getMessage());
      }
      folder = new File(URI.create(myURL.getPath()).getPath());
      LOGGER.debug("Scanning FOLDER " + folder.getAbsolutePath());
      if (!folder.isDirectory()) {
        throw new HPSSException("Folder '" + folder.getAbsolutePath() + "' not found");
      }
    }
    
    // Subdirectories are skipped; one unreadable test set file aborts the whole load with the flag
    // still false, although maps stored before it stay in place.
    for (final File fileEntry : folder.listFiles()) {
      if (fileEntry.isFile()) {
        String hpssfiles_filename = fileEntry.getAbsolutePath();
        Map<String, HPSSFileAttributes> theMap = buildHPSSFileAttributesMapFromFile(hpssfiles_filename);
        if (theMap == null) {
          throw new HPSSException("Test set file '" + hpssfiles_filename + "' could not be read");
        }
        LOGGER.debug(theMap.size() + " lines found for file " + hpssfiles_filename);
        // Matching uses the full absolute path, so folder names count too. A path containing
        // several of these substrings is filed under the first one checked, a path matching none
        // is read but discarded, and a later file for the same classification replaces the earlier
        // map.
        if (hpssfiles_filename.contains("several_tapes")) {
          TOPLEVEL_MAP.put(FILES_CLASSIFICATION.FROM_SEVERAL_TAPES, theMap);
        } else if (hpssfiles_filename.contains("same_tape")) {
          TOPLEVEL_MAP.put(FILES_CLASSIFICATION.FROM_SAME_TAPE, theMap);
        } else if (hpssfiles_filename.contains("distinct_tapes")) {
          TOPLEVEL_MAP.put(FILES_CLASSIFICATION.FROM_DISTINCT_TAPES, theMap);
        } else if (hpssfiles_filename.contains("empty")) {
          TOPLEVEL_MAP.put(FILES_CLASSIFICATION.EMPTY_FILE, theMap);
        } else if (hpssfiles_filename.contains("already_on_disk")) {
          TOPLEVEL_MAP.put(FILES_CLASSIFICATION.ALREADY_ON_DISK_FILE, theMap);
        }
      }
    }


    TESTSET_PREPARED = true;
  }
  
  /**
   * Reads one JSON object per line; only lines whose TYPE is "file" (case-insensitive) give
   * entries, keyed by FILE, and a later line with the same name replaces the earlier one. Any
   * read, JSON or number error returns null, so one bad line discards the whole file.
   */
  private Map<String, HPSSFileAttributes> buildHPSSFileAttributesMapFromFile(String hpssfiles_filename) {
    Map<String, HPSSFileAttributes> theMap = null;
    BufferedReader br = null;
    try {
      LOGGER.info("Processing file " + hpssfiles_filename);
      br = new BufferedReader(new FileReader(hpssfiles_filename));
      String line = null;

      theMap = new HashMap<String, HPSSFileAttributes>();
      while ((line = br.readLine()) != null) {
        JSONParser jp = new JSONParser();
        JSONObject obj = (JSONObject) jp.parse(line);
        if ("file".equalsIgnoreCase(obj.get("TYPE").toString())) {
          HPSSFileAttributes aHPSSFileAttributes = new HPSSFileAttributes();
          String filename = obj.get("FILE").toString();
          aHPSSFileAttributes.setFilename(filename);
          String tapename = obj.get("VOLID").toString();
          String filesize_with_unitname = obj.get("Size").toString();
          // FIXME: sometimes we have unitnames here !
          int index = filesize_with_unitname.indexOf(' ');
          long filesize = 0;
          if (index == -1) {
            filesize = Long.parseLong(filesize_with_unitname);
          } else {
            String value = filesize_with_unitname.substring(0, index);
            String unit = filesize_with_unitname.substring(index+1);
            switch(unit) {
              case "KB":
                filesize = 1024 * (Long.parseLong(value));
                break;
              case "MB":
                filesize = (long) (Long.parseLong(value) * Math.pow(1024, 2));
                break;
              case "GB":
                filesize = (long) (Long.parseLong(value) * Math.pow(1024, 3));
                break;
              case "TB":
                filesize = (long) (Long.parseLong(value) * Math.pow(1024, 4));
                break;
              default:
                filesize = 0;
                break;
            }
            /**
             * FIXME: this absolutely needs a refactoring of the test set !!!
             */
            if (hpssfiles_filename.contains("empty")) {
              LOGGER.info("value " + value + ", unit " + unit + ", filesize " + filesize);
            }
          }
          // A size of 0 is what later makes stage choose a random delay instead of a size-based
          // one.
          if (filesize == 0) {
            LOGGER.debug("The file is tagged as 'empty' (filesize =0), file : " + filename);
          }
          aHPSSFileAttributes.setFilesize(filesize);

          // A VOLID containing DISK marks the file as already on disk, and then no tape name, tape
          // model or position is set for it.
          if (tapename.contains("DISK")) {
            LOGGER.debug("The file is tagged as 'already on disk', file : " + filename);
            aHPSSFileAttributes.setAlreadyOnDisk(true);
          } else {
            aHPSSFileAttributes.setAlreadyOnDisk(false);
            aHPSSFileAttributes.setTapeName(tapename);
            // The tape model name comes from TapemodelsProperties for this VOLID, the relative
            // position is parsed from POSITION, and the offset is always 0.
            aHPSSFileAttributes.setTapemodelName(TapemodelsProperties.getInstance().getTapeModelName(tapename));

            aHPSSFileAttributes.setRelPosition(Integer.parseInt(obj.get("POSITION").toString()));
            aHPSSFileAttributes.setRelPositionOffset(0L);
          }

          theMap.put(filename, aHPSSFileAttributes);

        }
      }

    } catch (FileNotFoundException ex) {
      // Every failure path sets the result to null, which prepareTestsSet treats as an unreadable
      // test set.
      LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);
      theMap = null;
    } catch (IOException ex) {
      LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);
      theMap = null;
    } catch (ParseException | NumberFormatException ex) {
      LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);
      theMap = null;
    } finally {
      // Closing in finally releases the reader on every path; a close error is only logged and
      // does not change the returned map.
      if (br != null) {
        try {
          br.close();
        } catch (IOException ex) {
          LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);
        }
      }
    }
    return theMap;
  }
  
}
