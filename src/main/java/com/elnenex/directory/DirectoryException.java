/*
 * Checked directory failure extending BrutException, built from a message, a cause, or nothing.
 */
package com.elnenex.directory;

public class DirectoryException extends BrutException {
	private static final long serialVersionUID = -8871963042836625387L;

	public DirectoryException(String msg) {
		super(msg);
	}

	public DirectoryException(Throwable throwable) {
		super(throwable);
	}

	public DirectoryException() {
	}
}
