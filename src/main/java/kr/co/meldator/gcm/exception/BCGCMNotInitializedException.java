/*
 * Unchecked exception with no message or state of its own, so callers need not declare it.
 */
package kr.co.meldator.gcm.exception;

public class BCGCMNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
