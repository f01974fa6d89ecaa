// Stand-in for the remctl Java client, written from its callers (RemctlClientBuilder); not the real library.
package org.eyrie.remctl.client;

/**
 * A RemctlClient that takes its connections from a pool.
 */
public class PooledRemctlClient implements RemctlClient
{
    private final RemctlConnectionPool pool;

    public PooledRemctlClient(final RemctlConnectionPool pool) {
        this.pool = pool;
    }
}
