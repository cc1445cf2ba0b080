// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

public class PCDeclinationResult {
    private PCTransaction transaction;
    private PCDeclination declination;
    private PCAbstractError error;

    public PCTransaction getTransaction() { return transaction; }
    public void setTransaction(PCTransaction transaction) { this.transaction = transaction; }
    public PCDeclination getDeclination() { return declination; }
    public void setDeclination(PCDeclination declination) { this.declination = declination; }
    public PCAbstractError getError() { return error; }
    public void setError(PCAbstractError error) { this.error = error; }
}
