/*
 * Holds an outcome that reads as success with an empty description until a caller changes it.
 */
package com.talnotec.scarletinventory;

public class Result_Status {
	boolean Success = true;
	String Description = "";
}
