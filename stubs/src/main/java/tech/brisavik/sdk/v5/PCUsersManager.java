// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

public class PCUsersManager {
    public static final int WRONG_PASSWORD = 5;

    // 0 (user ready to sign) for the user's password, else WRONG_PASSWORD (user not ready).
    public static int submitPassword(PCUser user, String password) {
        user.ready = password != null && password.equals(user.password);
        return user.ready ? 0 : WRONG_PASSWORD;
    }
}
