/*
 * Carries one HyvesErrorCode value, optionally with the throwable that caused it, and sets no
 * message of its own.
 */
package com.ixtafen.share.hyves;

public class HyvesException extends Exception {
	private int _errorCode;

	public HyvesException(int errorCode) {
		_errorCode = errorCode;
	}

	public HyvesException(int errorCode, Throwable inner) {
		super(inner);
		_errorCode = errorCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}
}
