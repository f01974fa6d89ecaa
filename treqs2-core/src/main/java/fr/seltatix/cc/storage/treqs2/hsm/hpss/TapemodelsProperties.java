/*
 * Maps tape names to tape model names using a properties file whose keys are regular expressions
 * and whose values are model names, with the default model taken from the key default. The
 * singleton's constructor loads the file from etc/ on disk or, failing that, from the classpath.
 * For a disk file only, it also starts a thread that reloads the file whenever its directory
 * reports a modification. A reload builds an updated copy with refreshProperties, swaps that copy
 * into the shared static field, and then has createDefaultTapemodel make sure the default model
 * exists in the database. getTapeModelName reads whichever version is current, and shutdown stops
 * the watcher thread.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import fr.seltatix.cc.storage.treqs2.core.TreqsCoreException;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeModelJpaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapemodelsProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(TapemodelsProperties.class);
    
    private final static String TAPEMODELS_PROPERTIES_FILENAME = "tapemodels.properties";
    private static String DEFAULT_TAPEMODEL_KEY = "default";
    private static String DEFAULT_TAPEMODEL_VALUE = "DEFAULT_MODEL";
    
    /**
     * Written by the constructor and by the watcher thread, read by any caller. It stays null only
     * if loading fails before the default key is read.
     */
    private static volatile String DEFAULT_TAPEMODEL = null;

    /**
     * Staging and reading-rate values given to the default model only when createDefaultTapemodel
     * has to create it.
     */
    private static int DEFAULT_MAX_PARALLEL_STAGING = 10;
    private static int DEFAULT_READING_RATE = 100;
    
    // replaced, never changed in place, once loaded: a reader keeps a whole version
    private static volatile Properties properties = null;
    
    /**
     * Read by the watcher thread on each loop turn, so it must be volatile for shutdown() to be
     * seen there.
     */
    volatile boolean shutdown = false;
    /**
     * Set only when the file was found on disk; a classpath load leaves it null and starts no
     * thread.
     */
    WatchService watcher = null;
    
    
    // Lazy loading with an initialization on demand holder for the unique instance of TapemodelsProperties.
    public static TapemodelsProperties getInstance() {
        return TapemodelsPropertiesHolder.INSTANCE;
    }
    
    private static class TapemodelsPropertiesHolder {

        private static final TapemodelsProperties INSTANCE = new TapemodelsProperties();
    }
    
    
    private TapemodelsProperties() {
        
        // Retrieve DEFAULT_TAPEMODEL from the config file
        properties = new Properties();

        InputStream stream = null;
        try {
            // propFile.isFile() decides between the etc/ file on disk and the classpath resource
            // of the same name.
            File propFile = new File( (new URL( (new URL("file:")), "etc/" +TAPEMODELS_PROPERTIES_FILENAME)).getPath());
            
            if (propFile.isFile()) {
                LOGGER.info("Reading config file {}", TAPEMODELS_PROPERTIES_FILENAME);
                stream = new FileInputStream(propFile);
            }

            else {
                LOGGER.info("Reading config file {} from CLASSPATH: ", TAPEMODELS_PROPERTIES_FILENAME);
                stream = TapemodelsProperties.class.getClassLoader().getResourceAsStream(TAPEMODELS_PROPERTIES_FILENAME);
            }
            
            // Reached when the file is not on disk and not on the classpath either. The exception
            // ends the constructor early, leaving properties empty and DEFAULT_TAPEMODEL null.
            if (stream == null) {
                StringBuffer msg = new StringBuffer();
                msg.append("Can't get an InputStream from config file {} ");
                msg.append(propFile.getAbsolutePath());
                throw new Exception(msg.toString()); }
            
            // Read tapemodels property
            properties.load(stream);
            // The finally block closes the stream again on the paths that throw before this line.
            stream.close();

            // Retrieve DEFAULT_TAPEMODEL from the property file
            String defaultTapemodel = properties.getProperty(DEFAULT_TAPEMODEL_KEY);
            
            if (defaultTapemodel == null) {
                LOGGER.error("No default tapemodel provided from config file (keyword '{}' was not found. Please adjust the config file). Nevertheless we will use '{}' as default tapemodel", DEFAULT_TAPEMODEL_KEY, DEFAULT_TAPEMODEL_VALUE);
                DEFAULT_TAPEMODEL = DEFAULT_TAPEMODEL_VALUE;
                LOGGER.debug("From hard coded value, default tapemodel is '{}' ", DEFAULT_TAPEMODEL);
                
            } else {
                DEFAULT_TAPEMODEL = defaultTapemodel.trim();               // Annoying if key_value has trailing spaces
                LOGGER.debug("From config file, default tapemodel is '{}' ", DEFAULT_TAPEMODEL);
            }
            
            // Watch for property file updates only on files 
            if (propFile.isFile()) {
                watcher = FileSystems.getDefault().newWatchService();
                Path dir = Paths.get(propFile.getParent());
                // A WatchService watches directories, not single files, so events for every file
                // in etc/ arrive and the task filters them by name.
                dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
            
                Thread tapemodelsConfigWatcherTask = new Thread(new TapemodelsConfigWatcherTask(propFile), "TapemodelsConfigWatcherTask");
                tapemodelsConfigWatcherTask.start();
            
            }
                        
        } catch (Exception ex) {
            // Every failure is only logged, so the singleton is still created. A caller must cope
            // with getTapeModelName returning null when no default was set.
            LOGGER.error("Exception occured on TapemodelsProperties instanciation, erro was {} (full exception was {})", ex.getMessage(), ex);
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException ex) {}
            }
        }
    }

    
    /**
     * Inner, non-static class, so it reads the instance's watcher and shutdown fields.
     */
    private  class TapemodelsConfigWatcherTask implements Runnable {
    
        private File configFile;
    
        public TapemodelsConfigWatcherTask(File configFile) {
            this.configFile = configFile;
            LOGGER.debug("Starting a TapemodelsConfigWatcherTask for config file {}", configFile.getName());
        }


        @Override
        public void run() {

            while (!shutdown) {
                try {
                    // Blocks until the directory reports an event, or throws once the service is
                    // closed.
                    WatchKey key = watcher.take();
                    LOGGER.debug("Start retieving watch keys");
                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        // For ENTRY_MODIFY the context is the file name relative to the watched
                        // directory, which is why it is compared with getName() and not with the
                        // full path.
                        WatchEvent<Path> ev = (WatchEvent<Path>) event;
                        Path fileName = ev.context();

                        // Other kinds, such as OVERFLOW, and changes to other files in the
                        // directory are ignored.
                        if (kind == StandardWatchEventKinds.ENTRY_MODIFY && fileName.toString().equals(configFile.getName())) {
                            LOGGER.info("Config file {} has changed", configFile.getName());

                            // Loaded into a fresh object so a half-read file never becomes visible
                            // to readers.
                            Properties newP = new Properties();
                            try (InputStream stream = new FileInputStream(configFile)) {
                                newP.load(stream);
                            }

                            // Update DEFAULT_TAPEMODEL from the new loaded property
                            String defaultTapemodel = newP.getProperty(DEFAULT_TAPEMODEL_KEY);
            
                            if (defaultTapemodel == null) {
                                LOGGER.error("No default tapemodel provided from config file (keyword '{}' was not found. Please adjust the config file). Nevertheless we will use '{}' as default tapemodel", DEFAULT_TAPEMODEL_KEY, DEFAULT_TAPEMODEL_VALUE);
                                DEFAULT_TAPEMODEL = DEFAULT_TAPEMODEL_VALUE;
                                LOGGER.debug("From hard coded value, default tapemodel is '{}' ", DEFAULT_TAPEMODEL);
                            } else {
                                DEFAULT_TAPEMODEL = defaultTapemodel.trim();               // Annoying if key/value has trailing spaces
                                LOGGER.debug("From config file, default tapemodel is '{}' ", DEFAULT_TAPEMODEL);
                            }
                            
                            // A TreqsCoreException here means no key or value differed after
                            // trimming. In that case the swap and the database check are both
                            // skipped, though DEFAULT_TAPEMODEL was already reassigned above.
                            try {

                                // refreshProperties edits a copy, which then replaces the
                                // properties at once for the readers.
                                TapemodelsProperties.properties  = refreshProperties((Properties) properties.clone(), newP);
                                
                                // Update default tapemodel with its potential new values from config prop file
                                TapemodelsProperties.createDefaultTapemodel();

                            } catch(TreqsCoreException tce) {

                                LOGGER.info("Configuration file was updated but no property has changed");
                            }
                        }
                    }
                    // Without the reset the key is not re-queued and the thread would receive no
                    // further events for the directory.
                    key.reset();
                    LOGGER.debug("End retieving watch keys");

                } catch (ClosedWatchServiceException ex) {
                    // shutdown() sets the flag before closing, so after this the loop test ends
                    // the thread instead of calling take() again.
                    ex.printStackTrace();   // End of thread after Watcher.close() called
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            LOGGER.debug("End of thread due to shutdown");
        }
    }

    
   	/**
   	 * Makes oldP equal to newP with trimmed values and returns the same oldP object. The caller
   	 * must therefore pass a copy, not the live properties. For example, old {a=1, b=2} and new
   	 * {a=" 1 ", c=3} gives {a=1, c=3}: a is unchanged after trimming, c is added and b is removed.
   	 */
   	public static final Properties refreshProperties(Properties oldP, Properties newP) throws TreqsCoreException {

   		LOGGER.debug("Updating properties due to potential change in config file {}", TAPEMODELS_PROPERTIES_FILENAME);

   		boolean changed = false;
    	
    	// loop on all properties of the new file
   		Enumeration<String> e = (Enumeration<String>) newP.propertyNames();
   		String keyName;
   		String oldValue;
   		String newValue;
   		   		
   		while (e.hasMoreElements()) {
   			keyName =  e.nextElement();
			newValue = newP.getProperty(keyName).trim();
			oldValue = oldP.getProperty(keyName);
			
			// Both sides are trimmed, so a value that differs only in surrounding spaces counts as
			// unchanged.
			if (oldValue == null || !newValue.equals(oldValue.trim())) {
				
				LOGGER.info("Property ({}, {}) has been added or updated", keyName, newP.getProperty(keyName).trim());
				oldP.setProperty(keyName, newP.getProperty(keyName).trim());
				changed = true;				
			}
		}
   		
		// loop on old properties to delete the ones which do not live anymore
		Iterator<Object> iter = oldP.keySet().iterator();
		while (iter.hasNext()) {
			
			Object propname = iter.next();
			if (!newP.containsKey(propname)) {
				LOGGER.info("Old property ({}, {}) has been removed", propname, oldP.getProperty((String) propname));

				iter.remove();
				changed = true;
			}
		}

		// Throws, rather than returning a flag, to signal that nothing changed; the watcher relies
		// on this to skip the swap.
		if (!changed) throw new TreqsCoreException("");
		return oldP;
    }
    
    
    /**
     * Only creates the model when no row with that name exists; an existing row is left as it is.
     * Creation failures are logged, not thrown.
     */
    public static final void createDefaultTapemodel() {
  
        // Null when the constructor never reached the default key, or when getInstance was never
        // called.
        if (DEFAULT_TAPEMODEL == null) {
            LOGGER.error("Default tapemodel won't be created into the DB since it has not been defined in config file {} ", TAPEMODELS_PROPERTIES_FILENAME);
            return;
        }
        
        LOGGER.debug("Creating default tapemodel into the DB");
                
        // Check if Tapemodel does not already exist in the DB
        LOGGER.debug("Checking if default tapemodel already exists into the DB");

        // TapeModel JPA Controller
        EntityManagerFactory emf = EMFSingleton.getInstance().getEntityManagerFactory();
        TreqsTapeModelJpaController ttm_ctrl = new TreqsTapeModelJpaController(emf);
        
        // Retrieving the default tapemodel from the DB if it exists
        TreqsTapeModel treqsTapeModel = ttm_ctrl.findTreqsTapeModel(DEFAULT_TAPEMODEL);
        
        if (treqsTapeModel != null) {

            LOGGER.info("The default tapemodel {} already exists into the DB", treqsTapeModel.getTapeModelName());
            
        } else {
            
            try {
                
                treqsTapeModel = new TreqsTapeModel(DEFAULT_TAPEMODEL, DEFAULT_MAX_PARALLEL_STAGING, DEFAULT_READING_RATE);
                LOGGER.debug("Creating the default tapemodel {} into the DB", treqsTapeModel.getTapeModelName());
                ttm_ctrl.create(treqsTapeModel);
                LOGGER.info("The default tapemodel {} has been created into the DB", treqsTapeModel.getTapeModelName());
            
            } catch (Exception ex) {
                LOGGER.error("Failure creating default tapemodel {} (Full Exception was {})", ex.getMessage(), ex); 
            }
        }
    }
      
    
    public static final String getTapeModelName(String tapename) {
        
        // Iterate on tapemodel properties to get right tapemodel according to the tapename
        
        Properties properties = TapemodelsProperties.properties;
        Enumeration e = properties.propertyNames();

        boolean found = false;

        // Keys come in Hashtable order, so when several patterns match one name, which one wins is
        // not fixed. The key default is tested as a pattern too.
        while (e.hasMoreElements() && !found) {

            String key = (String) e.nextElement();

            // Each key must match the whole tape name. For example, the key JT.* with the value
            // T10K gives T10K for JT1234 but not for XJT1. A key that is not valid regex throws
            // PatternSyntaxException to the caller.
            Pattern pattern = Pattern.compile(key);
            Matcher matcher = pattern.matcher(tapename);

            // Assigns and tests at once; the first full match returns its value.
            if (found = matcher.matches()) {
                return properties.getProperty(key);}
        }
        
        // With no matching key, the name falls back to the default model, which may itself be
        // null.
        if (!found)
            return DEFAULT_TAPEMODEL;
        
        return null;
    }
    
    
    public final void shutdown() {
        
        // The flag must be set before the watcher is closed: take() on a closed service throws at
        // once, so without the flag the loop would keep turning.
        shutdown = true;    
        
        try {
            
            if (watcher != null) {
            
                LOGGER.info("Closing the WatchService");
                watcher.close();
            }
            
        } catch (IOException ex) {
            // ignored
        }
        
    }    
}
