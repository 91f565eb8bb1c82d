package org.belvetor.fbirndownloader;

import java.util.ArrayList;

/**
 * Gathers the failures of a catalog's subtasks, so they can be thrown together.
 */
public class ExceptionCollection extends Exception {
	private ArrayList<Throwable> _list = new ArrayList<Throwable>();

	public void add(Throwable t) {
		_list.add(t);
	}
	public ArrayList<Throwable> getList() {
		return _list;
	}

	/**
	 * The messages of the collected failures, so the one that reports them names each.
	 */
	@Override
	public String getMessage() {
		StringBuilder msg = new StringBuilder();
		for (Throwable t : _list)
			msg.append(msg.length() == 0 ? "" : "; ").append(t.getMessage());
		return msg.toString();
	}
}
