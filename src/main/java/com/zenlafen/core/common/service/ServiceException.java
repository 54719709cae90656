/*
 * Checked exception for pub/sub failures, carrying either a message or a wrapped cause.
 */
package com.zenlafen.core.common.service;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
