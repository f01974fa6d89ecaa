// Stand-in for the remctl Java client, written from its callers (RemctlClientBuilder); not the real library.
package org.eyrie.remctl.client;

import javax.security.auth.login.LoginContext;

/**
 * Where and as whom a remctl client connects.
 */
public class Config
{
    private final String hostname;
    private final int port;
    private final LoginContext loginContext;

    private Config(final Builder builder) {
        this.hostname = builder.hostname;
        this.port = builder.port;
        this.loginContext = builder.loginContext;
    }

    public static class Builder
    {
        private String hostname;
        private int port;
        private LoginContext loginContext;

        public Builder withHostname(final String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder withPort(final int port) {
            this.port = port;
            return this;
        }

        public Builder withLoginContext(final LoginContext loginContext) {
            this.loginContext = loginContext;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
