/*
 * Reports a create that failed because the key already exists, and keeps the persistence failure
 * as its cause.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions;

public class PreexistingEntityException extends Exception {
    private static final long serialVersionUID = 1L;

    public PreexistingEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
