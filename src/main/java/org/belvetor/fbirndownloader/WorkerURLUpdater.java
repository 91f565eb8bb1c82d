package org.belvetor.fbirndownloader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WorkerURLUpdater extends WorkerDownloadFromURL implements
		PropertyChangeListener {

	private static Log _logger = LogFactory.getLog(MainFrame.class.getName());

	private CatalogEntryDownload _entry = null;

	private File _dest = null;

	private CredentialManager _credman = null;

	private boolean _updateOnly = false;

	private boolean _dryRun = false;

	private TimeZone _remoteTimeZone = null;

	private int _timeStampCheckDepth = -1;
	
	private WorkerDownloadFromCatalog _parentWorker;
	
	private double _parentProgressAmount = -1.0;

	private boolean _selfCancel = false;
	
	private double _lastProgress = -1;

	WorkerURLUpdater(CatalogEntryDownload entry, File dest,
			CredentialManager credman, boolean updateOnly, boolean dryRun,
			TimeZone remoteTimeZone, int timeStampCheckDepth, WorkerDownloadFromCatalog parentWorker, double parentProgressAmount) {
		// The same arguments are also kept in fields below. A SwingWorker runs only once, so
		// prepareForRestart needs them to build a fresh copy.
		super(entry.getURL(), dest, credman, updateOnly, dryRun,
				remoteTimeZone, timeStampCheckDepth);
		
		_logger.debug("WorkerURLUpdater: URI "+entry.getURL().toString()+" allotted "+parentProgressAmount+"/100.0 of parent progress");

		_entry = entry;
		_dest = dest;
		_credman = credman;
		_updateOnly = updateOnly;
		_dryRun = dryRun;
		_remoteTimeZone = remoteTimeZone;
		_timeStampCheckDepth = timeStampCheckDepth;

		_parentWorker = parentWorker;
		_parentProgressAmount = parentProgressAmount;
		_lastProgress = -1.0;

		// start off with refresh and cancel disabled
		if (_entry.getCancelButton() != null) {
			_entry.getCancelButton().setEnabled(false);
		}
		if (_entry.getRefreshButton() != null) {
			_entry.getRefreshButton().setEnabled(false);
		}
	}

	private void prepareForRestart() {

		if (_entry.getRefreshButton() != null) {
			
			// The new copy waits in the idle queue and moves to the task list only when refresh is
			// clicked.
			final WorkerURLUpdater worker = new WorkerURLUpdater(_entry, _dest, _credman,
					_updateOnly, _dryRun, _remoteTimeZone,
					_timeStampCheckDepth, _parentWorker, _parentProgressAmount);
			
			// put a copy of this worker back in the parent worker's idle task queue
			synchronized (_parentWorker._idletasks) {
				_parentWorker._idletasks.add(worker);
			}

			// carry over the progress from last time
			worker._lastProgress = this._lastProgress;

			// create a new action listener for the refresh / "retry" button
			_entry.getRefreshButton().addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							_entry.getRefreshButton().setEnabled(false);

							// get rid of this refresh action listener
							ActionListener[] listeners = _entry
									.getRefreshButton().getActionListeners();
							for (int i = 0; i < listeners.length; i++) {
								_entry.getRefreshButton()
										.removeActionListener(listeners[i]);
							}

							// get rid of this fresh worker from the idle task
							// list and put it on the task list from the parent
							// worker
							synchronized (_parentWorker._idletasks) {
								// Both lists are held while the worker moves, so code that locks
								// them never sees it in both lists or in neither.
								synchronized (_parentWorker._tasks) {
									_parentWorker._idletasks.remove(worker);
									_parentWorker._tasks.add(worker);
								}
							}

							// start
							Executors.newCachedThreadPool().execute(worker);
						}
					});

			_entry.getRefreshButton().setEnabled(true);
		}
	}

	void actionCancel(ActionEvent evt) {
		// disable button to prevent repeated cancellations
		_entry.getCancelButton().setEnabled(false);

		// get rid of the action listeners
		ActionListener[] listeners = _entry.getCancelButton()
				.getActionListeners();
		for (int i = 0; i < listeners.length; i++) {
			_entry.getCancelButton().removeActionListener(listeners[i]);
		}

		// cancel, and make note that it was ourself who canceled the thread
		// (versus some other worker we were running under)
		_selfCancel = true;
		// done() reads _selfCancel to choose between a retry and cleanup, so the flag is set
		// before cancel(true).
		this.cancel(true);
	}

	@Override
	protected void cleanup(boolean error) {
		super.cleanup(error);

		// if this is a self-cancel (user clicked the cancel button) then leave
		// the controls as they are
		if (_selfCancel) {
			// A user cancel is handled in done() by re-arming the refresh button, so the controls
			// are not reset here.
			return;
		}

		// turn off progress bar
		if (_entry.getProgressBar() != null) {
			_entry.getProgressBar().setIndeterminate(false);
		}

		// disable the cancel and refresh buttons
		if (_entry.getCancelButton() != null) {
			_entry.getCancelButton().setEnabled(false);
		}
		if (_entry.getRefreshButton() != null) {
			_entry.getRefreshButton().setEnabled(false);
		}
	}

	@Override
	protected void process(List<ProgressUpdate> chunks) {
		// don't process if we have been canceled
		if (isCancelled()) {
			return;
		}

		// super process
		super.process(chunks);

		// update chunks
		for (int i = 0; i < chunks.size(); i++) {
			ProgressUpdate update = chunks.get(i);

			// set message
			if (_entry.getMessageLabel() != null && (update.getMessage() != null
					|| update.getSubMessage() == null)) {
				String msg = update.getMessage();
				_entry.getMessageLabel().setText((msg == null ? " " : msg));
			}

			// set sub message
			if (_entry.getSubMessageLabel() != null) {
				String msg = update.getSubMessage();
				_entry.getSubMessageLabel().setText((msg == null ? " " : msg));
			}

			// bubble the message up
			if (update.getMessage() != null) {
				// A progress of 0.0 forwards only the text and adds nothing to the parent's total.
				_parentWorker.sendUpdate(new ProgressUpdate(((_entry.getName() == null ? "" : _entry.getName()) + " | "+ update.getMessage()), 0.0));
			}
			
		}
	}

	@Override
	public Void doInBackground() throws CanceledException, GridFTPException {

		// the buttons, their listeners and the progress bar are set up on the event thread
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// set up new cancel action listener
					if (_entry.getCancelButton() != null) {
						_entry.getCancelButton().addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								actionCancel(evt);
							}
						});
					}

					// enable / disable buttons as appropriate
					if (_entry.getCancelButton() != null) {
						_entry.getCancelButton().setEnabled(true);
					}
					if (_entry.getRefreshButton() != null) {
						_entry.getRefreshButton().setEnabled(false);
					}

					// reset progress bar
					if (_entry.getProgressBar() != null) {
						WorkerURLUpdater.this.addPropertyChangeListener(new ProgressBarListener(_entry
								.getProgressBar()));
						_entry.getProgressBar().setIndeterminate(true);
					}
					// Registered so this worker sees its own "state" and "progress" events in propertyChange.
					WorkerURLUpdater.this.addPropertyChangeListener(WorkerURLUpdater.this);
				}
			});
		} catch (InterruptedException e) {
			throw new CanceledException("Operation canceled.", e);
		} catch (InvocationTargetException e) {
			throw new GridFTPException("Error setting up the entry's controls", e);
		}

		// publish waiting...
		publish(new ProgressUpdate("Waiting...", 0.0));

		return super.doInBackground();
	}

	@Override
	public void done() {

		try {

			get();
			cleanup(false);

		} catch (InterruptedException e) {
			// ignored
		} catch (ExecutionException e) {

			// clean up only if the failure was a cancellation from within
			if (e.getCause() != null
					&& e.getCause().getClass() == CanceledException.class) {
				cleanup(false);
			}

		} catch (CancellationException e) {
			if (isCancelled()) {
				if (_selfCancel) {
					// enable the retry button and ensure nothing else processes
					prepareForRestart();
				} else {
					// take action for not self-cancellation
					cleanup(true);
				}
			}
		}
	}

	// *** propertychangelistener interface implementation
	public void propertyChange(PropertyChangeEvent evt) {

		String propName = evt.getPropertyName();

		if ("state".equals(propName)
				&& evt.getNewValue() == SwingWorker.StateValue.DONE) {

			// final state
			Throwable result = null;
			try {

				get();

			} catch (InterruptedException e) {

				// An interruption and a cancellation both show the same "Operation canceled."
				// text.
				result = new CanceledException("Operation canceled.");

			} catch (ExecutionException e) {

				result = e.getCause();

			} catch (CancellationException e) {

				result = new CanceledException("Operation canceled.");
			}

			if (_entry.getMessageLabel() != null) {
				if (result == null) {
					_entry.getMessageLabel().setText("Completed.");
				} else {
					_entry.getMessageLabel().setText("ERR: "
							+ result.getMessage());
				}
			}
			if (_entry.getSubMessageLabel() != null) {
				_entry.getSubMessageLabel().setText(" ");
			}
			
		} else if (propName.equals("progress")) {
			
			// pipe our own progress up to the parent worker so it can
			// increment its overall progress
			int val = (Integer)evt.getNewValue();
			
			_logger.debug("WorkerURLUpdater: URI "+_entry.getURL().toString()+" reporting "+val+"/100.0 progress");
			
			// -1 means nothing has been reported yet. After that, an event that repeats the
			// previous value sends nothing to the parent.
			if (_lastProgress == -1 || (val - _lastProgress != 0)) {
			
				// Converts this worker's 0–100 progress into a share of the parent's total. Only
				// the change since the last event is sent, so the parent can add it up. For
				// example, with a share of 20.0, a first event of 50 sends 50 * 0.2 = 10. A later
				// 75 sends (75 - 50) * 0.2 = 5. Reaching 100 adds up to exactly 20.
				double parentincval = ( _lastProgress == -1 ? val : (val - _lastProgress) ) * ( _parentProgressAmount / 100.0 );
				if (_lastProgress == -1) {
					_logger.debug("WorkerURLUpdater:   reporting incremental progress of " + val + " * ( " + _parentProgressAmount + " / 100.0) = "+parentincval+" to parent");
				} else {
					_logger.debug("WorkerURLUpdater:   reporting incremental progress of (" + val + " - " + _lastProgress + ") * ( " + _parentProgressAmount + " / 100.0) = "+parentincval+" to parent");
				}
				_parentWorker.sendUpdate(new ProgressUpdate(null,
						parentincval));
				
			}

			// Stored on every event, changed or not, so the next difference is taken from the
			// latest value.
			_lastProgress = val;

		}
	}

}
