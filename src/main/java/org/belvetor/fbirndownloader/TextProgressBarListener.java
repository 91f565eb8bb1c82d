/*
 * Redraws a fixed-width text bar on stderr at each progress event; the leading carriage return
 * makes every redraw overwrite the same line. At the DONE state a newline ends the line, but only
 * if a bar was drawn, so a worker that never reports progress prints nothing.
 */
package org.belvetor.fbirndownloader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

/**
 * Draws a worker's "progress" as a one-line text bar on stderr; the line ends when the worker is
 * done.
 */
public class TextProgressBarListener implements PropertyChangeListener {
	private static final int WIDTH = 50;
	private String _title = null;
	private boolean _drawn = false;

	public TextProgressBarListener(String title) {
		_title = title;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName())) {
			int val = (Integer)evt.getNewValue();
			// Integer scaling: 37% gives 37*50/100 = 18 hashes, and 100% gives all 50.
			int filled = val * WIDTH / 100;
			StringBuilder bar = new StringBuilder("\r" + _title + " [");
			for (int i = 0; i < WIDTH; i++)
				bar.append(i < filled ? '#' : ' ');
			System.err.print(bar + "] " + val + "%");
			System.err.flush();
			_drawn = true;
		}
		else if (_drawn && "state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
			System.err.println();
		}
	}
}
