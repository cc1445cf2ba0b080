// Stand-in (stubs/) for Rutoken's transport: the ways a token reaches the phone.
package ru.rutoken.rttransport;

public enum TokenInterface {
    NFC
}
