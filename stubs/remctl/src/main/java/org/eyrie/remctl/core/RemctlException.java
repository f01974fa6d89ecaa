// Stand-in for the remctl Java client, written from its callers (RemctlCommand); not the real library.
package org.eyrie.remctl.core;

public class RemctlException extends Exception
{
    public RemctlException(final String message) {
        super(message);
    }
}
