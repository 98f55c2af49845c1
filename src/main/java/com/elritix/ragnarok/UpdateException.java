/*
 * A checked exception that carries a message and, optionally, the underlying cause.
 */
package com.elritix.ragnarok;

final class UpdateException extends Exception {
    UpdateException(String message) {
        super(message);
    }

    UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
