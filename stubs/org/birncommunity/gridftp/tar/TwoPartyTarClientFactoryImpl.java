/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar;

import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;
import org.ietf.jgss.GSSCredential;

public class TwoPartyTarClientFactoryImpl implements TwoPartyTarClientFactoryI {
	public GridFTPClient createClient(String host, int port, GSSCredential cred) throws Exception {
		GridFTPClient client = new GridFTPClient(host, port);
		client.authenticate(cred);
		client.setType(Session.TYPE_IMAGE);
		client.setMode(Session.MODE_STREAM);
		return client;
	}
}
