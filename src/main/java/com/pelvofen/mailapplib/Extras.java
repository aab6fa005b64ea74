package com.pelvofen.mailapplib;

/*
 * Keys of the extras passed between screens.
 */
public class Extras {
	public static class ExtraKeys {
		public static final String ID = "id";
	}
}
