// Stand-in for the remctl Java client, written from its callers (RemctlClientBuilder); not the real library.
package org.eyrie.remctl.client;

/**
 * Keeps the connections that its factory makes.
 */
public class RemctlConnectionPool
{
    private final RemctlConnectionFactory factory;

    public RemctlConnectionPool(final RemctlConnectionFactory factory) {
        this.factory = factory;
    }
}
