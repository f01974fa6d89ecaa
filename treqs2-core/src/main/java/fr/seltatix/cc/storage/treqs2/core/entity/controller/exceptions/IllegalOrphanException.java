/*
 * Carries every orphan message at once, joined with a comma and a space into one exception
 * message.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions;

import java.util.List;

public class IllegalOrphanException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalOrphanException(List<String> messages) {
        super(String.join(", ", messages));
    }
}
