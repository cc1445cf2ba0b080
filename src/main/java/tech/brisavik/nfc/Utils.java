/*
 * A null expiration date counts as expired, and so does one equal to the current time, because
 * after is strict.
 */
package tech.brisavik.nfc;

import java.util.Date;

final class Utils {

    private Utils() {
    }

    /**
     * Срок действия пользователя ещё не истёк.
     *
     * @param expirationDate дата окончания срока действия
     * @return true, пока дата лежит в будущем
     */
    static boolean isValidDate(Date expirationDate) {
        return expirationDate != null && expirationDate.after(new Date());
    }
}
