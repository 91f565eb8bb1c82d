/*
 * Checked exception holding a message and an optional cause; only code in this package can
 * construct it.
 */
package org.belvetor.fbirndownloader;

public class CredentialManagerException extends Exception {
	CredentialManagerException(String message) {
		super(message);
	}	
	CredentialManagerException(String message, Exception cause) {
		super(message, cause);
	}	
}
