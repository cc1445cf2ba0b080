// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

public class PCDeclination {
    private final long timeStamp;
    private final String declineCode;

    PCDeclination(long timeStamp, String declineCode) {
        this.timeStamp = timeStamp;
        this.declineCode = declineCode;
    }

    public long getTimeStamp() { return timeStamp; }
    public String getDeclineCode() { return declineCode; }
}
