/*
 * Checked exception carrying a message, a cause, or neither.
 */
package com.elnenex.directory;

public class BrutException extends Exception {

	public BrutException(Throwable throwable) {
		super(throwable);
	}

	public BrutException(String string) {
		super(string);
	}

	public BrutException() {
	}
}
