/*
 * Stand-in for Acp's AcpOptions: the permissions to ask for and the texts shown about them.
 */
package com.mylhyl.acp;

public class AcpOptions {

    final String[] permissions;
    final String deniedMessage;

    private AcpOptions(Builder builder) {
        permissions = builder.permissions;
        deniedMessage = builder.deniedMessage;
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedMessage;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        /** This stand-in shows no rationale, so the text is not kept. */
        public Builder setRationalMessage(String rationalMessage) {
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(this);
        }
    }
}
