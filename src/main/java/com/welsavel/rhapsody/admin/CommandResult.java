package com.welsavel.rhapsody.admin;

/**
 * CommandResult.java
 *
 */


/**
 * Custom codes for command results, whether they be a success or some kind of
 * failure
 */
public class CommandResult {
    
    /* 2 xx - Indicates a success */
    public static final int SUCCESS = 200;
    
    public static final int SUCCESS_WARN = 201;


    /* 4 xx - Indicates some kind of user allocated error */
    public static final int FAIL = 400;

    public static final int FAIL_INVALID = 401;

    public static final int FAIL_ILLEGAL = 402;

    public static final int FAIL_LICENSE = 403;
    
    public static final int FAIL_INVALID_PARAM = 404;


    /* 5 xx - Indicates something went wrong client side */
    public static final int FAIL_CLIENT = 500;

    public static final int FAIL_CLIENT_NOT_LOGGED_IN = 501;

    public static final int FAIL_CLIENT_INVALID = 502;

    protected int code = -1;

    protected Object response;

    public static int sequence = 0;

    public static int stopFlag = 0;
    
    

    public CommandResult(int code) {
	this(code,null);
    }

    public CommandResult(int code, Object response) {
	this.code = code;
	this.response = response;
    }

    public int getResultCode() {
	return code;
    }

    public Object getResponse() {
	return response;
    }

    public boolean isSuccess() {
	return isSuccess(code);
    }

    public static boolean isSuccess(int code) {
	return (code/100)==2;
    }

    
}
