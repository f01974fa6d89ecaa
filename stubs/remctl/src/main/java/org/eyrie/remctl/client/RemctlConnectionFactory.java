// Stand-in for the remctl Java client, written from its callers (RemctlClientBuilder); not the real library.
package org.eyrie.remctl.client;

/**
 * Makes connections to the server that its Config names.
 */
public class RemctlConnectionFactory
{
    private final Config config;

    public RemctlConnectionFactory(final Config config) {
        this.config = config;
    }
}
