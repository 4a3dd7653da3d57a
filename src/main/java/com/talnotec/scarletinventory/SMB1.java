/*
 * List_Files does nothing, and Import_Stock_File returns a new Result_Status, successful by
 * default, without reading src.
 */
package com.talnotec.scarletinventory;

import java.io.FileNotFoundException;
import java.io.IOException;

import jcifs.smb.SmbFile;

public class SMB1 {

	public void List_Files(boolean import_files) {
	}

	public Result_Status Import_Stock_File(SmbFile src) throws IOException, FileNotFoundException {
		Result_Status result = new Result_Status();
		return result;

	}
}
