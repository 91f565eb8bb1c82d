/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar;

import java.io.PipedOutputStream;

import org.globus.ftp.DataSinkStream;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.exception.ServerException;
import org.ietf.jgss.GSSCredential;

/**
 * Streams a remote directory as a tar archive, made on the server by its popen disk driver.
 */
public class TwoPartyTarTransfer {
	private TwoPartyTarClientFactoryI _factory;
	private String _host;
	private int _port;
	private GSSCredential _cred;

	public TwoPartyTarTransfer(TwoPartyTarClientFactoryI factory, String host, int port, GSSCredential cred) {
		_factory = factory;
		_host = host;
		_port = port;
		_cred = cred;
	}

	/**
	 * A server without the popen driver refuses the disk stack command; that reply is the only
	 * sign of support.
	 */
	public boolean isPopenDriverSupported() throws Exception {
		GridFTPClient client = _factory.createClient(_host, _port, _cred);
		try {
			client.site("SETDISKSTACK popen:argv=#tar#cf#-#-C#/#.");
			return true;
		}
		catch (ServerException e) {
			return false;
		}
		finally {
			client.close();
		}
	}

	/**
	 * Runs tar on the remote path's parent, so entry names start with the directory's own name;
	 * the pipe is closed at the end.
	 */
	public void downloadTarToPipe(String remotePath, PipedOutputStream pipe) throws Exception {
		int slash = remotePath.lastIndexOf('/');
		String parent = slash <= 0 ? "/" : remotePath.substring(0, slash);
		try {
			GridFTPClient client = _factory.createClient(_host, _port, _cred);
			try {
				client.site("SETDISKSTACK popen:argv=#tar#cf#-#-C#" + parent + "#" + remotePath.substring(slash + 1));
				client.setPassive();
				client.setLocalActive();
				client.get(remotePath, new DataSinkStream(pipe), null);
			}
			finally {
				client.close();
			}
		}
		finally {
			pipe.close();
		}
	}
}
