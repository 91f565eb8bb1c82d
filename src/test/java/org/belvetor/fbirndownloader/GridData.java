/*
 * Builds a temp directory under /tmp that holds both the remote file tree and the catalog XML
 * files pointing into it through gsiftp URIs. After writing everything, the constructor sets fixed
 * permissions and the REMOTE_TIME modification time on every path. Tests fetch these catalogs by
 * gsiftp or file URL and compare the local results, including their times, against the tree.
 */
package org.belvetor.fbirndownloader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Test data on the local GridFTP server (scripts/localgrid.sh): a tree of files with fixed times
 * and catalogs that name them.
 */
class GridData {
	static final long REMOTE_TIME = 1577934245000L; // 2020-01-02 03:04:05 UTC
	final File base;

	GridData() throws Exception {
		// The gsiftp URIs embed this absolute path, so the GridFTP server must see the same
		// filesystem.
		base = Files.createTempDirectory(new File("/tmp").toPath(), "fbirn-it").toFile();
		write("run1/a.txt", "a");
		write("run1/sub/b.txt", "b");
		write("run2/c.txt", "c");
		// This empty marker file makes a run move a local run2/old.txt into __DELETED__.
		write("run2/__DELETE__old.txt", "");
		write("single.txt", "single\n\n"); // an ASCII-type transfer changes this "\n\n" to "\n\r\n"
		// study.xml nests a Site A catalog holding run 2, and lists run 1 and single at the top
		// level.
		catalog("study.xml", "parallel",
				"<catalogList><catalog name=\"Site A\"><entryList>" + entry("run 2", "run2") + "</entryList></catalog></catalogList>",
				entry("run 1", "run1") + entry("single", "single.txt"));
		catalog("single.xml", "serial", "", entry("single", "single.txt"));
		// missing.xml's nested entry points at gone.txt, which is never written.
		catalog("missing.xml", "serial", "<catalogList><catalog name=\"Site B\"><entryList>" + entry("gone", "gone.txt")
				+ "</entryList></catalog></catalogList>", entry("single", "single.txt"));
		catalog("slow.xml", "serial", "", entry("run 1", "run1") + entry("run 2", "run2") + entry("single", "single.txt"));
		// the server on port 2812 has no popen driver, so it can't stream directories as tar
		catalog("plain.xml", "serial", "", entry("run 1", "run1").replace(":2811", ":2812"));
		// Every write happens before this walk, so no later write changes a directory's time. The
		// reverse path order visits each child before its directory.
		Files.walk(base.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> {
			try {
				Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(p.toFile().isDirectory() ? "rwxr-xr-x" : "rw-r--r--"));
				Files.setLastModifiedTime(p, FileTime.fromMillis(REMOTE_TIME));
			}
			catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped in a
				// RuntimeException.
				throw new RuntimeException(e);
			}
		});
	}

	String entry(String name, String path) {
		return "<entry name=\"" + name + "\"><uri>gsiftp://localhost:2811" + base + "/" + path + "</uri></entry>";
	}

	void catalog(String file, String strategy, String catalogs, String entries) throws Exception {
		write(file, "<XCEDE xmlns=\"http://www.xcede.org/xcede-2\"><catalog ID=\"study1\" name=\"Study 1\"><metadataList>"
				+ "<value name=\"downloadStrategy\">" + strategy + "</value><value name=\"timeZone\">GMT</value></metadataList>"
				+ catalogs + "<entryList>" + entries + "</entryList></catalog></XCEDE>");
	}

	void write(String path, String text) throws Exception {
		File file = new File(base, path);
		// Creates intermediate directories such as run1/sub.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	String gsiftp(String path) {
		return "gsiftp://localhost:2811" + base + "/" + path;
	}
	String fileURL(String path) {
		// toURI yields a file: URL that the downloader can fetch directly.
		return new File(base, path).toURI().toString();
	}

	static File newDir() throws Exception {
		// Uses the default temp location and a fresh directory on each call, so runs never share
		// output.
		return Files.createTempDirectory("fbirn-out").toFile();
	}
}
