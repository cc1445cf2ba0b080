// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.datatype;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.CK_VERSION;

public class Pkcs11TokenInfo {
    private final CK_TOKEN_INFO info;

    public Pkcs11TokenInfo(CK_TOKEN_INFO info) { this.info = info; }

    private static String text(byte[] blankPadded) { return new String(blankPadded, StandardCharsets.UTF_8).trim(); }

    public String getLabel() { return text(info.label); }

    public String getManufacturerId() { return text(info.manufacturerID); }

    public String getModel() { return text(info.model); }

    public String getSerialNumber() { return text(info.serialNumber); }

    public long getFlags() { return info.flags.longValue(); }

    public long getFreePrivateMemory() { return info.ulFreePrivateMemory.longValue(); }

    public long getFreePublicMemory() { return info.ulFreePublicMemory.longValue(); }

    public Version getHardwareVersion() { return new Version(info.hardwareVersion); }

    public Version getFirmwareVersion() { return new Version(info.firmwareVersion); }

    public static class Version {
        private final CK_VERSION version;

        public Version(CK_VERSION version) { this.version = version; }

        public int getMajor() { return version.major & 0xFF; }

        public int getMinor() { return version.minor & 0xFF; }
    }
}
