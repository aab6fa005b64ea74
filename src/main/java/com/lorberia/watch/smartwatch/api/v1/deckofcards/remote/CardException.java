/*
 * Checked exception for card operations that carries an integer error code; the code stays 0
 * unless the code-and-reason constructor sets it, and toString prints it before the usual message.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

public class CardException extends Exception {
	public CardException() {
	}

    public CardException(int errorCode, String reason) {
        super(reason);
        this.errorCode = errorCode;
    }

    public CardException(String detailMessage) {
		super(detailMessage);
	}

	public CardException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
    
    @Override
    public String toString() {
    	return "[errorCode=" + errorCode + "," + super.toString() + "]";
    }

    private int errorCode = 0;
}
