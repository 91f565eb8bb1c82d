/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class UntarDirectoryEntryHandlerImplementation {
	public void handleUntarDirectoryEntry(TarArchiveEntry tae, File destDir) throws IOException {
		File dir = new File(destDir, tae.getName());
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Can't make directory " + dir.getPath());
	}
}
