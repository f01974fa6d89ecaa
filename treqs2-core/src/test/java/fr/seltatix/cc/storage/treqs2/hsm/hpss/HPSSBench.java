/*
 * Measures how the tape position of HPSS files affects staging time by sampling files, writing the
 * sample to a text file and timing purge and stage passes over it. Each benchmark gets the shared
 * HPSS instance and logs in with a keytab. It then reads a list of HPSS paths and fetches each
 * file's attributes, including tape name and relative position. Next it picks a random set of
 * distinct files and writes one "tape filename position" line per file. FilesPurger and
 * FilesStager runnables then act on that set, each on its own thread, and a phase is joined before
 * the next one starts. A @Before hook skips every test on machines without an HPSS client
 * environment.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds JUnit benchmarks that talk to a live HPSS system, plus the two runnables they hand to
 * threads.
 */
public class HPSSBench 
{
    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HPSSBench.class);
 
    /**
     * Skips the tests unless an HPSS client environment is available on this machine.
     * The test requires that an environment variable is setup with a proper value.
     */
    @Before
    public void beforeMethod() {
        // A false assumption marks each @Test as skipped rather than failed, so none of the HPSS
        // calls below run where HPSS_ROOT is missing.
        Assume.assumeTrue(hasHPSSEnvVar());
    }  
    
    /**
     * Verify if the HPSS_ROOT environment variable is set.
     * @return true if the HPSS_ROOT environment variable is set and contains "hpss".
     */
    private boolean hasHPSSEnvVar()
    {
        // getenv returns null when the variable is unset, so the null test must come first. The
        // match is case-sensitive: "/opt/hpss" passes, while "/opt/HPSS" does not.
        String hpss_root_env_var = System.getenv("HPSS_ROOT");
        if ((hpss_root_env_var != null) && (hpss_root_env_var.contains("hpss")))
            return true;
        else
            return false;        
    }    
    
    /**
     * Groups the files listed in a JSON-lines file by tape. It then draws 100 files round-robin
     * from six named tapes and writes them to an output file; nothing is purged or staged here.
     */
    @Test
    public void benchFPOTImpact()    
    {
        String HPSSFILES_FILENAME = "/afs/cell.example/home/u/user1/TREQS/TREQS2/treqs2/treqs2-java/treqs2-core/resources/FILES4TESTS/10000_files_several_tapes.json.txt";
        
        HPSS myHPSS = null;
        
        // Credentials must be set on the singleton before getFileAttributes can be used. If login
        // fails, the bench only logs the error and returns, so the test passes without doing
        // anything.
        myHPSS = HPSS.getInstance();
        try {
            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
        } catch (HPSSException ex) {          
            LOGGER.error(ex.getMessage());
            return;
        }       
        
        // Maps tape name to the attributes of every listed file on that tape, in input order.
        ConcurrentHashMap<String, ArrayList<HPSSFileAttributes>> mapOne = new ConcurrentHashMap<>();
       
        BufferedReader br = null;
        try {
            LOGGER.info("Processing file {}", HPSSFILES_FILENAME);
            br = new BufferedReader(new FileReader(HPSSFILES_FILENAME));            
            
            String line = null;
            // Each input line must be one JSON object with a FILE key. A malformed line raises
            // ParseException, which is caught below and ends the whole bench.
            while ((line = br.readLine()) != null) {
                //Create a parser to parse JSON
                JSONParser jp = new JSONParser();
                //convert String into JSONObject
                JSONObject obj = (JSONObject) jp.parse(line);
                //Fetch the value of the FILE key on the JSONObject
                String hpss_filename = obj.get("FILE").toString();
                
                HPSSFileAttributes fileAttributes  = myHPSS.getFileAttributes(hpss_filename);
                String tapename = fileAttributes.getTapeName();
                // The returned instance is discarded; the tape model is looked up through the
                // static method by tape name and stored on the attributes.
                TapemodelsProperties.getInstance();
                fileAttributes.setTapemodelName(TapemodelsProperties.getTapeModelName(tapename));
                
                ArrayList<HPSSFileAttributes> newList = new ArrayList<>();
                // putIfAbsent returns null when newList was inserted, or the list already held for
                // the tape. So the first file of a tape lands in newList and later files are
                // appended to the existing list. For example, files f1, f2, f3 on one tape end up
                // as [f1, f2, f3].
                ArrayList<HPSSFileAttributes> previousList = mapOne.putIfAbsent(tapename, newList);
                if (previousList != null) {
                    // The fresh list was not stored in the map, so it is simply dropped.
                    newList = null;
                    previousList.add(fileAttributes);                   
                } else {
                    LOGGER.info("new tape {} encountered ", tapename);
                    newList.add(fileAttributes);                    
                }
            }  
            
            // Reports the grouping result: one log line per distinct tape with its file count.
            LOGGER.info("Number of distinct tapes is {}", mapOne.size());    
            for (Map.Entry<String, ArrayList<HPSSFileAttributes>> entry : mapOne.entrySet()) {
                String key = entry.getKey();
                ArrayList<HPSSFileAttributes> value = entry.getValue();
                LOGGER.info("For tape {}, we have got {} files", key, value.size());
               
            }
            
            // Only files whose tape name is in this list can be sampled; tapes read from the input
            // but not listed here are ignored.
            List<String> tapenameRefList = new ArrayList<>();
            tapenameRefList.add("JTI57600");
            tapenameRefList.add("JTI58200");
            tapenameRefList.add("KT460900");
            tapenameRefList.add("KT343800");
            tapenameRefList.add("JS088200");
            tapenameRefList.add("KT463300");
          
            
            int fileMaxNumber = 100;      
            LOGGER.info("Providing {} distinct filenames", fileMaxNumber);
            int fileNumber = 0;            
            ArrayList<HPSSFileAttributes> myHPSSFileAttributesList = new ArrayList<>();
            ArrayList<String> addedFilenames = new ArrayList<>();
            // we loop as long as a set number of files is not reached.
            while(fileNumber < fileMaxNumber) {               
                // for each entry, ie. tape, we want to extract a random file. 
                for (Iterator<Map.Entry<String,ArrayList<HPSSFileAttributes>>> it = mapOne.entrySet().iterator(); it.hasNext() && fileNumber < fileMaxNumber;) {
                    // Each pass of the outer loop visits every tape once and takes at most one
                    // file from each listed tape. The pass stops early once the count is reached.
                    // With all six tapes present and every pick accepted, 100 files take 17
                    // passes: 16 full passes give 96, and the 17th stops after 4.
                    Map.Entry<String,ArrayList<HPSSFileAttributes>> entry = it.next();
                    String tapename = entry.getKey();
                    if (tapenameRefList.contains(tapename)) {
                        ArrayList<HPSSFileAttributes> fileAttributesArray = entry.getValue();
                        int FPOT_MAX = fileAttributesArray.size();
                        // The bound is exclusive, so the index falls in 0..size-1. A tape's list
                        // is never empty, because it is created holding its first file.
                        int index = ThreadLocalRandom.current().nextInt(0,  FPOT_MAX);
                        HPSSFileAttributes fileAttributes = fileAttributesArray.get(index);
                        // A pick is kept only if the file's relative position is at most the
                        // number of listed files on that tape and its name was not chosen before.
                        // For a tape with 40 listed files, a file at position 55 is rejected. A
                        // rejected pick just uses up that tape's turn, so the loop ends only if
                        // the listed tapes hold enough distinct files that pass this check.
                        if (fileAttributes.getRelPosition() <=  FPOT_MAX && !(addedFilenames.contains(fileAttributes.getFilename()))) {
                            LOGGER.info("Adding filename {} ", fileAttributes.getFilename());
                            myHPSSFileAttributesList.add(fileAttributes);
                            fileNumber++;   
                            addedFilenames.add(fileAttributes.getFilename());
                        }                    
                    } //tapename is within the list
                } //foreach
            } //while
            //We empty the filename list
            addedFilenames.clear();
           
            File outputFile = null;
            BufferedWriter writer = null;
            // The file name ends with the sample size, for example test_100.
            outputFile = new File("/afs/cell.example/home/u/user1/TREQS/TREQS2/TMP/test_"+fileMaxNumber);
            // FileWriter truncates any existing file of the same name, so a rerun replaces the
            // previous sample.
            writer = new BufferedWriter(new FileWriter(outputFile));  
            for (HPSSFileAttributes myHPSSFileAttributes : myHPSSFileAttributesList) { 
                writer.write(myHPSSFileAttributes.getTapeName());
                writer.write(" ");
                writer.write(myHPSSFileAttributes.getFilename());
                writer.write(" ");
                writer.write(String.valueOf(myHPSSFileAttributes.getRelPosition()));
                writer.write("\n");
            }
            writer.close();
            return;
            
        } catch (FileNotFoundException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (IOException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (ParseException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (HPSSException ex) {
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } finally {
            // The reader is closed whether the loop finished or one of the caught exceptions ended
            // it.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
                }
            }
        }
        
        if (myHPSS != null)
            myHPSS.purgeLoginCred();
    }
  
 
    /**
     * Not a test itself; the two runner tests call it once per sample size. It reads plain HPSS
     * paths, one per line, draws fileMaxNumber distinct files uniformly and writes them out. It
     * then alternates purge and stage passes in four orders: random, sorted by tape position,
     * reshuffled, and sorted again. The per-file and per-tape timings logged by FilesStager can be
     * compared across the orders.
     */
    public void benchFPOTImpactUsingKT343800(int fileMaxNumber)
    { 
        String HPSSFILES_FILENAME = "/afs/cell.example/home/u/user1/TREQS/TREQS2/treqs2/treqs2-java/treqs2-core/test/resources/KT343800_FULL.txt";
        
        HPSS myHPSS = null;
        
        myHPSS = HPSS.getInstance();
        try {
            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
        } catch (HPSSException ex) {          
            LOGGER.error(ex.getMessage());
            return;
        }      
        
        // Serves only as a thread name and log label; the input files are not checked against it.
        String tapenameRef = "KT343800";
        //We might want to extract more files than was initially provided
        //So we need random FPOT. In view of this, we do a first scan of all 
        //The HPSS filenames with their FPOT
        ArrayList<HPSSFileAttributes> myHPSSFileAttributesListRef = new ArrayList<>();       
        BufferedReader br = null;
        try {
            LOGGER.info("Processing file {} and getting attributes from HPSS", 
                    HPSSFILES_FILENAME);
            br = new BufferedReader(new FileReader(HPSSFILES_FILENAME));
            
            String line = null;
            // Every line is taken as a raw HPSS path and queried before any sampling. A large
            // input file therefore costs one attribute lookup per line.
            while ((line = br.readLine()) != null) {               
                String hpss_filename = line;                
                HPSSFileAttributes fileAttributes  = myHPSS.getFileAttributes(hpss_filename);
                myHPSSFileAttributesListRef.add(fileAttributes);               
            }
            
            LOGGER.info("Attributes provided for {} distinct files", 
                    myHPSSFileAttributesListRef.size());
            
            LOGGER.info("Providing  {} distinct filenames with random FPOT, for tape  {} ", 
                    fileMaxNumber, tapenameRef);    
            
            ArrayList<HPSSFileAttributes> myHPSSFileAttributesList = new ArrayList<>();
            ArrayList<String> addedFilenames = new ArrayList<>();
                    
            // Equals the number of paths read. If the input file is empty this is zero, and
            // nextInt(0, 0) throws IllegalArgumentException, which none of the catch clauses below
            // handle.
            int FPOT_MAX = myHPSSFileAttributesListRef.size();
            int fileNumber = 0;
            // we loop as long as a set number of files is not reached.
            while(fileNumber < fileMaxNumber) {   
                
                //We extract a random FPOT
                int index = ThreadLocalRandom.current().nextInt(0,  FPOT_MAX);
                HPSSFileAttributes fileAttributes = myHPSSFileAttributesListRef.get(index);
               
                // Unlike the tape-grouped benches, the only filter is the duplicate check. The
                // loop therefore ends only when the input holds at least fileMaxNumber distinct
                // paths; a run with 1000 needs at least 1000.
                if (!(addedFilenames.contains(fileAttributes.getFilename()))) {
                    LOGGER.info("Adding filename {} ", fileAttributes.getFilename());
                    myHPSSFileAttributesList.add(fileAttributes);
                    // we initiate the tapename
                    String tapename = fileAttributes.getTapeName(); 
                    //we initiate the tape model 
                    TapemodelsProperties.getInstance();    
                    // The tape model is set only on sampled files, not on every file read.
                    fileAttributes.setTapemodelName( TapemodelsProperties.getTapeModelName(tapename));
                    
                    fileNumber++;   
                    addedFilenames.add(fileAttributes.getFilename());
                }                                                        
            } //while     
            
            //We empty and destroy the filename list
            addedFilenames.clear();
            addedFilenames =  null;           
            
            BufferedWriter writer = null;
            // The suffix keeps runs apart, for example test_with_KT343800_50 and
            // test_with_KT343800_75.
            File outputFile = new File("/afs/cell.example/home/u/user1/TREQS/TREQS2/TMP/test_with_KT343800_"+fileMaxNumber);
            writer = new BufferedWriter(new FileWriter(outputFile));  
            for (HPSSFileAttributes myHPSSFileAttributes : myHPSSFileAttributesList) { 
                writer.write(myHPSSFileAttributes.getTapeName());
                writer.write(" ");
                writer.write(myHPSSFileAttributes.getFilename());
                writer.write(" ");
                writer.write(String.valueOf(myHPSSFileAttributes.getRelPosition()));
                writer.write("\n");
            }
            writer.close();            
            
            // We purge the files
            Thread pt1 = new Thread(new FilesPurger(myHPSS, tapenameRef, myHPSSFileAttributesList), tapenameRef);
            pt1.start();
            pt1.join();
            
           
            LOGGER.info("staging files with random FPOT");
            for (HPSSFileAttributes  myHPSSFileAttributes : myHPSSFileAttributesList) {
                // Logs the random staging order at error level so it shows up next to the timing
                // lines.
                LOGGER.error("fileAttributes {} ", myHPSSFileAttributes.toString());    
            }
            // We stage the files
            Thread st1 = new Thread(new FilesStager(myHPSS, tapenameRef, myHPSSFileAttributesList), tapenameRef);
            st1.start();
            st1.join();   
            
            // We purge again the files.
            Thread pt2 = new Thread(new FilesPurger(myHPSS, tapenameRef, myHPSSFileAttributesList), tapenameRef);
            pt2.start();
            pt2.join();           
            

              
            //// We restage again the files.
            // Now, we do a kind of "scheduling" by getting first the files
            // with the lowest position on tape
            
            // We create a new list
            ArrayList<HPSSFileAttributes> myHPSSFileAttributesSortedByFPOT = 
                    new ArrayList<>(myHPSSFileAttributesList);
            
            // We sort it
            Collections.sort(myHPSSFileAttributesSortedByFPOT, new Comparator<HPSSFileAttributes>() {
                @Override
                public int compare(HPSSFileAttributes o1, HPSSFileAttributes o2)
                {
                    // Orders files by ascending relative position, so positions 12, 3, 7 become 3,
                    // 7, 12. Collections.sort is stable, so files with equal positions keep their
                    // random order.
                    return o1.getRelPosition() - o2.getRelPosition();
                }
            });              
            
            for (HPSSFileAttributes  myHPSSFileAttributes : myHPSSFileAttributesSortedByFPOT) {
                LOGGER.error("fileAttributes {} ", myHPSSFileAttributes.toString());    
            }
           
            LOGGER.info("staging files with sorted FPOT");
            //We stage them in sorted order
            Thread st2 = new Thread(new FilesStager(myHPSS, tapenameRef, myHPSSFileAttributesSortedByFPOT), tapenameRef);
            st2.start();
            st2.join();   
            
            // We purge again the files.
            Thread pt3 = new Thread(new FilesPurger(myHPSS, tapenameRef, myHPSSFileAttributesList), tapenameRef);
            pt3.start();
            pt3.join(); 
            
            ///Now that we have restaged the files, let's do staging again,
            // randomly
            LOGGER.info("staging files again with new random FPOT");   
            // Shuffles the original list in place; the sorted copy is a separate list and keeps
            // its order for the last pass.
            Collections.shuffle(myHPSSFileAttributesList);
            
            for (HPSSFileAttributes  myHPSSFileAttributes : myHPSSFileAttributesList) {
                LOGGER.error("fileAttributes {} ", myHPSSFileAttributes.toString());    
            }
            
            //We stage again them
            Thread st3 = new Thread(new FilesStager(myHPSS, tapenameRef, myHPSSFileAttributesList), tapenameRef);
            st3.start();
            st3.join();   
            
             // We purge again the files.
            Thread pt4 = new Thread(new FilesPurger(myHPSS, tapenameRef, myHPSSFileAttributesList), tapenameRef);
            pt4.start();
            pt4.join(); 
            
            ///Now that we have restaged the files, let's do staging again,
            // sorted
            LOGGER.info("staging files, one more time, with sorted FPOT");      
            // Reuses the sorted copy made earlier, after the preceding purge pass has run.
            Thread st4 = new Thread(new FilesStager(myHPSS, tapenameRef, myHPSSFileAttributesSortedByFPOT), tapenameRef);
            st4.start();
            st4.join();   
        } catch (FileNotFoundException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (IOException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (HPSSException ex) {
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);    
        } 
        catch (InterruptedException ex) {
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);          
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
                }
            }
        }
        
        if (myHPSS != null)
            myHPSS.purgeLoginCred();        
    } 
    
    /**
     * Runs the bench four times in a row. Each size logs in again and writes its own output file.
     */
    @Test
    public void runBenchFPOTImpactUsingKT343800_v1()
    {
        int fileMaxNumber[] = {50, 75, 100, 150};
        
        for (int number : fileMaxNumber)
            benchFPOTImpactUsingKT343800(number);
    }  
    
     @Test
    public void runBenchFPOTImpactUsingKT343800_v2()
    {
        // This set also includes 100, so running both runners rewrites test_with_KT343800_100.
        int fileMaxNumber[] = {100, 400, 600, 800, 1000};
        
        for (int number : fileMaxNumber)
            benchFPOTImpactUsingKT343800(number);
    }    
   
    /**
     * Picks six files from two named tapes and groups the picks per tape. It then purges all tapes
     * in parallel, one thread per tape, and afterwards stages all tapes in parallel the same way.
     */
    @Test
    public void benchWithSimultaneousStaging()
    {
        String HPSSFILES_FILENAME = "/afs/cell.example/home/u/user1/TREQS/TREQS2/treqs2/treqs2-java/treqs2-core/resources/FILES4TESTS/10000_files_several_tapes.json.txt";
        
        HPSS myHPSS = null;
        
        myHPSS = HPSS.getInstance();
        try {
            myHPSS.setLoginCred("unix", "/var/hpss/etc/keytab.root", "root");
        } catch (HPSSException ex) {          
            LOGGER.error(ex.getMessage());
            return;
        }
        
        
        ConcurrentHashMap<String, ArrayList<HPSSFileAttributes>> aMap = new ConcurrentHashMap<>();
       
        BufferedReader br = null;
        try {
            LOGGER.info("Processing file {}", HPSSFILES_FILENAME);
            br = new BufferedReader(new FileReader(HPSSFILES_FILENAME));            
            
            String line = null;
            while ((line = br.readLine()) != null) {
                //Create a parser to parse JSON
                JSONParser jp = new JSONParser();
                //convert String into JSONObject
                JSONObject obj = (JSONObject) jp.parse(line);
                //Fetch the value of the FILE key on the JSONObject
                String hpss_filename = obj.get("FILE").toString();
                
                HPSSFileAttributes fileAttributes  = myHPSS.getFileAttributes(hpss_filename);
                String tapename = fileAttributes.getTapeName();
                 TapemodelsProperties.getInstance();
                fileAttributes.setTapemodelName(TapemodelsProperties.getTapeModelName(tapename));
                
                ArrayList<HPSSFileAttributes> newList = new ArrayList<>();
                ArrayList<HPSSFileAttributes> previousList = aMap.putIfAbsent(tapename, newList);
                if (previousList != null) {
                    newList = null;
                    previousList.add(fileAttributes);                    
                } else {
                    LOGGER.info("new tape {} encountered ", tapename);
                    newList.add(fileAttributes);                    
                }
            }           
            
            LOGGER.info("Number of distinct tapes is {}", aMap.size());    
            for (Map.Entry<String, ArrayList<HPSSFileAttributes>> entry : aMap.entrySet()) {
                String key = entry.getKey();
                ArrayList<HPSSFileAttributes> value = entry.getValue();
                LOGGER.info("For tape {}, we have got {} files", key, value.size());
               
            }
            
            // A raw list, but it holds only tape name strings, so contains compares names.
            ArrayList availableTapenames = new ArrayList<>();
            availableTapenames.add("JTI57600");
            availableTapenames.add("KT460900");
            
            //The maximum number of files is set to: 
            int fileMaxNumber = 6;                     
            
            // Holds only the selected files, keyed by tape, so each tape's thread later gets just
            // its own picks. The constructor argument is only an initial capacity.
            ConcurrentHashMap<String, ArrayList<HPSSFileAttributes>> mapOne = new ConcurrentHashMap<>(fileMaxNumber);           
            //Used to avoid extracting twice the same file.
            ArrayList<String> addedFilenames = new ArrayList<>();
            // we loop as long as a set number of files is not reached.
            int fileNumber = 0;
            while(fileNumber < fileMaxNumber) {                
                // for each entry, ie. tape, we want to extract a random file. 
                for (Iterator<Map.Entry<String,ArrayList<HPSSFileAttributes>>> it = aMap.entrySet().iterator(); it.hasNext() && fileNumber < fileMaxNumber;) {
                    // Uses the same round-robin scheme as benchFPOTImpact. With both listed tapes
                    // present and every pick accepted, six files take three passes.
                    Map.Entry<String,ArrayList<HPSSFileAttributes>> entry = it.next();
                    String tapename = entry.getKey();                                
                    if (availableTapenames.contains(tapename)) {
                        ArrayList<HPSSFileAttributes> fileAttributesArray = entry.getValue();
                        int FPOT_MAX = fileAttributesArray.size();
                        int index = ThreadLocalRandom.current().nextInt(0,  FPOT_MAX);
                        HPSSFileAttributes fileAttributes = fileAttributesArray.get(index);
                        // Uses the same position and duplicate filter as benchFPOTImpact, so each
                        // listed tape must have enough distinct files that pass it. The position
                        // of each accepted file is logged at error level.
                        if (fileAttributes.getRelPosition() <=  FPOT_MAX && !(addedFilenames.contains(fileAttributes.getFilename()))) {
                            LOGGER.error("getRelPosition {} ", fileAttributes.getRelPosition());
                            ArrayList<HPSSFileAttributes> newList = new ArrayList<>();
                            // Uses the same putIfAbsent grouping as above. The count rises in both
                            // branches, because the file is kept either way.
                            ArrayList<HPSSFileAttributes> previousList = mapOne.putIfAbsent(tapename, newList);
                            if (previousList != null) {
                                newList = null;
                                previousList.add(fileAttributes);
                                fileNumber++;
                            } else {
                                    LOGGER.info("new tape {} encountered", tapename);
                                    newList.add(fileAttributes);
                                    fileNumber++;
                            }
                            addedFilenames.add(fileAttributes.getFilename());
                        }                    
                    } //tapename is within the list
                }               
            }  
            //We empty the filename list
            addedFilenames.clear();          
 
            for (Map.Entry<String, ArrayList<HPSSFileAttributes>> entry : mapOne.entrySet()) {
                ArrayList<HPSSFileAttributes> fileAttributesArray = entry.getValue();
                
                for (HPSSFileAttributes fileAttributes : fileAttributesArray) {
                    LOGGER.error("fileAttributes {} ", fileAttributes.toString());
                }
            }

            File outputFile = null;
            BufferedWriter writer = null;
            // Lines are written grouped by tape, following map iteration order. The name test_6
            // follows the same naming scheme as benchFPOTImpact.
            outputFile = new File("/afs/cell.example/home/u/user1/TREQS/TREQS2/TMP/test_"+fileMaxNumber);
            writer = new BufferedWriter(new FileWriter(outputFile));
            for (Map.Entry<String, ArrayList<HPSSFileAttributes>> entry : mapOne.entrySet()) {
                ArrayList<HPSSFileAttributes> fileAttributesArray = entry.getValue();
                
                for (HPSSFileAttributes fileAttributes : fileAttributesArray) {
                    writer.write(fileAttributes.getTapeName());
                    writer.write(" ");
                    writer.write(fileAttributes.getFilename());
                    writer.write(" ");
                    writer.write(String.valueOf(fileAttributes.getRelPosition()));
                    writer.write("\n");
                }
            }
            writer.close();
           
            // Every thread is built first, then all are started, then all are joined. Purges of
            // different tapes therefore run at the same time, and staging begins only after every
            // purge has finished.
            List<Thread> purgerThreads = new ArrayList<>();
            for (Map.Entry<String, ArrayList<HPSSFileAttributes>> entry : mapOne.entrySet()) {
                String tapename = entry.getKey();
                ArrayList<HPSSFileAttributes> fileAttributesArray = entry.getValue();
                
                purgerThreads.add(new Thread(new FilesPurger(myHPSS, tapename, fileAttributesArray),tapename));                                                       
            } 
                                  
            for (Thread t : purgerThreads) {
                t.start();
            }
            
            for (Thread t : purgerThreads) {
                t.join();
            }           
            
            purgerThreads.clear();
            purgerThreads = null;
        
            
            List<Thread> stagerThreads = new ArrayList<>();
            for (Map.Entry<String, ArrayList<HPSSFileAttributes>> entry : mapOne.entrySet()) {
                String tapename = entry.getKey();
                ArrayList<HPSSFileAttributes> fileAttributesArray = entry.getValue();
                
                stagerThreads.add(new Thread(new FilesStager(myHPSS, tapename, fileAttributesArray),tapename));                                                       
            } 
            
            // As with the purgers, all stager threads run together; joining all of them keeps the
            // method from returning while any tape is still staging.
            for (Thread t : stagerThreads) {
                t.start();
            }
            
            for (Thread t : stagerThreads) {
                t.join();
            }
        } catch (FileNotFoundException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (IOException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (ParseException ex) {          
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        } catch (InterruptedException ex) {
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);          
        }  catch (HPSSException ex) {
            LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
        }         
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    LOGGER.error("{} (Exception was {})", ex.getMessage(), ex);       
                }
            }
        }
        
        if (myHPSS != null)
            myHPSS.purgeLoginCred();
    }  
    
    
    /**
     * Purges the disk copy of each file in its list, in list order, on the thread it is run on.
     * The tape name is used only in the log line.
     */
    class FilesPurger implements Runnable {

        HPSS myHPSS = null;        
        String tapename = null;
        ArrayList<HPSSFileAttributes> fileAttributesArray = null;
                
        public FilesPurger(HPSS myHPSS, String tapename,  ArrayList<HPSSFileAttributes> array)
        {
            this.myHPSS = myHPSS;
            this.tapename = tapename;
            this.fileAttributesArray = array;
        }

        @Override
        public void run()
        {
            try {
                LOGGER.info("Start purging file for tape {} ", tapename);
               
                // The first HPSSException stops the loop, so the files after the failing one are
                // not purged.
                for (HPSSFileAttributes fileAttributes : fileAttributesArray) {                
                    myHPSS.purge(fileAttributes.getFilename());
                }             
                
                LOGGER.info("End purging");

            } catch (HPSSException ex) {
                // The failure is logged at info level only, so the thread ends normally and the
                // benchmark goes on to its next phase.
                LOGGER.info(ex.getMessage());
            }          
        }
      
    }
    
    
    /**
     * Stages each file in its list in list order and times each call. It logs the per-file
     * duration and the sum for the tape.
     */
    class FilesStager implements Runnable {

        HPSS myHPSS = null;        
        String tapename = null;
        ArrayList<HPSSFileAttributes> fileAttributesArray = null;
                
        public FilesStager(HPSS myHPSS, String tapename,  ArrayList<HPSSFileAttributes> array)
        {
            this.myHPSS = myHPSS;
            this.tapename = tapename;
            this.fileAttributesArray = array;
        }

        @Override
        public void run()
        {
            try {
                LOGGER.info("Start staging");
                long tapeStagingDuration = 0L;
                for (HPSSFileAttributes fileAttributes : fileAttributesArray) {                
                    String filename = fileAttributes.getFilename();
                    // The size comes from the attributes fetched earlier and is passed to stage
                    // along with the name.
                    long filesize = fileAttributes.getFilesize();
  
                    //Staging activity is run for each file , and its duration is computed                                        
                    Date d1 = Calendar.getInstance().getTime();
                    myHPSS.stage(filename, filesize);
                    Date d2 = Calendar.getInstance().getTime();
                    // Wall-clock milliseconds between two Calendar reads around the stage call.
                    long fileStagingDuration = d2.getTime() - d1.getTime();
                    LOGGER.info("Staging file of size {} at position {} tooks {} ms", 
                            filesize, fileAttributes.getRelPosition(), fileStagingDuration);
                    // Sums the per-file times; for example, three stages taking 1200, 800 and 500
                    // ms give 2500 ms.
                    tapeStagingDuration = tapeStagingDuration + fileStagingDuration;                  
                   
                }
               
                // Only reached when every file staged. After an exception, the tape total is not
                // logged.
                LOGGER.info("Staging tape {} with {} files tooks {} ms", tapename, fileAttributesArray.size(), tapeStagingDuration);
                
                LOGGER.info("End staging");

            } catch (InterruptedException ex) {
                // Both exceptions from stage end the loop and are logged at info level, so the
                // joining benchmark continues normally.
                LOGGER.info(ex.getMessage());
            } catch (HPSSException ex) {
                LOGGER.info(ex.getMessage());
            }          
        }
      
    }
    
}
