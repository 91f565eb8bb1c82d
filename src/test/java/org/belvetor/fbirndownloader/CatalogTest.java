/*
 * Tests the catalog parser as the downloader uses it. parse writes each XML snippet to a temp file
 * and reads it with CatalogDownload, as MainFrame does. One test builds a study with its own
 * settings, a nested site with its own nested catalog, and two entries with and without settings,
 * then checks names, URIs and typed getters. The other test feeds broken documents and checks that
 * each failure message holds the expected fragment.
 */
package org.belvetor.fbirndownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The catalog parser as the downloader uses it: CatalogDownload and CatalogEntryDownload typed
 * settings, nesting and the parse errors.
 */
public class CatalogTest {
	static CatalogDownload parse(String xml) throws Exception {
		File file = File.createTempFile("catalog", ".xml");
		Files.writeString(file.toPath(), xml);
		CatalogDownload catalog = new CatalogDownload();
		catalog.parseCatalogFile(file);
		return catalog;
	}

	@Test
	public void parsesSettingsEntriesAndNestedCatalogs() throws Exception {
		// The top catalog has both name and ID, siteA has only ID, and the deepest catalog has
		// only name, so both branches of the naming rule are exercised.
		CatalogDownload catalog = parse("<XCEDE xmlns='http://www.xcede.org/xcede-2'><catalog ID='study1' name='Study 1'>"
				+ "<metadataList><value name='downloadStrategy'>parallel</value><value name='timeZone'>GMT</value>"
				+ "<value name='timeStampCheckDepth'>1</value></metadataList>"
				+ "<catalogList><catalog ID='siteA'><metadataList><value name='downloadStrategy'>serial</value></metadataList>"
				+ "<catalogList><catalog name='deep'/></catalogList></catalog></catalogList>"
				+ "<entryList><entry name='run 1'><uri> gsiftp://localhost:2811/srv/run1 </uri>"
				+ "<metadataList><value name='timeStampCheckDepth'>0</value><value name='timeZone'>EST</value></metadataList></entry>"
				+ "<entry ID='r2'><uri>gsiftp://localhost/srv/run2</uri></entry></entryList></catalog></XCEDE>");
		// The name attribute is preferred over ID.
		assertEquals("Study 1", catalog.getName());
		assertEquals(CatalogDownload.SOURCE_PARALLEL, catalog.getDownloadType());
		assertEquals(TimeZone.getTimeZone("GMT"), catalog.getTimeZone());
		assertEquals(1, catalog.getTimeStampCheckDepth());

		assertEquals(2, catalog.getNumEntries());
		CatalogEntryDownload entry = catalog.getEntry(0);
		assertEquals("run 1", entry.getName());
		// The spaces around the uri text are trimmed before it is parsed.
		assertEquals("gsiftp://localhost:2811/srv/run1", entry.getURL().toString());
		assertEquals(0, entry.getTimeStampCheckDepth());
		assertEquals(TimeZone.getTimeZone("EST"), entry.getTimeZone());
		// an entry without its own settings leaves them unset, to be inherited from its catalog
		assertEquals("r2", catalog.getEntry(1).getName());
		// -1 and a null time zone mean the setting is unset.
		assertEquals(-1, catalog.getEntry(1).getTimeStampCheckDepth());
		assertNull(catalog.getEntry(1).getTimeZone());

		assertEquals(1, catalog.getNumCatalogs());
		CatalogDownload site = catalog.getCatalog(0);
		assertEquals("siteA", site.getName());
		assertEquals(CatalogDownload.SOURCE_SERIAL, site.getDownloadType());
		// At parse time a nested catalog does not take its parent's settings: siteA has its own
		// strategy, but no time zone or depth.
		assertNull(site.getTimeZone());
		assertEquals(-1, site.getTimeStampCheckDepth());
		assertEquals("deep", site.getCatalog(0).getName());
		// A catalog with no downloadStrategy value reads as SOURCE_UNKNOWN.
		assertEquals(CatalogDownload.SOURCE_UNKNOWN, site.getCatalog(0).getDownloadType());
	}

	@Test
	public void badDocumentsThrowWithAMessage() throws Exception {
		assertParseFails("not xml", "Not an XML document");
		assertParseFails("<XCEDE xmlns='http://www.xcede.org/xcede-2'/>", "No XCEDE 2 catalog");
		// Without the xmlns the catalog element is in no namespace and is not found.
		assertParseFails("<XCEDE><catalog name='c'/></XCEDE>", "No XCEDE 2 catalog");
		assertParseFails("<XCEDE xmlns='http://www.xcede.org/xcede-2'><catalog><entryList><entry name='e'/></entryList></catalog></XCEDE>",
				"Entry 'e' has no uri");
		// The space inside the uri is illegal URI syntax.
		assertParseFails("<XCEDE xmlns='http://www.xcede.org/xcede-2'><catalog><entryList><entry name='e'><uri>gsiftp://h/a b</uri>"
				+ "</entry></entryList></catalog></XCEDE>", "Entry 'e' has an unusable uri");
	}

	static void assertParseFails(String xml, String message) throws Exception {
		try {
			parse(xml);
			// fail throws an AssertionError, which is not an Exception, so the catch below never
			// hides a parse that should have failed.
			fail("parsed: " + xml);
		}
		catch (Exception e) {
			// The actual message becomes the assertion text, so a mismatch shows what was thrown.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
