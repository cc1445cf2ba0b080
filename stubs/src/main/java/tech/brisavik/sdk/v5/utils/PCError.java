// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5.utils;

public class PCError extends PCAbstractError {
    public PCError(int code) { super(code); }
}
