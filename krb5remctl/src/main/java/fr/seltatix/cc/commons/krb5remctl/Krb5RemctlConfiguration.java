/*
 * Holds the settings for reaching a remctl server with Kerberos: host and port, an option string
 * for commands, and the keytab, principal and krb5.conf path used to log in. RemctlClientBuilder
 * reads it to build a client, and RemctlCommand.Builder reads the option string when each builder
 * is created.
 */
package fr.seltatix.cc.commons.krb5remctl;

public class Krb5RemctlConfiguration
{
    private String remctlHost;
    /**
     * Defaults to 4373 unless setRemctlPort replaces it.
     */
    private int remctlPort = 4373;
    /**
     * Space-separated words that RemctlCommand.Builder appends after the command words, only when
     * options() is on.
     */
    private String remctlCmdOpt;
    private String remctlTestCmd;
    /**
     * Keytab path and principal are passed together to JaasKrb5KeytabConfiguration when the login
     * context is built.
     */
    private String krb5KeyTab;
    /**
     * When non-null, it is copied into the JVM-wide java.security.krb5.conf system property by
     * RemctlClientBuilder.
     */
    private String krb5Conf;
    private String krb5Principal;
    
    public Krb5RemctlConfiguration() {
    }
    
    public String getRemctlHost() {
        return this.remctlHost;
    }
    
    public void setRemctlHost(final String host) {
        this.remctlHost = host;
    }
    
    public int getRemctlPort() {
        return this.remctlPort;
    }
    
    public void setRemctlPort(final int port) {
        this.remctlPort = port;
    }
    
    public String getRemctlCmdOpt() {
        return this.remctlCmdOpt;
    }
    
    public void setRemctlCmdOpt(final String opt) {
        this.remctlCmdOpt = opt;
    }
    
    public String getRemctlTestCmd() {
        return this.remctlTestCmd;
    }
    
    public void setRemctlTestCmd(final String testCmd) {
        this.remctlTestCmd = testCmd;
    }
    
    public String getKrb5KeyTab() {
        return this.krb5KeyTab;
    }
    
    public void setKrb5KeyTab(final String keyTab) {
        this.krb5KeyTab = keyTab;
    }
    
    public String getKrb5Principal() {
        return this.krb5Principal;
    }
    
    public void setKrb5Principal(final String krb5principal) {
        this.krb5Principal = krb5principal;
    }
    
    public String getKrb5Conf() {
        return this.krb5Conf;
    }
    
    public void setKrb5Conf(final String conf) {
        this.krb5Conf = conf;
    }
    
    public void validate() {
    }
}
