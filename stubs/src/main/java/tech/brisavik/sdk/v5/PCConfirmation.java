// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

public class PCConfirmation {
    private final long timeStamp;
    private final String confirmCode;
    private String signature;

    PCConfirmation(long timeStamp, String confirmCode) {
        this.timeStamp = timeStamp;
        this.confirmCode = confirmCode;
    }

    public long getTimeStamp() { return timeStamp; }
    public String getConfirmCode() { return confirmCode; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
