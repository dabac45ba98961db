// Stand-in for the framework's core module (ServiceException): a business error with an optional code.
package com.af.v4.system.common.core.exception;

public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message) {
        this(message, null);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
