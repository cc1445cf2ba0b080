// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.datatype;

public class Pkcs11InitializeArgs {
    private final boolean osLockingOk;

    private Pkcs11InitializeArgs(boolean osLockingOk) { this.osLockingOk = osLockingOk; }

    public boolean isOsLockingOk() { return osLockingOk; }

    public static class Builder {
        private boolean osLockingOk;

        public Builder setOsLockingOk(boolean osLockingOk) {
            this.osLockingOk = osLockingOk;
            return this;
        }

        public Pkcs11InitializeArgs build() { return new Pkcs11InitializeArgs(osLockingOk); }
    }
}
