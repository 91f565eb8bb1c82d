/*
 * Integration tests that launch the built jar, found through the "jar" system property, in a child
 * JVM. Each test checks the child's exit code, its merged output and the files it leaves in a
 * fresh output directory. A single GridData built before all tests supplies the remote tree and
 * the catalogs, read either over gsiftp or through file: URLs. Every run drops X509_USER_PROXY and
 * DISPLAY from the child's environment, so it uses the default proxy file and has no display
 * unless a test puts the proxy variable back.
 */
package org.belvetor.fbirndownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line jobs, run as users run them: the built jar in a child JVM, against the local
 * grid.
 */
public class CommandLineIT {
	static GridData data;

	@BeforeClass
	public static void setUp() throws Exception {
		data = new GridData();
	}

	static class Run {
		int exit;
		String out;
	}

	static Run run(Map<String, String> env, String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", System.getProperty("jar")));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().remove("X509_USER_PROXY");
		pb.environment().remove("DISPLAY");
		// The test's variables are applied after the removals, so a test can set X509_USER_PROXY
		// again.
		pb.environment().putAll(env);
		Process p = pb.start();
		Run r = new Run();
		// All output is read before waitFor, so the child never stalls on a full pipe.
		r.out = new String(p.getInputStream().readAllBytes());
		r.exit = p.waitFor();
		return r;
	}
	static Run run(String... args) throws Exception {
		return run(Map.of(), args);
	}

	@Test
	public void downloadsCatalogFromGridFTPWithNamedProxy() throws Exception {
		File proxy = File.createTempFile("proxy", ".pem");
		// The default proxy is copied to another path, so the run succeeds only if the child
		// honours X509_USER_PROXY.
		Files.copy(new File("/tmp/x509up_u" + new com.sun.security.auth.module.UnixSystem().getUid()).toPath(), proxy.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File out = GridData.newDir();
		new File(out, "run2").mkdir();
		Files.write(new File(out, "run2/old.txt").toPath(), "old".getBytes());
		new File(out, "run2").setLastModified(0); // older than the remote, so it is fetched
		// Here the catalog itself is fetched over gsiftp rather than from a file: URL.
		Run r = run(Map.of("X509_USER_PROXY", proxy.getPath()), data.gsiftp("study.xml"), out.getPath());
		assertEquals(r.out, 0, r.exit);
		// "Download data [" is the start of the text progress bar.
		assertTrue(r.out, r.out.contains("Download data [") && r.out.contains("Success!"));
		assertEquals("a", Files.readString(new File(out, "run1/a.txt").toPath()));
		assertEquals("b", Files.readString(new File(out, "run1/sub/b.txt").toPath()));
		assertEquals("c", Files.readString(new File(out, "run2/c.txt").toPath()));
		// The content is compared byte for byte, so any change to the line endings fails the test.
		assertEquals("single\n\n", Files.readString(new File(out, "single.txt").toPath()));
		// the tar stream's __DELETE__ marker moves the local item aside
		assertTrue(new File(out, "run2/__DELETED__/old.txt").isFile());
		assertFalse(new File(out, "run2/old.txt").exists());
	}

	/**
	 * The timeout stops the test if file-by-file listing hangs.
	 */
	@Test(timeout = 120000)
	public void directoriesAreListedFileByFileWhereTheServerCannotStreamTar() throws Exception {
		File out = GridData.newDir();
		Run r = run(data.fileURL("plain.xml"), out.getPath());
		assertEquals(r.out, 0, r.exit);
		assertEquals("a", Files.readString(new File(out, "run1/a.txt").toPath()));
		assertEquals("b", Files.readString(new File(out, "run1/sub/b.txt").toPath()));
		// Directory times are copied from the remote as well as file times.
		assertEquals(GridData.REMOTE_TIME, new File(out, "run1/sub").lastModified());
	}

	@Test
	public void secondRunSkipsUpToDateFilesAndOverwriteFetchesThemAgain() throws Exception {
		File out = GridData.newDir();
		// The first run gives the local file the remote time. The second run then sees it as
		// current and keeps the local edit. --overwrite skips the check and fetches the file
		// again.
		assertEquals(0, run(data.fileURL("single.xml"), out.getPath()).exit);
		File single = new File(out, "single.txt");
		assertEquals(GridData.REMOTE_TIME, single.lastModified());
		Files.writeString(single.toPath(), "local");
		assertEquals(0, run(data.fileURL("single.xml"), out.getPath()).exit);
		assertEquals("local", Files.readString(single.toPath()));
		assertEquals(0, run("--overwrite", data.fileURL("single.xml"), out.getPath()).exit);
		assertEquals("single\n\n", Files.readString(single.toPath()));
	}

	@Test
	public void dryRunSaysWhatItWouldDoAndChangesNothing() throws Exception {
		File out = GridData.newDir();
		Run r = run("--dryrun", "--verbose", data.fileURL("study.xml"), out.getPath());
		assertEquals(r.out, 0, r.exit);
		// A dry run with verbose output prints "(not)" lines naming the remote and local paths,
		// and the output directory stays empty.
		assertTrue(r.out, r.out.contains("(not) Downloading '" + data.base + "/single.txt'"));
		assertTrue(r.out, r.out.contains("(not) Making directory '" + out.getPath() + "/run1'"));
		assertEquals(0, out.list().length);
	}

	@Test
	public void catalogTimeZoneReachesNestedCatalogs() throws Exception {
		File out = GridData.newDir();
		// The child runs in a non-GMT zone, yet run2/c.txt, which comes from the nested Site A
		// catalog, still gets REMOTE_TIME, so the GMT set on the top catalog reaches it.
		Run r = run(Map.of("TZ", "America/New_York"), "--quiet", data.fileURL("study.xml"), out.getPath());
		assertEquals(r.out, 0, r.exit);
		assertEquals(GridData.REMOTE_TIME, new File(out, "single.txt").lastModified());
		assertEquals(GridData.REMOTE_TIME, new File(out, "run2/c.txt").lastModified());
	}

	@Test
	public void quietPrintsNothingAndDefaultPrintsNoFileMessages() throws Exception {
		Run quiet = run("--quiet", data.fileURL("single.xml"), GridData.newDir().getPath());
		assertEquals(quiet.out, 0, quiet.exit);
		// Quiet output must be completely empty, with no progress bar either.
		assertEquals("", quiet.out);
		Run normal = run(data.fileURL("single.xml"), GridData.newDir().getPath());
		assertTrue(normal.out, normal.out.contains("Success!"));
		assertFalse(normal.out, normal.out.contains("Downloading"));
	}

	@Test
	public void errorsGiveMessageAndExitOne() throws Exception {
		String out = GridData.newDir().getPath();
		String catalog = data.fileURL("single.xml");
		// With only one argument, the usage text is printed.
		assertFails("Usage:", run(catalog));
		assertFails("ERROR: unrecognized option --bogus", run("--bogus", catalog, out));
		assertFails("does not exist", run(catalog, out + "/none"));
		assertFails("is not a directory", run(catalog, new File(data.base, "single.txt").getPath()));
		// none.xml was never written, and single.txt is not XML.
		assertFails("Error downloading catalog document", run(data.fileURL("none.xml"), out));
		assertFails("Error parsing catalog document", run(data.fileURL("single.txt"), out));
		// With an unreadable proxy and no display to prompt on, the child has no way to get a
		// credential.
		assertFails("Can't get valid credential (try getting one by running myproxy-logon)",
				run(Map.of("X509_USER_PROXY", "/nonexistent"), catalog, out));
		// missing.xml's nested catalog points at gone.txt, which was never written.
		assertFails("Error getting file listing for remotepath " + data.base + "/gone.txt", run(data.fileURL("missing.xml"), out));
	}

	static void assertFails(String message, Run r) {
		// The child's output is the assertion message, so a failure shows what it printed.
		assertEquals(r.out, 1, r.exit);
		assertTrue(r.out, r.out.contains(message));
	}
}
