/*
 * Stand-in for the chat SDK (Easemob): thrown when a call is placed while no account is logged in.
 */
package com.easemob.exceptions;

public class EMServiceNotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	public EMServiceNotReadyException(String message) {
		super(message);
	}
}
