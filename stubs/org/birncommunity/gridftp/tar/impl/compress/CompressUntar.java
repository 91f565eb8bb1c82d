/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads a tar archive and hands each entry to the handler for its kind.
 */
public class CompressUntar {
	private UntarDirectoryEntryHandlerImplementation _dirHandler;
	private UntarFileEntryHandlerImplementation _fileHandler;

	public CompressUntar(UntarDirectoryEntryHandlerImplementation dirHandler, UntarFileEntryHandlerImplementation fileHandler) {
		_dirHandler = dirHandler;
		_fileHandler = fileHandler;
	}

	public void untar(InputStream in, File destDir) throws IOException {
		TarArchiveInputStream tais = new TarArchiveInputStream(in);
		TarArchiveEntry tae;
		while ((tae = tais.getNextEntry()) != null) {
			if (tae.isDirectory())
				_dirHandler.handleUntarDirectoryEntry(tae, destDir);
			else if (tae.isFile())
				_fileHandler.handleUntarFileEntry(tais, destDir, tae);
		}
	}
}
