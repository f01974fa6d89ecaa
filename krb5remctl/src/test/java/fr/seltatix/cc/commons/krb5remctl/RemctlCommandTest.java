/*
 * Checks how RemctlCommand.Builder orders and cleans the command parts, and that it refuses to
 * build without a command.
 */
package fr.seltatix.cc.commons.krb5remctl;

import static org.junit.Assert.assertArrayEquals;

import org.eyrie.remctl.core.RemctlException;
import org.junit.Test;

public class RemctlCommandTest
{
    @Test
    public void buildsCommandThenOptionsThenTrimmedParams() throws RemctlException {
        final Krb5RemctlConfiguration conf = new Krb5RemctlConfiguration();
        conf.setRemctlCmdOpt("-v -q");
        final RemctlCommand cmd = new RemctlCommand.Builder(conf).command("user show").options().params(" bob ", null, "x").build();
        // Traced: "user show" splits into two words, and "-v -q" from the configuration into two
        // options; " bob " is trimmed and null is dropped.
        assertArrayEquals(new String[] { "user", "show", "-v", "-q", "bob", "x" }, cmd.toArray());
    }
    
    @Test(expected = RemctlException.class)
    public void refusesBuildWithoutCommand() throws RemctlException {
        new RemctlCommand.Builder(new Krb5RemctlConfiguration()).params("x").build();
    }
}
