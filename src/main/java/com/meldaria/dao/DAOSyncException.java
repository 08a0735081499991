/*
 * Checked exception declared by GenericBMPUpdateable.setValueObject; its four constructors pass
 * message and cause straight to Exception.
 */
package com.meldaria.dao;

public class DAOSyncException extends Exception {

    public DAOSyncException() {
        super();
    }

    public DAOSyncException(String message) {
        super(message);
    }

    public DAOSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public DAOSyncException(Throwable cause) {
        super(cause);
    }
}
