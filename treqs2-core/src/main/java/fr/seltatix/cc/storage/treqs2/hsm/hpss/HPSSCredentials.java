package fr.seltatix.cc.storage.treqs2.hsm.hpss;

/**
 * Interface used to store the credential details.
 *
 */
public interface HPSSCredentials {
    /** auth type **/
    String UNIX_AUTH_TYPE = "unix";

    /** hpss root credentials **/
    String ROOT_KEYTAB = "/var/hpss/etc/keytab.root" ;
    /**
     * HPSSFactory falls back to this user and ROOT_KEYTAB when the user and keytab properties are
     * not set.
     */
    String ROOT_USER   = "root";
}
