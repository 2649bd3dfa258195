package com.braneto.android.camera;

import com.braneto.android.util.BublError;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for a camera API result event. This class is mimicking the NSError class of
 * Cocoa. A result is a map whose "ok" entry tells whether the call has succeeded or not.
 * If it did not then the "data" entry holds the error message, which is mapped to an error
 * code so that our code does not have to deal with strings.
 */
public class BublCameraEvent {
    protected String name;
    protected Object[] arguments;
    protected BublError error;

    public static String ErrorDomain = "BublCameraEventErrorDomain";

    /**
     * Specific codes count down from ErrorCodeGeneric, so ErrorCodeAuthTokenMismatch is -43008800
     * - 4 = -43008804.
     */
    public static int ErrorCodeGeneric = -43008800;
    public static int ErrorCodeAuthPasswordNotSet = ErrorCodeGeneric -1;
    public static int ErrorCodeAuthNoPasswordSent = ErrorCodeGeneric -2;
    public static int ErrorCodeAuthPasswordMismatch = ErrorCodeGeneric -3;
    public static int ErrorCodeAuthTokenMismatch = ErrorCodeGeneric -4;
    public static int ErrorCodeCameraIncorrectMode = ErrorCodeGeneric -5;

    protected static Map<String, Integer> errorDict;

    /**
     * The table is built on first use. Messages must match a key exactly; any other message,
     * including null, maps to ErrorCodeGeneric.
     */
    protected static int errorCodeForString(String error) {
        if (errorDict == null) {
            errorDict = new HashMap<String, Integer>();
            errorDict.put("Before you do anything you have to set the camera's password", ErrorCodeAuthPasswordNotSet);
            errorDict.put("To set your password you must pass in a password", ErrorCodeAuthNoPasswordSent);
            errorDict.put("Sorry your password does not match the camera's password", ErrorCodeAuthPasswordMismatch);
            errorDict.put("Sorry the camera token and your token don't match", ErrorCodeAuthTokenMismatch);
            errorDict.put("You are not in the correct mode to perform this action.", ErrorCodeCameraIncorrectMode);
        }
        if (errorDict.get(error) == null) {
            return ErrorCodeGeneric;
        } else {
            return errorDict.get(error);
        }
    }

    public boolean dataOK() {
        if (dataFormat()) {
            return bublCameraOK((Map<String, Object>)arguments[0]);
        } else {
            return false;
        }
    }

    public Object getData() {
        return arguments.length > 0 ? ((Map<String, Object>)arguments[0]).get("data") : null;
    }

    /**
     * dict must hold a Boolean under "ok". dataOK calls this only after dataFormat has confirmed
     * the entry is present.
     */
    public static boolean bublCameraOK(Map<String, Object> dict) {
        return ((Boolean)dict.get("ok")).booleanValue();
    }

    public Object[] getArguments() {
        return arguments;
    }

    /**
     * An error is built only when the first argument is a map whose "ok" is false. The "data"
     * entry is then both the message and the lookup key. Otherwise any previous error is kept.
     */
    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
        if (dataFormat()) {
            if (!dataOK()) {
                error = new BublError(ErrorDomain, errorCodeForString((String)getData()), (String)getData());
            }
        }
    }

    protected boolean dataFormat() {
        return (arguments != null && arguments.length > 0 && arguments[0] instanceof Map && ((Map<String, Object>)arguments[0]).get("ok") != null);
    }

    public BublError getError() {
        return error;
    }

    public void setError(BublError error) {
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
