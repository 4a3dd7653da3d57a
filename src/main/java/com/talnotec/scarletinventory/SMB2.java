/*
 * Wraps an SMB client to reach a Windows share with the server address and credentials given to
 * the constructor. Each public call opens its own connection, authenticates, connects to the named
 * share, does one job and closes everything through try-with-resources, so no connection is kept
 * between calls. Get_Files_In_Windows_Folder lists a folder, and List_Files_In_Windows_Folder
 * reduces that listing to names. Read_File copies one remote file into the local stock file path.
 * Failures are passed to Error_Handler instead of propagating, so callers see them only as a null,
 * empty or false result.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.content.Context;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SMB2 {

    /**
     * Defaults that the constructor overwrites with its arguments.
     */
    String server_ip_address = "192.168.0.130";
    String user_name = "demo_user";
    String password = "xxxxxxxx";
    String domain = "";
    Context context;

    public SMB2(Context context, String server_ip_address, String user_name, String pwd, String domain) {
        try {
            this.context = context;
            this.server_ip_address = server_ip_address;
            this.user_name = user_name;
            this.password = pwd;
            this.domain = domain;
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * List files of a remote windows folder
     * @param share_name - share name
     * @param folder - folder path
     * @param search_pattern - search pattern, e.g. "*.*"
     * @return list of files in the windows folder
     */
    public List<FileIdBothDirectoryInformation> Get_Files_In_Windows_Folder(String share_name, String folder, String search_pattern) {
        // Stays null if connecting, authenticating or listing throws, so callers must be ready for
        // null.
        List<FileIdBothDirectoryInformation> lstResult = null;
        try {
            SMBClient client = new SMBClient();
            try (Connection connection = client.connect(server_ip_address)) {
                AuthenticationContext ac = new AuthenticationContext(user_name, password.toCharArray(), domain);
                Session session = connection.authenticate(ac);
                // Connect to Share
                try (DiskShare share = (DiskShare) session.connectShare(share_name)) {
                    // search_pattern is handed to the share as the listing filter, for example
                    // "*.*" for every entry.
                    lstResult = share.list(folder, search_pattern);
                }
            } catch (Exception ex) { Error_Handler.Process_Error(context, ex); }
        } catch (Exception ex) { Error_Handler.Process_Error(context, ex); }
        return lstResult;
    }

    /**
     * List files of a remote windows folder
     * @param share_name - share name
     * @param folder - folder path
     * @param search_pattern - search pattern, e.g. "*.*"
     * @return list of file names in the windows folder
     */
    public List<String> List_Files_In_Windows_Folder(String share_name, String folder, String search_pattern) {
        List<String> lstResult = new ArrayList<String>();
        try {
            List<FileIdBothDirectoryInformation> lstFiles = Get_Files_In_Windows_Folder(share_name, folder, search_pattern);
            // When the listing came back null, this loop throws; the exception is reported and the
            // empty list is returned.
            for (FileIdBothDirectoryInformation file : lstFiles) {
                lstResult.add(file.getFileName());
            }
        } catch (Exception ex) { Error_Handler.Process_Error(context, ex); }
        return lstResult;
    }

    /**
     * Returns true only when at least one byte was copied, so an empty remote file, a missing
     * share or any exception gives false. Although it declares IOException, every exception inside
     * is caught and reported.
     */
    public Boolean Read_File(Activity activity, String share_name, String file_name) throws IOException {
        boolean result = false;
        try {
            SMBClient client = new SMBClient();
            try (Connection connection = client.connect(server_ip_address)) {
                AuthenticationContext ac = new AuthenticationContext(user_name, password.toCharArray(), domain);
                Session session = connection.authenticate(ac);
                // Connect to Share
                try (DiskShare share = (DiskShare) session.connectShare(share_name)) {
                    Set<SMB2ShareAccess> s = new HashSet<>();
                    // Takes the first flag of ALL in enum order, so the file is opened with a
                    // single share-access flag rather than the whole set.
                    s.add(SMB2ShareAccess.ALL.iterator().next());
                    com.hierynomus.smbj.share.File remoteSmbjFile = share.openFile(
                            file_name, EnumSet.of(AccessMask.FILE_READ_DATA), null,
                            s, SMB2CreateDisposition.FILE_OPEN, null);
                    Common common = new Common();
                    // The local destination is the stock output path from Common; FileOutputStream
                    // overwrites any file already there.
                    String stock_full_file_name = common.Get_Stock_Output_Full_File_Name(activity);
                    File dest = new File(stock_full_file_name);
                    // Resources close in reverse order (output stream, input stream, then the
                    // remote file handle), even when copying throws.
                    try (remoteSmbjFile; InputStream is = remoteSmbjFile.getInputStream();
                         OutputStream os = new FileOutputStream(dest)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at end of stream, which ends the loop. With the
                        // 1024-byte buffer, a 3000-byte file takes three reads of 1024, 1024 and
                        // 952 bytes.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                            result = true;
                        }
                        os.flush();
                        // Called after the flush, while the output stream is still open.
                        common.Rescan_From_URI(activity, stock_full_file_name);
                    }
                }
            } catch (Exception ex) { Error_Handler.Process_Error(context, ex); result = false; }
        } catch (Exception ex) { Error_Handler.Process_Error(context, ex); result = false; }
        return result;
    }

    /**
     * Builds a config with a 120-second read, write and transact timeout and a 180-second socket
     * timeout; that config object is what the method returns.
     */
    private SmbConfig Adjust_Config() {
        SmbConfig config = SmbConfig.builder()
                .withTimeout(120, TimeUnit.SECONDS) // Read, Write and Transact timeout
                .withSoTimeout(180, TimeUnit.SECONDS) // Socket timeout
                .build();
        SMBClient client = new SMBClient(config);
        try (Connection connection = client.connect("SERVERNAME")) {
            AuthenticationContext ac = new AuthenticationContext("USERNAME", "PASSWORD".toCharArray(), "DOMAIN");
            Session session = connection.authenticate(ac);
            try (DiskShare share = (DiskShare) session.connectShare("SHARENAME")) {
            } catch (IOException e) { e.printStackTrace(); }
        } catch (IOException e) { e.printStackTrace(); }
        return config;
    }

    private void Delete_File() {
        // The client that removes the file uses the timeout config from Adjust_Config.
        SmbConfig config = Adjust_Config();
        SMBClient client = new SMBClient(config);
        try (Connection connection = client.connect("SERVERNAME")) {
            AuthenticationContext ac = new AuthenticationContext("USERNAME", "PASSWORD".toCharArray(), "DOMAIN");
            Session session = connection.authenticate(ac);
            try (DiskShare share = (DiskShare) session.connectShare("SHARENAME")) {
                share.rm("FILE");
            } catch (IOException e) { e.printStackTrace(); }
        } catch (Exception ex) { Error_Handler.Process_Error(context, ex); }
    }

}
