/*
 * Checked exception with a message and an optional Throwable cause.
 */
package org.belvetor.fbirndownloader;

public class GridFTPException extends Exception {
	GridFTPException(String message) {
		super(message);
	}
	GridFTPException(String message, Throwable cause) {
		super(message, cause);
	}
}
