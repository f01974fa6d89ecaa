/*
 * Builds one REQUIRED Krb5LoginModule entry from a keytab path and principal, and returns that
 * same entry for every application name, so any LoginContext created with this configuration logs
 * in from the keytab.
 */
package fr.seltatix.cc.commons.krb5remctl;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration that logs in with the JDK's Krb5LoginModule from a keytab, without prompting,
 * whatever the application name asked for.
 */
public class JaasKrb5KeytabConfiguration extends Configuration
{
    private final AppConfigurationEntry[] entries;
    
    public JaasKrb5KeytabConfiguration(final String keytab, final String principal) {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab);
        options.put("principal", principal);
        options.put("storeKey", "true");
        // With doNotPrompt set, the module fails instead of calling back for a password when the
        // keytab cannot supply the key.
        options.put("doNotPrompt", "true");
        this.entries = new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
    }
    
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
        return this.entries;
    }
}
