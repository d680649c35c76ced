/*
 * Unchecked exception carrying no message or cause.
 */
package com.meldator.alicerunner.inapp;

public class RLInappNotStartExeption extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public RLInappNotStartExeption() {
		super();
	}
}
