package com.talnotec.scarletinventory;

import android.content.Context;

import jcifs.smb.NtlmPasswordAuthentication;

public class SMB_Settings {
        String smb_folder_name = "", smb_folder_fullname = "";
        String username = null, password = null, domain = null;
        NtlmPasswordAuthentication auth = null;

    public SMB_Settings(Context context) { Read_Settings(context); }
        public void Read_Settings(Context context) {
            smb_folder_name = Config.SMB_IP_Address(context);
            if (!smb_folder_name.endsWith("/")) { smb_folder_name += "/"; }
            smb_folder_fullname = "smb://" + smb_folder_name;
            // An empty setting leaves the field unchanged (null on the first read), so a later
            // call never clears an earlier value.
            if (!Config.Domain_User(context).isEmpty()) { username = Config.Domain_User(context); }
            if (!Config.Domain_Password(context).isEmpty()) { password = Config.Domain_Password(context); }
            if (!Config.Domain_Name(context).isEmpty()) { domain = Config.Domain_Name(context); }
            auth = new NtlmPasswordAuthentication(domain, username, password);
        }
    }
