/*
 * Thrown when an entity looked up by its key is absent; the two-argument form keeps the lookup
 * failure as its cause.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions;

public class NonexistentEntityException extends Exception {
    private static final long serialVersionUID = 1L;

    public NonexistentEntityException(String message, Throwable cause) {
        super(message, cause);
    }

    public NonexistentEntityException(String message) {
        super(message);
    }
}
