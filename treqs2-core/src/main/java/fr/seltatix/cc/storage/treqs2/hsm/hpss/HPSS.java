package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector whose operations are native methods from the library loaded below.
 */
public final class HPSS extends AbstractHPSS {

    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(HPSS.class);  

    // native HPSS library name
    private static final String HPSS_NATIVE_LIBRARY = "MyHPSSLib";

    // load native hpss library
    static { 
        try {
            LOGGER.info("Loading the HPSS native library '{}'", HPSS_NATIVE_LIBRARY);

            // The name maps to a platform file name, for example libMyHPSSLib.so on Linux.
            System.loadLibrary(HPSS_NATIVE_LIBRARY);

            LOGGER.info("HPSS native library has been successfully loaded");
        } 
        catch (UnsatisfiedLinkError ex) {
            // A load failure is only logged, so class initialisation still succeeds. The first
            // native call then throws UnsatisfiedLinkError.
            LOGGER.info("Failure while loading the HPSS native library, error {}, (exception was {})", ex.getMessage(), ex);            
        }
     }

    /**
     * Singleton getter for the HPSS class.
     * We use the initialization-on-demand holder idiom to avoid synchronized block.
     *
     * @return the instance of the HPSS class.
     */
    public static HPSS getInstance() {
        return HPSSHolder.INSTANCE;
    }

    /**
     * HPSSHolder is loaded on the first execution of HPSS.getInstance() or the first access to HPSSHolder.INSTANCE, not before.
     */
    private static class HPSSHolder {
        /**
         * HPSSFactory builds its own instance through the constructor, so that object can differ
         * from this one.
         */
        private static final HPSS INSTANCE = new HPSS();
    }

    /**
     * Protected constructor for the HPSS class.
     */
    protected HPSS() {    	 
    }

    /**
     * Set HPSS login credentials.
     * @param p_authType the authentication type to use
     * @param p_keyTab: keytab filename to use
     * @param p_user: hpss username used for authentication
     * @throws HPSSException
     */
    native void setLoginCred(String p_authType, String p_keyTab, String p_user) throws HPSSException;

    /**
     * Remove HPSS login credentials.
     */
    @Override
    public native void purgeLoginCred();

    /**
     * Getter for HPSS file attributes.
     * @param hpss_filename the HPSS file which attributes are required
     * @returns HPSSFileAttributes an instance of the HPSSFileAttributes class
     * @throws HPSSException
     */
    @Override
    public native HPSSFileAttributes getFileAttributes(String hpss_filename) throws HPSSException;

    @Override
    public Map<String, HPSSFileAttributes> getFileAttributesMap(List<String> hpss_filenames_list) throws HPSSException {
    	throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public native void stage(String hpss_filename, long hpss_filesize) throws HPSSException, InterruptedException;

    @Override
    public native void purge(String hpss_filename) throws HPSSException;

}
