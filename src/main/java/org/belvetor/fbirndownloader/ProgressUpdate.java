/*
 * A value holder whose fields are set only by its three constructors and read through getters.
 * When a constructor leaves them out, the submessage stays null and the priority stays 0.
 */
package org.belvetor.fbirndownloader;

//progress message, submessage and progress increment reported by a worker
public class ProgressUpdate {
	private String _message = null;
	private String _submessage = null;
	private double _incrementalProgress = 0;
	private int _priority = 0;	//logging priority of this update

	ProgressUpdate(String message, double incrementalProgress) {
		_message = message;
		_incrementalProgress = incrementalProgress;
	}
	ProgressUpdate(String message, String submessage, double incrementalProgress) {
		_message = message;
		_submessage = submessage;
		_incrementalProgress = incrementalProgress;
	}
	ProgressUpdate(String message, String submessage, double incrementalProgress, int priority) {
		_message = message;
		_submessage = submessage;
		_incrementalProgress = incrementalProgress;
		_priority = priority;
	}
	
	public String getMessage() {
		return _message;
	}
	public String getSubMessage() {
		return _submessage;
	}
	/**
	 * Returned exactly as given; no range is enforced, so zero or negative increments pass through
	 * unchanged.
	 */
	public double getIncrementalProgress() {
		return _incrementalProgress;
	}
	public int getPriority() {
		return _priority;
	}
}
