package com.braneto.android.util;

import java.io.Serializable;

/**
 * Contains information about an error that may have occurred during a particular operation.
 *
 */
public class BublError implements Serializable {

    private static final long serialVersionUID = 0L;

    protected int code;
    protected String domain;
    protected String message;
    protected Exception exception;

    /**
     * Creates a new error object with no code, domain or message.
     */
    public BublError() { }

    /**
     * Creates a new error object with the given error code and no domain.
     */
    public BublError(int code) {
        // Domain and message stay null.
        this.code = code;
    }

    /**
     * Creates a new error object with the given exception.
     * @param exception the exception
     */
    public BublError(Exception exception) {
        // Code stays 0 and domain and message stay null; getMessage reads from the exception.
        this.exception = exception;
    }

    /**
     * Creates a new error object with the given code and domain.
     * @param domain the domain
     * @param code the error code
     */
    public BublError(String domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    /**
     * Creates a new error object with the given code, domain, and message.
     * @param domain the domain
     * @param code the error code
     * @param message the human-readable message
     */
    public BublError(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    /**
     * Gets the error code of the error.
     * @return the error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the error code of the error.
     * @param code the value of the property to set
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Gets the domain of the error.
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain of the error.
     * @param domain the value of the property to set
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Gets a human-readable message describing the error.
     * @return the error message
     */
    public String getMessage() {
        // A set exception takes precedence: its message is returned even when null, and the stored
        // message is then ignored.
        return exception != null ? exception.getMessage() : message;
    }

    /**
     * Sets a human-readable message describing the error.
     * @param message the value of the property to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Gets an exception describing the error.
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets an exception describing the error.
     * @param exception the value of the property to set
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Returns a string describing the exception, including its cause if available.
     * @return a string describing the exception, or null if there is none
     */
    protected String exceptionString() {

        // With no exception, toString prints "null" in the exception slot.
        if (exception == null) { return null; }

        // With a cause this gives "{outer, cause}", each in its own toString form; only one level
        // of cause is included.
        return exception.getCause() != null
                ? String.format("{%s, %s}", exception, exception.getCause())
                : exception.toString();
    }

    /**
     * Gets a string describing the object.
     * @return a string describing the object
     */
    @Override
    public String toString() {
        // The message slot prints the stored field directly, not getMessage, so an exception's
        // message shows only inside the exception slot.
        return String.format("BublError { Domain: %s, Code: %d, Exception: %s, Message: %s }",
                domain, code, exceptionString(), message);
    }
}
