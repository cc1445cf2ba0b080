// Stand-in (stubs/) for Rutoken's NFC PC/SC bridge: keeps what the app hands it. The card it would
// reach over NFC is the SoftHSM2 stand-in in stubs/token, loaded directly as librtpkcs11ecp.
package ru.rutoken.rtpcscbridge;

import android.content.Context;

import ru.rutoken.rttransport.InitParameters;

public final class RtPcscBridge {
    private static Context appContext;
    private static final TransportExtension TRANSPORT_EXTENSION = new TransportExtension();

    private RtPcscBridge() {
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static TransportExtension getTransportExtension() {
        return TRANSPORT_EXTENSION;
    }

    public static final class TransportExtension {
        private InitParameters parameters;

        /**
         * In this stub the call only keeps the parameters and ignores isNfcEnabled, whereas
         * Rutoken's bridge starts its token transport here.
         */
        public void attachToLifecycle(Context context, boolean isNfcEnabled, InitParameters parameters) {
            if (appContext == null) {
                appContext = context;
            }
            this.parameters = parameters;
        }
    }
}
