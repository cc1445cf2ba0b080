// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

public class PCConfirmationResult {
    private PCTransaction transaction;
    private PCConfirmation confirmation;
    private PCAbstractError error;

    public PCTransaction getTransaction() { return transaction; }
    public void setTransaction(PCTransaction transaction) { this.transaction = transaction; }
    public PCConfirmation getConfirmation() { return confirmation; }
    public void setConfirmation(PCConfirmation confirmation) { this.confirmation = confirmation; }
    public PCAbstractError getError() { return error; }
    public void setError(PCAbstractError error) { this.error = error; }
}
