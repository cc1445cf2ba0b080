/*
 * Error type for token failures that only passes its integer code on to PCAbstractError.
 */
package tech.brisavik.nfc;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

/**
 * Ошибка работы с токеном Рутокен, код которой задаёт PCRutokenKeysProcessor.
 */
public class PCRutokenError extends PCAbstractError {

    public PCRutokenError(int code) {
        super(code);
    }
}
