/*
 * Base for download workers: sendUpdate exposes SwingWorker's protected publish so a child can
 * queue updates into its parent's process; cleanup is an empty hook.
 */
package org.belvetor.fbirndownloader;

import javax.swing.SwingWorker;

public abstract class   WorkerProgressReporter extends SwingWorker<Void,ProgressUpdate>
{
    public void sendUpdate (ProgressUpdate upd)
    {
        publish(upd);
    }
    
    protected abstract Void doInBackground() throws CanceledException, GridFTPException;
    
    protected void cleanup(boolean canceled)
    {
        // do nothing; implement in subclasses
    }

}
