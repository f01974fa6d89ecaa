package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the configured connector once and logs it in to HPSS.
 */
public class HPSSFactory {

    private static AbstractHPSS m_hpss = null;

    // Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(HPSSFactory.class);  

    // defaults
    private static final String HPSS_CONNECTOR_NAME = "treqs.hpss.connector";
    private static final String HPSS_CONNECTOR_DEFAULT_VALUE = "fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSS";
    private static final String HPSS_AUTH_USER = "treqs.hpss.auth.user";
    private static final String HPSS_AUTH_KEYTAB = "treqs.hpss.auth.keytab";

    /**
     * private contructor
     */
    private HPSSFactory() {
    }

    /**
     * return HPSS connector instance
     * @throws HPSSException 
     *
     */
    @SuppressWarnings("unchecked")
    public static AbstractHPSS getHPSS() throws ClassNotFoundException, InstantiationException, IllegalAccessException, HPSSException {
        // m_hpss is assigned only after setLoginCred succeeded. If login throws, the next call
        // creates the connector and tries to log in again.
        if (m_hpss == null) {

            // instantiate HPSS connector class
            final String className = TreqsProperties.getProperties().getProperty(HPSS_CONNECTOR_NAME, HPSS_CONNECTOR_DEFAULT_VALUE);
            // The class must extend AbstractHPSS and have a no-argument constructor reachable from
            // this package.
            Class<AbstractHPSS> clazz = (Class<AbstractHPSS>) Class.forName(className);
            AbstractHPSS hpss = clazz.newInstance();

            LOGGER.info("Instanciated HPSS class {}", hpss.getClass().getName());

            // set credentials to access HPSS
            String authType = HPSSCredentials.UNIX_AUTH_TYPE;
            final String user = TreqsProperties.getProperties().getProperty(HPSS_AUTH_USER, HPSSCredentials.ROOT_USER);
            final String keyTab = TreqsProperties.getProperties().getProperty(HPSS_AUTH_KEYTAB, HPSSCredentials.ROOT_KEYTAB);
            hpss.setLoginCred(authType, keyTab, user);
            m_hpss = hpss;

            LOGGER.debug("HPSS access is granted in authentication mode '{}' for user '{}' using keytab '{}'", authType, user, keyTab);
        }

        return m_hpss;
    }
}
