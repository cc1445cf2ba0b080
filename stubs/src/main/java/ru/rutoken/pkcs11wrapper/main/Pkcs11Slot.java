// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11wrapper.datatype.Pkcs11SlotInfo;

public class Pkcs11Slot {
    private final Pkcs11BaseModule module;
    private final long id;

    public Pkcs11Slot(Pkcs11BaseModule module, long id) {
        this.module = module;
        this.id = id;
    }

    public Pkcs11BaseModule getModule() { return module; }

    public long getId() { return id; }

    public Pkcs11SlotInfo getSlotInfo() { return module.getApi().C_GetSlotInfo(id); }

    public Pkcs11Token getToken() { return module.getHighLevelFactory().makeToken(this); }
}
