/*
 * Unchecked exception for application errors, offering the four standard RuntimeException
 * constructors for message and cause.
 */
package com.selvevio.hssn;

public class HSSNRuntimeException extends RuntimeException {

	public HSSNRuntimeException() {
		super();
	}

	public HSSNRuntimeException(String message) {
		super(message);
	}

	public HSSNRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public HSSNRuntimeException(Throwable cause) {
		super(cause);
	}
}
