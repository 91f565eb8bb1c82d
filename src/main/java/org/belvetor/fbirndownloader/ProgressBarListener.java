/*
 * Moves a JProgressBar to each "progress" value a SwingWorker fires; every other property change
 * is ignored.
 */
package org.belvetor.fbirndownloader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

/**
 * Shows a worker's "progress" on a progress bar.
 */
public class ProgressBarListener implements PropertyChangeListener {
	private JProgressBar _progbar = null;

	public ProgressBarListener(JProgressBar progbar) {
		_progbar = progbar;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName())) {
			// A bar that starts out indeterminate becomes determinate at the first value.
			_progbar.setIndeterminate(false);
			_progbar.setValue((Integer)evt.getNewValue());
		}
	}
}
