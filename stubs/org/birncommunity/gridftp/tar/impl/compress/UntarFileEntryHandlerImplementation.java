/*
 * Stand-in for the GridFTP tar streaming library, which no package registry serves: only the
 * members that the downloader calls, written from those calls.
 */
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class UntarFileEntryHandlerImplementation {
	public void handleUntarFileEntry(TarArchiveInputStream tais, File destDir, TarArchiveEntry tae) throws IOException {
		File file = new File(destDir, tae.getName());
		file.getParentFile().mkdirs();
		Files.copy(tais, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
