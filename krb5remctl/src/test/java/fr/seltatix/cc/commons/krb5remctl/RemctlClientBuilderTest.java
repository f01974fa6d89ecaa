/*
 * Builds a client from a filled Krb5RemctlConfiguration and checks that RemctlClientBuilder, as a
 * side effect, sets the JVM-wide java.security.krb5.conf property to the configured file.
 */
package fr.seltatix.cc.commons.krb5remctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class RemctlClientBuilderTest
{
    @Test
    public void buildsClientAndSetsKrb5Conf() throws Exception {
        final Krb5RemctlConfiguration conf = new Krb5RemctlConfiguration();
        conf.setRemctlHost("localhost");
        conf.setKrb5Principal("treqs@TREQS.TEST");
        conf.setKrb5KeyTab("treqs.keytab");
        conf.setKrb5Conf("target/krb5-client.conf");
        assertNotNull(RemctlClientBuilder.buildRemctlClient(conf));
        assertEquals("target/krb5-client.conf", System.getProperty("java.security.krb5.conf"));
    }
}
