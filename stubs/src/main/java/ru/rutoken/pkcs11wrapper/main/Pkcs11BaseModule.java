// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.rutoken.attribute.RtPkcs11AttributeFactory;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory;

public class Pkcs11BaseModule implements Pkcs11Module {
    private final RtPkcs11Api api;
    private final RtPkcs11HighLevelFactory highLevelFactory;
    private final RtPkcs11AttributeFactory attributeFactory;

    public Pkcs11BaseModule(RtPkcs11Api api, RtPkcs11HighLevelFactory highLevelFactory,
                            RtPkcs11AttributeFactory attributeFactory) {
        this.api = api;
        this.highLevelFactory = highLevelFactory;
        this.attributeFactory = attributeFactory;
    }

    public RtPkcs11Api getApi() { return api; }

    public RtPkcs11HighLevelFactory getHighLevelFactory() { return highLevelFactory; }

    public RtPkcs11AttributeFactory getAttributeFactory() { return attributeFactory; }

    @Override
    public void initializeModule(Pkcs11InitializeArgs args) { api.C_Initialize(args); }

    @Override
    public void finalizeModule() { api.C_Finalize(); }

    @Override
    public Pkcs11Slot waitForSlotEvent(boolean dontBlock) {
        try {
            return highLevelFactory.makeSlot(this, api.C_WaitForSlotEvent(dontBlock ? Pkcs11Constants.CKF_DONT_BLOCK : 0));
        } catch (Pkcs11Exception e) {
            if (e.getCode() == Pkcs11ReturnValue.CKR_NO_EVENT) {
                return null;
            }
            throw e;
        }
    }
}
