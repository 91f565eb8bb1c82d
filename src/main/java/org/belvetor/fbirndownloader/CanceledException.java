/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package org.belvetor.fbirndownloader;

public class CanceledException extends Exception {
	CanceledException(String message) {
		super(message);
	}
	CanceledException(String message, Exception cause) {
		super(message, cause);
	}
}
