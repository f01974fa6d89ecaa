/*
 * Assembles the argument list for one remctl call. The Builder collects a command string, an
 * on/off switch for the configured option string, and parameters; build() flattens them in that
 * order into a word list that RemctlCommand exposes as an array or one space-joined string.
 */
package fr.seltatix.cc.commons.krb5remctl;

import java.util.ArrayList;
import java.util.List;

import org.eyrie.remctl.core.RemctlException;

public class RemctlCommand
{
    private List<String> commandList;
    
    private RemctlCommand(final List<String> commands) {
        this.commandList = commands;
    }
    
    public String[] toArray() {
        return this.commandList.toArray(new String[this.commandList.size()]);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final String s : this.commandList) {
            sb.append(s + " ");
        }
        // Trim drops the trailing space the loop leaves after the last word.
        return sb.toString().trim();
    }
    
    public static class Builder
    {
        private String command;
        private Boolean withOptions;
        private String options;
        private List<String> params;
        
        public Builder(final Krb5RemctlConfiguration conf) {
            this.command = null;
            this.withOptions = false;
            this.params = new ArrayList<String>();
            // Options are read once here, so later changes to the configuration do not reach this
            // builder.
            this.options = conf.getRemctlCmdOpt();
        }
        
        public Builder command(final String cmd) {
            this.command = cmd;
            return this;
        }
        
        public Builder options() {
            this.withOptions = true;
            return this;
        }
        
        public Builder nooptions() {
            this.withOptions = false;
            return this;
        }
        
        /**
         * A null array or null entries are skipped; other values are trimmed and duplicates are
         * kept.
         */
        public Builder params(final String... strings) {
            if (strings != null) {
                for (final String s : strings) {
                    if (s != null) {
                        this.params.add(s.trim());
                    }
                }
            }
            return this;
        }
        
        /**
         * Stored params are trimmed, so asking with surrounding spaces returns false.
         */
        public Boolean containsParam(final String param) {
            return this.params.contains(param);
        }
        
        public RemctlCommand build() throws RemctlException {
            if (this.command == null) {
                throw new RemctlException("REMCTL command is mandatory");
            }
            // Final argument list: command words, then configured options if enabled, then params
            final List<String> commandAsList = new ArrayList<String>();
            // Splitting on a single space means "a  b" yields an empty word between "a" and "b".
            // For example, command "user show", options "-v", params " bob " give [user, show, -v,
            // bob].
            for (final String s : this.command.split(" ")) {
                commandAsList.add(s);
            }
            if (this.withOptions && this.options != null) {
                for (final String s : this.options.split(" ")) {
                    commandAsList.add(s);
                }
            }
            for (final String s : this.params) {
                commandAsList.add(s);
            }
            return new RemctlCommand(commandAsList);
        }
    }
}
