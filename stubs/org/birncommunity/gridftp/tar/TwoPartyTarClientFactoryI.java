/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar;

import org.globus.ftp.GridFTPClient;
import org.ietf.jgss.GSSCredential;

/**
 * Makes authenticated GridFTP clients for a tar transfer.
 */
public interface TwoPartyTarClientFactoryI {
	GridFTPClient createClient(String host, int port, GSSCredential cred) throws Exception;
}
