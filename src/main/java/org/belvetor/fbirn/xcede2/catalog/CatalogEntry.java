package org.belvetor.fbirn.xcede2.catalog;

import java.net.URI;

/**
 * One entry of an XCEDE 2 catalog: a named URI; subclasses keep the metadata they use.
 */
public class CatalogEntry {
	URI _url = null;
	String _name = null;

	public CatalogEntry() {
	}
	public CatalogEntry(URI url, String name) {
		_url = url;
		_name = name;
	}

	public URI getURL() {
		return _url;
	}
	public String getName() {
		return _name;
	}

	/**
	 * Called by the parser for each metadata value; a plain entry keeps none, subclasses turn the
	 * text into typed fields.
	 */
	protected void addMetaFieldString(String mfname, String mfvalue) {
	}
}
