package fr.seltatix.cc.storage.treqs2.archiving;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instanciate and return an Archive module.
 * This module is a singleton and will be instanciated once, the property treqs.archive.module
 * sets which one is initialized.
 * 
 *
 */
public class ArchiveModuleFactory {
        private static ArchiveModule m_module = null; 
        
        private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveModuleFactory.class);

        private ArchiveModuleFactory() {
        }

        /**
         * Return the subclass of {@link ArchiveModule} instanciated from the class name found in the property 
         * treqs.archive.module.
         * @return The archive module instance
         * @throws ClassNotFoundException was not able to locate the module
         * @throws InstantiationException the associated module could not be instanciated
         * @throws IllegalAccessException an illegal access was catched when trying to load the module
         */
        public static ArchiveModule getModule()
                        throws ClassNotFoundException, InstantiationException, IllegalAccessException {
                // Built once, on the first call. Later edits to treqs.archive.module do not
                // replace the module already returned.
                if (m_module == null) {
                        String className = TreqsProperties.getProperties().getProperty(ARCHIVE_MODULE_PROPERTY,
                                        DEFAULT_ARCHIVE_MODULE);
                        // This cast is unchecked. A configured class that does not implement
                        // ArchiveModule fails with ClassCastException on the assignment below, not
                        // here.
                        Class<ArchiveModule> clazz = (Class<ArchiveModule>) Class.forName(className);
                        // The class needs an accessible no-argument constructor, otherwise
                        // InstantiationException or IllegalAccessException is thrown.
                        m_module = clazz.newInstance();
                        LOGGER.info("Instanciated Archive module:"+m_module.getClass().getName());

                }
                return m_module;
        }
        
        private static final String ARCHIVE_MODULE_PROPERTY = "treqs.archive.module";
        /**
         * Used when the property is unset, so logging is the fallback archive.
         */
        private static final String DEFAULT_ARCHIVE_MODULE = LogArchiveModule.class.getCanonicalName();
}
