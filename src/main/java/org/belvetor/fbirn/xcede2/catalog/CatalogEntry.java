package org.belvetor.fbirn.xcede2.catalog;

import java.net.URI;
import java.util.HashMap;

/**
 * One entry of an XCEDE 2 catalog: a named URI with its metadata.
 */
public class CatalogEntry {
	URI _url = null;
	String _name = null;
	private HashMap<String, Object> _metaFields = new HashMap<String, Object>();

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

	public void addMetaField(String name, Object value) {
		_metaFields.put(name, value);
	}

	/**
	 * Called by the parser for each metadata value; subclasses turn the text into typed fields.
	 */
	protected void addMetaFieldString(String mfname, String mfvalue) {
		addMetaField(mfname, mfvalue);
	}
}
