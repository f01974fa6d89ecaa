/*
 * Loads the configuration once into a process-wide Properties object, first from
 * etc/treqs2.properties on disk and otherwise from the same name on the classpath. When the disk
 * file is used, a WatchService on its directory feeds a background ReloadTask thread. That thread
 * re-reads the file on each modification and hands old and new values to refreshProperties, which
 * merges only keys with the dynamic prefix. Observers are notified with the shared Properties only
 * when such a key changed. getProperties builds the singleton on first use, and shutdown sets the
 * stop flag and closes the watcher so the thread can end.
 */
package fr.seltatix.cc.storage.treqs2.core;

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
import java.util.Observable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TreqsProperties is responsible for loading of the configuration file and refreshing it when it changes.
 * The config is globally accessible for all TREqS classes.
 * To avoid unexpected behaviour, no updates are made if for some reason the configuration file cannot be re-read at runtime. 
 * 
 *
 */
public class TreqsProperties extends Observable {
        private static final Logger LOGGER = LoggerFactory.getLogger(TreqsProperties.class);
        /**
         * Set by getInstance; it stays null if the constructor threw IOException, and the next
         * getInstance call then tries again.
         */
        private static TreqsProperties instance = null;
        /**
         * The reload thread assigns refreshProperties' return value here, which is this same
         * object changed in place, so earlier references to it see the updates.
         */
        private static Properties m_props = null;
        /**
         * Used both as the file name under etc/ and as the classpath resource name.
         */
        private static String PROP_FILENAME = "treqs2.properties";
        /**
         * Only keys with this prefix change at runtime. For example, an edit to treqs.dynamic.x is
         * picked up, while treqs.archive.module keeps its startup value.
         */
        public final static String DYNAMIC_PROPERTY_PREFIX = "treqs.dynamic.";

        /**
         * Stays null when the config came from the classpath or the directory could not be
         * registered; shutdown checks for that.
         */
        WatchService watcher = null;
        /**
         * Volatile so that the reload thread sees the value written by shutdown, which runs on
         * another thread.
         */
        volatile boolean shutdown = false;

        private TreqsProperties() throws IOException {
                m_props = new Properties();
                InputStream stream;
                try {
                        File propFile = new File(new URL(new URL("file:"), "etc/" + PROP_FILENAME).getPath());
                        if (!propFile.isFile()) {
                                // Throwing here sends a missing or non-regular file down the same
                                // classpath fallback as a failure to build the path.
                                throw new Exception();
                        }
                        LOGGER.info("Config file is: " + propFile.getName());
                        stream = new FileInputStream(propFile);
                        try {
                                // Failures in this block are caught apart from the outer try, so
                                // the disk file is still read and only live reloading is lost.
                                // WatchService watches directories, so the parent directory is
                                // registered and ReloadTask filters events by file name.
                                watcher = FileSystems.getDefault().newWatchService();
                                Path dir = Paths.get(propFile.getParent());
                                dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
                                Thread treqsPropertiesConfigWatcherTask = new Thread(new ReloadTask(propFile),
                                                "TreqsPropertiesConfigWatcherTask");
                                treqsPropertiesConfigWatcherTask.start();
                        } catch (Exception e) {
                                LOGGER.warn("Could not start watchService", e);
                        }
                } catch (Exception e) {
                        LOGGER.info("Reading config file in CLASSPATH: " + PROP_FILENAME);
                        // Fallback used when the file is not found on disk; no watcher or reload
                        // thread is started in this case.
                        stream = TreqsProperties.class.getClassLoader().getResourceAsStream(PROP_FILENAME);
                }

                try {
                        m_props.load(stream);
                } finally {
                        if (stream != null) {
                                stream.close();
                        }
                }
        }

        /**
         * Return an instance of the TreqsProperties object 
         * @return the instance
         */
        public static TreqsProperties getInstance() {
                if (instance == null) {
                        try {
                                instance = new TreqsProperties();
                        } catch (IOException e) {
                                // The stack trace is printed and null is returned, so a failed
                                // first load does not stop the caller.
                                e.printStackTrace();
                        }
                }
                return instance;
        }

        /**
         * Return all Properties read from config file
         * @return the m_props Properties
         */
        public static Properties getProperties() {
                // Called only to make sure the configuration has been loaded; its return value is
                // not needed.
                getInstance();
                return m_props;
        }

        /**
         * An inner class rather than a static one, so it shares the enclosing instance's watcher
         * and shutdown flag and can call that instance's setChanged and notifyObservers.
         */
        class ReloadTask implements Runnable {
                private File config;

                public ReloadTask(File configFile) {
                        config = configFile;
                        LOGGER.debug("Instanciated a ReloadTask on: " + configFile.getName());
                }

                @Override
                public void run() {
                        LOGGER.trace("Running reload task");
                        while (!shutdown) {
                                try {
                                        // Blocks until the directory has events. Once shutdown
                                        // closes the watcher, this throws
                                        // ClosedWatchServiceException, and the loop test then sees
                                        // the flag and exits.
                                        WatchKey key = watcher.take();
                                        LOGGER.debug("Start retieving watch keys");
                                        for (WatchEvent<?> event : key.pollEvents()) {
                                                WatchEvent.Kind<?> kind = event.kind();
                                                @SuppressWarnings("unchecked")
                                                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                                                Path fileName = ev.context();

                                                // The key reports changes to every file in the
                                                // directory. Only modify events whose relative name
                                                // equals the config file name trigger a reload, so
                                                // editing a neighbouring file is ignored.
                                                if (kind == StandardWatchEventKinds.ENTRY_MODIFY
                                                                && fileName.toString().equals(config.getName())) {
                                                        LOGGER.trace("Config file has changed");
                                                        // prepare a new Properties object
                                                        Properties newP = new Properties();
                                                        InputStream stream = null;
                                                        // read config file
                                                        try {
                                                                stream = new FileInputStream(config);
                                                                newP.load(stream);
                                                        } catch (IOException e) {
                                                                LOGGER.warn("Could not reload config file", e);
                                                                if (stream != null) {
                                                                        try {
                                                                                stream.close();
                                                                        } catch (IOException ex) {
                                                                                // ignore this error
                                                                        }
                                                                }
                                                                // if we could not read the file, let's stop the
                                                                // thread
                                                                return;
                                                        }
                                                        // must close file in any cases
                                                        try {
                                                                // The stream is non-null here because both the open
                                                                // and the load succeeded.
                                                                stream.close();
                                                        } catch (IOException e) {
                                                                // ignore this error
                                                        }
                                                        // update refreshable entries from the config file
                                                        try {
                                                                // refreshProperties throws when no dynamic key
                                                                // differs, which skips the notification. setChanged
                                                                // must come before notifyObservers, because
                                                                // Observable sends nothing unless it has been marked
                                                                // changed.
                                                                m_props = refreshProperties(m_props, newP);
                                                                LOGGER.trace("notify observers");
                                                                setChanged();
                                                                notifyObservers(m_props);
                                                        } catch (TreqsCoreException tce) {
                                                                LOGGER.trace("Configuration file was updated but no dynamic property has changed");
                                                        }
                                                }
                                        }
                                        // Resetting re-arms the key. Without it, no further events
                                        // from the directory are queued.
                                        key.reset();
                                        LOGGER.debug("End retieving watch keys");
                                } catch (ClosedWatchServiceException ex) {
                                        ex.printStackTrace();
                                } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                }
                        }
                        LOGGER.debug("End of thread due to shutdown");
                }
        }

        /**
         * Refresh all parameters flagged as dynamic
         * @param oldP The old Properties object
         * @param newP The new Properties object
         * @return a Properties object with updated parameters (in case there's difference between old and new) 
         * @throws TreqsCoreException the updated Properties object would be identical to the original one
         */
        public static Properties refreshProperties(Properties oldP, Properties newP) throws TreqsCoreException {
                // Example: old {treqs.dynamic.a=1, treqs.dynamic.b=2, treqs.x=5} and new
                // {treqs.dynamic.a=3, treqs.x=9}. The result is a=3, b removed and treqs.x still
                // 5, and it is returned as the same old object. New keys without the prefix are
                // never added.
                boolean changed = false;
                // update field from the new file
                @SuppressWarnings("unchecked")
                Enumeration<String> e = (Enumeration<String>) newP.propertyNames();
                while (e.hasMoreElements()) {
                        String propname = e.nextElement();
                        // only dynamic parameters are updated
                        if (propname.startsWith(DYNAMIC_PROPERTY_PREFIX)) {
                                // A dynamic key that is absent from oldP gives null there, which
                                // never equals the new value, so the key is added and counts as a
                                // change.
                                if (!newP.getProperty(propname).equals(oldP.getProperty(propname))) {
                                        oldP.setProperty(propname, newP.getProperty(propname));
                                        changed = true;
                                }
                        }
                }
                // in case one removes a property from the configuration file
                for (Iterator<Object> iter = oldP.keySet().iterator(); iter.hasNext();) {
                        Object propname = iter.next();
                        if (((String) propname).startsWith(DYNAMIC_PROPERTY_PREFIX)) {
                                if (!newP.containsKey(propname)) {
                                        iter.remove();
                                        changed = true;
                                }
                        }
                }
                if (!changed) {
                        // The exception is the signal for "nothing changed" that ReloadTask relies
                        // on to skip notifying observers.
                        throw new TreqsCoreException("");
                }
                return oldP;
        }

        /**
         * Shutdown the ReloadTask thread
         */
        public final void shutdown() {
                // The flag is set before the watcher is closed, so the ReloadTask woken by the
                // close finds it true and leaves its loop.
                shutdown = true;
                try {
                        if (watcher != null) {
                                LOGGER.info("Closing the WatchService");
                                watcher.close();
                        }
                } catch (IOException ex) {
                        // DO NOTHING. Ignore.
                }
        }
}
