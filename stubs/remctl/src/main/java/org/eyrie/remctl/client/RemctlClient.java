// Stand-in for the remctl Java client, written from its callers (RemctlClientBuilder); not the real library.
package org.eyrie.remctl.client;

/**
 * A client that runs commands on a remctl server.
 */
public interface RemctlClient
{
}
