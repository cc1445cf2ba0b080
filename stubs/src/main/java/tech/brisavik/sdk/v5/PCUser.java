// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import java.util.Date;
import tech.brisavik.sdk.v5.utils.PCError;

public class PCUser {
    private final String name, alias;
    private final int type;
    private final Date expirationDate;
    final String password;
    final byte[] secret;
    volatile boolean ready;

    // type: 0 EC, 1 GOST.
    public PCUser(String name, String externalKeyAlias, int type, Date expirationDate, String password, byte[] secret) {
        this.name = name;
        this.alias = externalKeyAlias;
        this.type = type;
        this.expirationDate = expirationDate;
        this.password = password;
        this.secret = secret;
    }

    public String getName() { return name; }
    public String getExternalKeyAlias() { return alias; }
    public int getType() { return type; }
    public Date getExpirationDate() { return expirationDate; }
    public boolean isReadyToSign() { return ready; }

    // HMAC-SHA256 of the alias with the secret; PCError(13) while not ready.
    public CryptoHelper.CryptographyOperationResult getActivationCodeForRenewal() {
        byte[] code = ready ? PCTransactionsManager.hmac(secret, new PCPlainDataProvider(PCTransaction.utf8(alias)), "") : null;
        return new CryptoHelper.CryptographyOperationResult(code, code != null ? null : new PCError(ready ? 2 : 13));
    }
}
