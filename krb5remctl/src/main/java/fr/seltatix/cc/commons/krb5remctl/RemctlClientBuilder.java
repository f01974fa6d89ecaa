/*
 * Turns a Krb5RemctlConfiguration into a pooled remctl client whose connections authenticate
 * through a JAAS login context built from the configured keytab and principal.
 */
package fr.seltatix.cc.commons.krb5remctl;

import com.sun.security.auth.callback.TextCallbackHandler;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eyrie.remctl.client.Config;
import org.eyrie.remctl.client.PooledRemctlClient;
import org.eyrie.remctl.client.RemctlClient;
import org.eyrie.remctl.client.RemctlConnectionFactory;
import org.eyrie.remctl.client.RemctlConnectionPool;

public class RemctlClientBuilder
{
    /**
     * Application name given to the LoginContext and looked up in the JAAS configuration supplied
     * with it.
     */
    public static final String LOGINMODULE_NAME = "Krb5LoginModule";
    
    public static RemctlClient buildRemctlClient(final Krb5RemctlConfiguration conf) throws Exception {
        final Config.Builder config = new Config.Builder();
        config.withPort(conf.getRemctlPort());
        config.withHostname(conf.getRemctlHost());
        // The property is global to the process, so every later Kerberos use in the JVM sees it; a
        // null path leaves any existing value in place.
        if (conf.getKrb5Conf() != null) {
            System.setProperty("java.security.krb5.conf", conf.getKrb5Conf());
        }
        try {
            config.withLoginContext(new LoginContext(LOGINMODULE_NAME, null, new TextCallbackHandler(), new JaasKrb5KeytabConfiguration(conf.getKrb5KeyTab(), conf.getKrb5Principal())));
        }
        catch (LoginException e) {
            throw new Exception(e);
        }
        return new PooledRemctlClient(new RemctlConnectionPool(new RemctlConnectionFactory(config.build())));
    }
}
