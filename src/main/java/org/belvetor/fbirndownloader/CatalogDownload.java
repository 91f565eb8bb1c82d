/*
 * Extends Catalog so that download settings are kept as catalog metafields: the download strategy,
 * the time zone and the timestamp check depth. Their getters fall back to SOURCE_UNKNOWN, null and
 * -1 when a field is absent. The factory overrides make the base class build CatalogDownload
 * children and CatalogEntryDownload entries, and the casts in getCatalog and getEntry depend on
 * that. The class also holds a Swing panel and border, and it disables the panel when a
 * SwingWorker it listens to reports the DONE state.
 */
package org.belvetor.fbirndownloader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.TimeZone;

import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.belvetor.fbirn.xcede2.catalog.Catalog;
import org.belvetor.fbirn.xcede2.catalog.CatalogEntry;

public class CatalogDownload extends Catalog implements PropertyChangeListener {
	private static Log _logger = LogFactory.getLog(CatalogDownload.class.getName());

	/**
	 * Metafield keys, and the only names addMetaFieldString accepts; any other name is silently
	 * ignored.
	 */
	private static final String KEY_DOWNLOAD_STRATEGY = "downloadStrategy";
	private static final String KEY_TIME_ZONE = "timeZone";
	private static final String KEY_TIMESTAMP_CHECK_DEPTH = "timeStampCheckDepth";
	/**
	 * Values stored under the strategy key. The string "serial" maps to 1, "parallel" maps to 2,
	 * and every other string maps to 0.
	 */
	public static final int SOURCE_UNKNOWN = 0;
	public static final int SOURCE_SERIAL = 1;
	public static final int SOURCE_PARALLEL = 2;
	
	javax.swing.JPanel _panel;	//panel displaying this catalog & download status/button
	TitledBorder _border = null;

	public CatalogDownload(int downloadtype, String name, File file) throws Exception {
		super(name, file);
		// a strategy read from the file wins over the argument
		if (!hasMetaField(KEY_DOWNLOAD_STRATEGY))
			setDownloadType(downloadtype);
	}	
	public CatalogDownload(int downloadtype, String name) {
		super(name);
		setDownloadType(downloadtype);
	}
	/**
	 * Leaves the strategy at SOURCE_UNKNOWN and the name null; getNewCatalog relies on this
	 * constructor.
	 */
	public CatalogDownload() {
		this(SOURCE_UNKNOWN, null);
	}
	
	@Override
	public CatalogDownload getCatalog(int index) {
		return (CatalogDownload)super.getCatalog(index);
	}
	@Override
	public CatalogEntryDownload getEntry(int index) {
		return (CatalogEntryDownload)super.getEntry(index);
	}

	public int getDownloadType() {
		return hasMetaField(KEY_DOWNLOAD_STRATEGY) ? (Integer)getMetaField(KEY_DOWNLOAD_STRATEGY) : SOURCE_UNKNOWN;
	}
	public void setDownloadType(int type) {
		addMetaField(KEY_DOWNLOAD_STRATEGY, new Integer(type));
	}

	public TimeZone getTimeZone() {
		return hasMetaField(KEY_TIME_ZONE) ? (TimeZone)getMetaField(KEY_TIME_ZONE) : null;
	}
	public void setTimeZone(TimeZone timezone) {
		addMetaField(KEY_TIME_ZONE, timezone);
	}
	
	public int getTimeStampCheckDepth() {
		// Returns -1 when no depth has been stored.
		return hasMetaField(KEY_TIMESTAMP_CHECK_DEPTH) ? (Integer)getMetaField(KEY_TIMESTAMP_CHECK_DEPTH) : -1;
	}
	public void setTimeStampCheckDepth(int timeStampCheckDepth) {
		addMetaField(KEY_TIMESTAMP_CHECK_DEPTH, timeStampCheckDepth);
	}

	public javax.swing.JPanel getPanel() {
		return _panel;
	}
	public void setPanel(javax.swing.JPanel panel) {
		_panel = panel;
	}
	public TitledBorder getBorder() {
		return _border;
	}
	public void setBorder(TitledBorder border) {
		_border = border;
	}
	@Override
	protected CatalogEntry getNewEntry() {
		return new CatalogEntryDownload();
	}
	@Override
	protected Catalog getNewCatalog() {
		return new CatalogDownload();
	}

	//utility method to deal with the string metafield values
	public void addMetaFieldString(String mfname, String mfvalue) {
		// A null value is dropped without logging and leaves any metafield already stored
		// untouched.
		if (mfvalue == null) return;

		_logger.debug("CatalogDownload.addMetaField:     adding name='" + mfname + "' value='" + mfvalue + "'");

		// The match is case-sensitive, so "parallel" gives 2 but "Parallel" falls through and
		// gives SOURCE_UNKNOWN (0).
		if (KEY_DOWNLOAD_STRATEGY.equals(mfname)) {
			if (mfvalue.equals("serial"))
				super.addMetaField(mfname, new Integer(SOURCE_SERIAL));
			else if (mfvalue.equals("parallel"))
				super.addMetaField(mfname, new Integer(SOURCE_PARALLEL));
			else
				super.addMetaField(mfname, new Integer(SOURCE_UNKNOWN));
		}
		else if (KEY_TIME_ZONE.equals(mfname))
			super.addMetaField(mfname, TimeZone.getTimeZone(mfvalue));
		else if (KEY_TIMESTAMP_CHECK_DEPTH.equals(mfname))
			super.addMetaField(mfname, Integer.parseInt(mfvalue));
	}

	/**
	 * Reacts only to the worker's "state" property reaching DONE; progress events and the other
	 * states are ignored, and a null panel is skipped.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		if ("state".equals(propName) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
			if (_panel != null)
				_panel.setEnabled(false);
		}
	}

}
