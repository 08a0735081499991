/*
 * Checked exception whose message is msg, or an empty string when msg is null, followed directly
 * by the cause's message with no separator.
 */
package com.meldaria.dao;

public class DAOException extends Exception {
    public DAOException(String msg, Throwable cause) {
        super((msg != null ? msg : "") + cause.getMessage());
        initCause(cause);
    }
    public DAOException(String msg) {
        super(msg);
    }
}
