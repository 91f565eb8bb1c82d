/*
 * A catalog entry that keeps its own time zone and timestamp check depth in plain fields rather
 * than in metafields. The values come either from the full constructor or from string metafields.
 * The entry also holds the Swing widgets that show its download: a progress bar, a message and a
 * submessage label, and cancel and refresh buttons. All of these stay null until their setters are
 * called.
 */
package org.belvetor.fbirndownloader;

import java.net.URI;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.belvetor.fbirn.xcede2.catalog.CatalogEntry;

public class CatalogEntryDownload extends CatalogEntry {
	private static Log _logger = LogFactory.getLog(CatalogEntryDownload.class.getName());

	private JProgressBar _progbar = null;
	private JLabel _messageLabel = null;
	private JLabel _submessageLabel = null;
	private JButton _cancelButton = null;
	private JButton _refreshButton = null;
	
	private TimeZone _timezone;
	/**
	 * -1 unless a depth is passed to the constructor, set, or parsed from a metafield.
	 */
	private int _timeStampCheckDepth = -1;
	
	/**
	 * Package-private so that CatalogDownload.getNewEntry can create entries; the time zone starts
	 * null and the depth starts at -1.
	 */
	CatalogEntryDownload() {
		super();
	}
	CatalogEntryDownload(URI url, String name, TimeZone timezone, int timeStampCheckDepth) {
		super(url, name);
		_timezone = timezone;
		_timeStampCheckDepth = timeStampCheckDepth;
	}


	//remaining metafields are ignored
	protected void addMetaFieldString(String mfname, String mfvalue) throws IllegalArgumentException {
		// Logging happens before the null check, so a null value is logged and then dropped.
		// NumberFormatException is a subclass of IllegalArgumentException, so it fits the throws
		// clause.
		_logger.debug("CatalogEntryDownload.addMetaField:     adding name='" + mfname + "' value='" + mfvalue + "'");
		if (mfvalue == null) return;
		
		// Unknown zone IDs become GMT, and a non-numeric depth throws NumberFormatException.
		if ("timeZone".equals(mfname))
			_timezone = TimeZone.getTimeZone(mfvalue);
		else if ("timeStampCheckDepth".equals(mfname))
			_timeStampCheckDepth = Integer.parseInt(mfvalue);
	}
	public TimeZone getTimeZone() {
		return _timezone;
	}
	public void setTimeZone(TimeZone timezone) {
		_timezone = timezone;
	}
	
	public int getTimeStampCheckDepth() {
		return _timeStampCheckDepth;
	}
	public void setTimeStampCheckDepth(int timeStampCheckDepth) {
		_timeStampCheckDepth = timeStampCheckDepth;
	}

	/**
	 * The widget getters return null until the matching setter has been called.
	 */
	public JProgressBar getProgressBar() {
		return _progbar;
	}
	public void setProgressBar(JProgressBar progbar) {
		_progbar = progbar;
	}
	public JLabel getMessageLabel() {
		return _messageLabel;
	}
	public void setMessageLabel(JLabel label) {
		_messageLabel = label;
	}
	public JLabel getSubMessageLabel() {
		return _submessageLabel;
	}
	public void setSubMessageLabel(JLabel label) {
		_submessageLabel = label;
	}

	public JButton getCancelButton() {
		return _cancelButton;
	}
	public void setCancelButton(JButton button) {
		_cancelButton = button;
	}
	
	public JButton getRefreshButton() {
		return _refreshButton;
	}
	public void setRefreshButton(JButton button) {
		_refreshButton = button;
	}

}
