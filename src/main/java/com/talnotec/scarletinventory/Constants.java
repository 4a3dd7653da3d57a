package com.talnotec.scarletinventory;

/**
 * Compile-time constants: callers inline the values, so any change requires recompiling them.
 */
public class Constants {
	/**
	 *  show the location and user screen
	 */
	public static final int SHOW_LOCATION_USER_SCREEN = 1;
}
