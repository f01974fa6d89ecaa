package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import java.util.List;
import java.util.Map;

/**
 * Operations a HPSS connector must provide. HPSSFactory picks the subclass by name and creates it
 * reflectively, so a subclass needs a no-argument constructor reachable from this package.
 */
public abstract class AbstractHPSS {

    // HPSS login credentials
    abstract void setLoginCred(String p_authType, String p_keyTab, String p_user) throws HPSSException;

    /**
     * Remove HPSS login credentials.
     */
    public abstract void purgeLoginCred();

    /**
     * Getter for HPSS file attributes.
     * @param hpss_filename: hpss filename
     * @return HPSSFileAttributes: hpss file attributes entity
     * @throws HPSSException
     */
    public abstract HPSSFileAttributes getFileAttributes(String hpss_filename) throws HPSSException;

    /**
     * Getter for HPSS file attributes.
     * @param hpss_filenames_list: list of files for which data have to be retrieved
     * @return Map<String, HPSSFileAttributes> assoc array with hpss_filename as key
     * @throws HPSSException
     */
    public abstract Map<String, HPSSFileAttributes> getFileAttributesMap(List<String> hpss_filenames_list) throws HPSSException;

    /**
     * Stage one file.
     *
     * @param hpss_filename
     * @param hpss_filesize
     * @throws HPSSException
     * @throws InterruptedException
     */
    public abstract void stage(String hpss_filename, long hpss_filesize) throws HPSSException, InterruptedException;

    /**
     * Purge file from disk cache
     * @param hpss_filename: absolute file path
     * @throws HPSSException in case a HPSS error occurred
     */
    public abstract void purge(String hpss_filename) throws HPSSException;

}
