// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5.utils;

public abstract class PCAbstractError {
    private final int code;

    protected PCAbstractError(int code) { this.code = code; }
    public int getCode() { return code; }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + code + ")"; }
}
