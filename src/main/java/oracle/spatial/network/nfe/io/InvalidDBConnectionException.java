package oracle.spatial.network.nfe.io;

import java.sql.SQLException;

/**
 * InvalidDBConnectionException is an exception that provides information on invalid database connection events.
 */

public class InvalidDBConnectionException extends SQLException {

    /**
     * Constructs a InvalidDBConnectionException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     *
     * @param message the detail message
     */
    public InvalidDBConnectionException(String message) {
        // Being a SQLException, this can pass through any method that declares SQLException, so
        // callers catching SQLException also catch connection failures.
        super(message);
    }

    /**
     * Constructs a InvalidDBConnectionException with the specified detail message and cause.
     * A detail message is a String that describes this particular exception.
     *
     * @param message the detail message
     * @param cause   the cause of this exception.
     *                A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public InvalidDBConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

}
