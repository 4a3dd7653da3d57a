/*
 * Callback contract that hands a listener a server's response as one string.
 */
package com.talnotec.scarletinventory;

import java.util.EventListener;

public interface Server_Message_Received_Interface extends EventListener {
    void Server_Message_Received(String response);
}
