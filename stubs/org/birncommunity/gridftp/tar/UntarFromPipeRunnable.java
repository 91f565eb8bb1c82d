/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;

import org.birncommunity.gridftp.tar.impl.compress.CompressUntar;

/**
 * Unpacks the tar archive arriving on a pipe into a directory; closing the pipe at the end stops
 * a writer that would otherwise wait for a reader.
 */
public class UntarFromPipeRunnable implements Runnable {
	private PipedInputStream _pipe;
	private String _destDir;
	private CompressUntar _untar;

	public UntarFromPipeRunnable(PipedInputStream pipe, String destDir, CompressUntar untar) {
		_pipe = pipe;
		_destDir = destDir;
		_untar = untar;
	}

	public void run() {
		try {
			try {
				_untar.untar(_pipe, new File(_destDir));
			}
			finally {
				_pipe.close();
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
