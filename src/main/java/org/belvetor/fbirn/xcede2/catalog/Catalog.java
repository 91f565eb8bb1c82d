/*
 * Reads an XCEDE 2 catalog document into a tree of catalogs, each holding metadata, entries and
 * nested catalogs. parseCatalogFile parses the file with namespace awareness and hands the first
 * catalog element to parseCatalog. parseCatalog walks only direct children in the XCEDE namespace:
 * first metadata values, then nested catalogs (recursively), then entries, each of which must
 * carry a uri. Subclasses hook in through addMetaFieldString and the getNewEntry/getNewCatalog
 * factories, so every level of the tree is built with their types.
 */
package org.belvetor.fbirn.xcede2.catalog;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XCEDE 2 catalog: metadata, entries and nested catalogs, filled from a catalog document.
 */
public class Catalog {
	/**
	 * Matched exactly against each element's namespace, so a document that omits this xmlns has no
	 * catalog element at all.
	 */
	public static final String XCEDE_NS = "http://www.xcede.org/xcede-2";

	private String _name = null;
	private ArrayList<CatalogEntry> _entries = new ArrayList<CatalogEntry>();
	private ArrayList<Catalog> _catalogs = new ArrayList<Catalog>();
	/**
	 * Keyed by the value's name attribute; when a name repeats, the later value replaces the
	 * earlier one.
	 */
	private HashMap<String, Object> _metaFields = new HashMap<String, Object>();

	public Catalog(String name) {
		_name = name;
	}
	public Catalog(String name, File file) throws Exception {
		_name = name;
		parseCatalogFile(file);
	}

	/**
	 * Fills this catalog from the document's first catalog element; a name given to the
	 * constructor wins over the document's.
	 */
	public void parseCatalogFile(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parser reports no namespace or local name, and neither
		// getElementsByTagNameNS nor children() would match anything.
		factory.setNamespaceAware(true);
		NodeList catalogs;
		try {
			// The search covers all descendants in document order, so nested catalogs match too,
			// but item(0) is always the outermost first one.
			catalogs = factory.newDocumentBuilder().parse(file).getElementsByTagNameNS(XCEDE_NS, "catalog");
		}
		catch (Exception e) {
			// Parse and I/O failures both land here, so a missing file is also reported under this
			// message.
			throw new Exception("Not an XML document: " + e.getMessage(), e);
		}
		if (catalogs.getLength() == 0)
			throw new Exception("No XCEDE 2 catalog element in " + file.getPath());
		parseCatalog((Element)catalogs.item(0));
	}

	private void parseCatalog(Element elem) throws Exception {
		// Nested catalogs are created with a null name, so they always take the name from their
		// element.
		if (_name == null)
			_name = nameOf(elem);
		// Direct children only, so metadata inside a nested catalog or entry never leaks into this
		// catalog.
		for (Element list : children(elem, "metadataList"))
			for (Element value : children(list, "value"))
				addMetaFieldString(value.getAttribute("name"), value.getTextContent().trim());
		for (Element list : children(elem, "catalogList"))
			for (Element sub : children(list, "catalog")) {
				Catalog catalog = getNewCatalog();
				catalog.parseCatalog(sub);
				_catalogs.add(catalog);
			}
		for (Element list : children(elem, "entryList"))
			for (Element sub : children(list, "entry")) {
				CatalogEntry entry = getNewEntry();
				entry._name = nameOf(sub);
				ArrayList<Element> uris = children(sub, "uri");
				// A missing uri becomes "", which new URI accepts as an empty relative URI, so the
				// empty check below is what rejects it; a malformed uri such as one containing a
				// space fails in the constructor first.
				String uri = uris.isEmpty() ? "" : uris.get(0).getTextContent().trim();
				try {
					entry._url = new URI(uri);
				}
				catch (URISyntaxException e) {
					throw new Exception("Entry '" + entry._name + "' has an unusable uri: " + e.getMessage(), e);
				}
				if (uri.isEmpty())
					throw new Exception("Entry '" + entry._name + "' has no uri");
				for (Element list2 : children(sub, "metadataList"))
					for (Element value : children(list2, "value"))
						entry.addMetaFieldString(value.getAttribute("name"), value.getTextContent().trim());
				// Entries and sub-catalogs parsed before a failing entry stay in this catalog when
				// the exception propagates.
				_entries.add(entry);
			}
	}

	private static String nameOf(Element elem) {
		// For example, <catalog ID='siteA'> gives "siteA", while name='Study 1' wins over
		// ID='study1'.
		return elem.hasAttribute("name") ? elem.getAttribute("name") : elem.getAttribute("ID");
	}

	private static ArrayList<Element> children(Element elem, String localName) {
		ArrayList<Element> retval = new ArrayList<Element>();
		// Text and comment nodes are skipped; matches are returned in document order.
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element && XCEDE_NS.equals(child.getNamespaceURI()) && localName.equals(child.getLocalName()))
				retval.add((Element)child);
		return retval;
	}

	public String getName() {
		return _name;
	}
	public int getNumEntries() {
		return _entries.size();
	}
	public CatalogEntry getEntry(int index) {
		return _entries.get(index);
	}
	public int getNumCatalogs() {
		return _catalogs.size();
	}
	public Catalog getCatalog(int index) {
		return _catalogs.get(index);
	}

	public void addMetaField(String name, Object value) {
		_metaFields.put(name, value);
	}
	public boolean hasMetaField(String name) {
		return _metaFields.containsKey(name);
	}
	public Object getMetaField(String name) {
		return _metaFields.get(name);
	}

	/**
	 * Called by the parser for each metadata value; subclasses turn the text into typed fields.
	 */
	protected void addMetaFieldString(String mfname, String mfvalue) {
		addMetaField(mfname, mfvalue);
	}

	/**
	 * The parser builds every child through these, so subclasses get children of their own type.
	 */
	protected CatalogEntry getNewEntry() {
		return new CatalogEntry();
	}
	protected Catalog getNewCatalog() {
		// A null name lets parseCatalog fill it in from the element.
		return new Catalog(null);
	}
}
