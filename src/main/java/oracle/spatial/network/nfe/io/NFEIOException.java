package oracle.spatial.network.nfe.io;

/**
 * NFEIOException is an exception that provides information on I/O storage errors.
 */

public class NFEIOException extends Exception {
    // Error Codes

    /**
     * General error.
     *
     * @category Generic
     */
    public static int GENERAL_ERROR = 1;

    /**
     * Duplicate layer/dataset.
     *
     * @category Generic
     */
    public static int DUPLICATE_LAYER = 2;

    /**
     * Generic alert to identify that the table already exists.
     *
     * @category Generic
     */
    public static int TABLE_ALREADY_EXISTS = 3;

    /**
     * Wrong table name.
     *
     * @category Generic
     */
    public static int WRONG_TABLE_NAME = 4;

    /**
     * The workspace already exists.
     *
     * @category Workspace
     */
    public static int WS_ALREADY_EXISTS = 5;

    /**
     * Duplicated Catalog in Workspace.
     *
     * @category Workspace
     */
    public static int CATALOG_ALREADY_EXISTS = 6;

    /**
     * Parent workspace name supplied is not a leaf.
     *
     * @category Workspace
     */
    public static int WS_NOT_LEAF = 7;

    /**
     * The provided name is not a valid column name.
     *
     * @category Generic
     */
    public static int INVALID_COLUMN_NAME = 8;

    /**
     * Invalid Name for SQL object.
     *
     * @category Generic
     */
    public static int INVALID_SQL_NAME = 9;

    /**
     * Defaults to 1, the same value as GENERAL_ERROR, so an exception built without an explicit
     * code reports a general error.
     */
    private int errorCode = GENERAL_ERROR;
    private String errorMsg;

    /**
     * Constructs a NFEIOException with no detail message.
     */

    public NFEIOException() {
        // Leaves errorMsg null; getErrorMsg() returns null here even though getMessage() may later
        // differ.
        super();
    }

    /**
     * Constructs a NFEIOException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     *
     * @param errorMsg the detail message
     */
    public NFEIOException(String errorMsg) {
        super(errorMsg);
        // Stores the message twice, once in Throwable and once in errorMsg, so setErrorMsg can
        // change one without the other.
        this.errorMsg = errorMsg;
    }

    /**
     * Constructs a NFEIOException with the specified detail exception as cause of the new exception.
     *
     * @param cause the cause of this exception.
     */

    public NFEIOException(Throwable cause) {
        super(cause);
        // Wrapping another NFEIOException copies its code and message so the classification
        // survives rethrowing; any other cause keeps code 1 and a null errorMsg.
        if (cause instanceof NFEIOException) {
            this.errorCode = ((NFEIOException) cause).getErrorCode();
            this.errorMsg = ((NFEIOException) cause).getErrorMsg();
        }
    }

    /**
     * Constructs a NFEIOException with the specified detail message and cause.
     * A detail message is a String that describes this particular exception.
     *
     * @param message the detail message
     * @param cause   the cause of this exception.
     *                A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public NFEIOException(String message, Throwable cause) {
        super(message, cause);
        // Here getMessage() returns the new message, while errorMsg is overwritten with the
        // message of a wrapped NFEIOException.
        if (cause instanceof NFEIOException) {
            this.errorCode = ((NFEIOException) cause).getErrorCode();
            this.errorMsg = ((NFEIOException) cause).getErrorMsg();
        }
    }

    /**
     * Constructs a NFEIOException with the specified detail message and error code.
     * A detail message is a String that describes this particular exception.
     *
     * @param errorMsg  the detail message
     * @param errorCode the code that identifies this error
     */
    public NFEIOException(String errorMsg, int errorCode) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Retrieves the code associated with this exception.
     *
     * @return the error code of this exception
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Defines the code associated with this exception.
     *
     * @param errorCode the code that identifies this error
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Retrieves the message associated with this exception.
     *
     * @return the detail message of this exception
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Defines the message associated with this exception.
     *
     * @param errorMsg detail message of this exception
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
