/*
 * Downloads one catalog as a Swing background worker, with one subtask per entry
 * (WorkerURLUpdater) and one per sub-catalog (another instance of this class), run either one at a
 * time or all at once. doInBackground may first add a titled panel; doDownload then builds the GUI
 * rows on the event thread, starts the subtasks, and polls the shared _tasks list until each has
 * finished, gathering their errors into one ExceptionCollection. Progress flows upward: updates
 * sent into this worker are summed by process into its 0-100 progress, and propertyChange turns
 * each change into a scaled increment for the parent. Error dialogs are shown only by a top-level
 * instance, in done.
 */
package org.belvetor.fbirndownloader;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerDownloadFromCatalog extends WorkerDownload implements PropertyChangeListener
{
    /**
     * Logs under MainFrame's class name, so output shares that logger's category and level
     * settings.
     */
    private static Log   _logger     = LogFactory.getLog(MainFrame.class.getName());
    private CatalogDownload _catalog      = null;         // catalog we're downloading
    private File            _dest         = null;         // local destination dir
    private JPanel          _topprogpanel = null;         // GUI panel
    private TitledBorder    _border       = null;
    private CredentialManager _credman    = null;         // passphrase manager
    private boolean         _updateOnly   = false;        // download only updated files (check timestamps)
    private WorkerProgressReporter _parentworker = null;       // if called from a worker, its parent (null if at top level)
    /**
     * Share of the parent's 0-100 progress that this whole catalog stands for; each progress
     * change is multiplied by it/100 before being sent up.
     */
    private double                 _parentProgressAmount = -1; // amount to report to parent
    /**
     * Last progress value seen in propertyChange; -1 means none yet, so the first change is sent
     * in full.
     */
    private double                 _lastprogress = -1;         // last progress reported by child
    /**
     * Running sum of incremental progress from process, capped at 100 before it becomes this
     * worker's progress.
     */
    private double                 _curprogress = 0;           // current transfer progress
    /**
     * Used in process: messages whose priority exceeds it are logged at info level when there is
     * neither a parent nor a panel.
     */
    private int             _logPriority  = 0;            // priority of low priority log messages
    /**
     * Every access is synchronized on the list itself, because doDownload's wait loops,
     * cancelTasks, and cleanup (also reached from done on the event thread) all touch it.
     */
    final ArrayList<WorkerProgressReporter> _tasks;// subtasks
    final ArrayList<WorkerProgressReporter> _idletasks;// idle subtasks


    /**
     * Worker thread for downloading a catalog file.
     *
     * @param catalog XCEDE Catalog file to download.
     * @param dest Destination directory for downloads.
     * @param progpanel Progress bar panel to use or null if none required.
     * @param border Border based on the catalog name, passed in so we can update it with messages.
     * @param credmanager Credential manager to use for grid transfers; may be null if none.
     * @param updateonly Only download file if it is more recent than existing one.
     * @param dryRun If true, print what would be done but don't do it.
     */
    WorkerDownloadFromCatalog(CatalogDownload catalog, File dest, JPanel progpanel, TitledBorder border,
            CredentialManager credmanager, boolean updateonly, boolean dryRun, WorkerProgressReporter parentworker,
            double parentProgressAmount)
    {
        super(dryRun);
        _catalog = catalog;
        _dest = dest;
        _topprogpanel = progpanel;
        _border = border;
        _credman = credmanager;
        _updateOnly = updateonly;
        _curprogress = 0;
        _parentworker = parentworker;
        _parentProgressAmount = parentProgressAmount;
        _tasks = new ArrayList<WorkerProgressReporter>();
        _idletasks = new ArrayList<WorkerProgressReporter>();
    }


    /**
     * Set the priority for log messages
     * 
     * @param priority Priority of low-priority log messages.
     *
     */
    public void setLoggingPriority(int priority)
    {
        _logPriority = priority;
    }


    /**
     * Swing thread-safe utility class to add a catalog panel to the GUI.
     */
    private class AddCatalogPanel implements Runnable
    {
        /**
         * The caller runs this through invokeAndWait and reads _panel and _titledborder after it
         * returns, which is why they are fields rather than locals.
         */
        JPanel _parentpanel = null;
        String _title = null;
        JPanel _panel = null;
        TitledBorder _titledborder = null;

        AddCatalogPanel(JPanel parentpanel, String title)
        {
            _parentpanel = parentpanel;
            _title = title;
        }

        public void run()
        {
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            _panel = new JPanel(layout);
            // A null title becomes an empty border title.
            _titledborder = BorderFactory.createTitledBorder(_title == null ? "" : _title);
            _panel.setBorder(_titledborder);
            constraints.gridx = 0;
            // REMAINDER with horizontal fill and weight 1 makes each catalog panel span the full
            // width; gridy stays RELATIVE, so each lands below the component added before it.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            _parentpanel.add(_panel, constraints);
        }
    };


    /**
     * Swing thread-safe utility class to add a row for a progress bar to the GUI.
     */
    private class AddEntryProgressBar implements Runnable
    {
        JPanel _parentpanel = null;
        String _title = null;
        JProgressBar _progbar = null;
        JLabel _messageLabel = null;
        JLabel _submessageLabel = null;
        JButton _cancelButton = null;
        JButton _refreshButton = null;
        /**
         * Entry index; it picks the grid row in the parent panel and removes the top gap for row
         * 0.
         */
        int _rownum;

        AddEntryProgressBar(JPanel parentpanel, String title, int rownum)
        {
            _parentpanel = parentpanel;
            _title = title;
            _rownum = rownum;
        }

        public void run()
        {
            // Builds two cells in parent row _rownum: column 0 gets a panel with the name and bar
            // on its first line, the message spanning both columns on the second, and the
            // sub-message under the bar on the third; column 1 gets cancel above refresh.
            GridBagConstraints constraints = new GridBagConstraints();            
            JPanel panel = new JPanel(new GridBagLayout());
            constraints.gridx = 0;
            constraints.gridy = _rownum;
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // Rows after the first get 8 pixels of space above; the button panel gets the same gap
            // so both cells stay aligned.
            panel.setBorder(new EmptyBorder(_rownum == 0 ? 0 : 8, 0, 0, 0));
            _parentpanel.add(panel, constraints);

            constraints = new GridBagConstraints();
            JLabel label = new JLabel(_title == null ? "" : _title);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(label, constraints);

            _progbar = new JProgressBar();
            _progbar.setBorder(new EmptyBorder(0, 10, 0, 0));
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            panel.add(_progbar, constraints);

            // A single space rather than empty text gives the label a line's height before any
            // message arrives, keeping the row's height steady.
            _messageLabel = new JLabel(" ");
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.gridwidth = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            _messageLabel.setFont(new Font("Dialog", Font.PLAIN, 9));
            panel.add(_messageLabel, constraints);

            _submessageLabel = new JLabel(" ");
            constraints.gridx = 1;
            constraints.gridy = 2;
            // gridwidth goes back to 1 so the sub-message sits only in column 1, under the bar;
            // weightx 1 is still carried over from the bar.
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            _submessageLabel.setFont(new Font("Dialog", Font.PLAIN, 9));
            panel.add(_submessageLabel, constraints);

            _progbar.setStringPainted(true);
            // The bar starts indeterminate with its text painted; doDownload hands it to the entry
            // afterwards.
            _progbar.setIndeterminate(true);
            
            constraints = new GridBagConstraints();
            JPanel buttonpanel = new JPanel(new GridBagLayout());
            constraints.gridx = 1;
            constraints.gridy = _rownum;
            buttonpanel.setBorder(new EmptyBorder(_rownum == 0 ? 0 : 8, 0, 0, 0));
            _parentpanel.add(buttonpanel, constraints);

            constraints = new GridBagConstraints();
            _cancelButton = new JButton();
            // Icons are loaded from classpath resources; no listeners are attached here, the
            // buttons are handed to the entry.
            _cancelButton.setIcon(new ImageIcon(this.getClass().getResource("/org/belvetor/fbirndownloader/resources/cancel.png")));
            _cancelButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            constraints.gridx = 0;
            constraints.gridy = 0;
            buttonpanel.add(_cancelButton, constraints);
            _refreshButton = new JButton();
            _refreshButton.setIcon(new ImageIcon(this.getClass().getResource("/org/belvetor/fbirndownloader/resources/refresh.png")));
            _refreshButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            constraints.gridx = 0;
            constraints.gridy = 1;
            buttonpanel.add(_refreshButton, constraints);
        }
    };


    /**
     * Runs on the event thread with updates batched from publish, including those pushed in
     * through sendUpdate. Each update's incremental progress is added to _curprogress, and any
     * text is prefixed with this catalog's name.
     */
    @Override
    protected void process (List<ProgressUpdate> chunks)
    {
        for (int i = 0; i < chunks.size(); i++)
        {
            ProgressUpdate update = chunks.get(i);

            double    incprog = update.getIncrementalProgress();
            _logger.debug("WorkerDownloadFromCatalog: catalog '" + _catalog.getName() +
                    "' processing incremental progress " + incprog + " (current progress " + _curprogress +
                    ") message='" + update.getMessage());
            _curprogress += incprog;
            if (update.getMessage() != null || update.getSubMessage() != null)
            {
                // Example: catalog "B" with message "x.nii" and sub-message "3 MB" gives "B |
                // x.nii [3 MB]"; when B forwards it, parent "A" makes it "A | B | x.nii [3 MB]". A
                // null message is rendered as "null".
                String msg = (_catalog == null ? "" : _catalog.getName()) + " | " + update.getMessage() +
                (update.getSubMessage() == null ? "" : " [" + update.getSubMessage() + "]");
                if (_parentworker != null)
                {
                    // Messages bubble up to the top-level worker, which does the logging; progress
                    // reaches the parent separately through propertyChange.
                    _parentworker.sendUpdate(new ProgressUpdate(msg, null, 0.0, update.getPriority()));
                }
                else if (_parentworker == null)
                {
                    // With no parent, only a run without a panel logs high-priority messages at
                    // info; with a panel everything goes to debug.
                    if (_topprogpanel == null && update.getPriority() > _logPriority)
                        _logger.info(msg);
                    else
                        _logger.debug(msg);
                }
            }
        }
        // setProgress accepts only 0..100, so the sum is capped; the rounding then turns 33.5 into
        // 34 and 33.4 into 33.
        if (_curprogress > 100)
            _curprogress = 100;
        setProgress((int) Math.floor(_curprogress + 0.5));
    }


    /**
     * Sub-catalog workers are registered as listeners on themselves in doDownload. A DONE state
     * marks the border title with the failure, and a progress change is passed on to the parent as
     * a scaled increment.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String propName = evt.getPropertyName();
        if ("state".equals(propName) && (evt.getNewValue() == SwingWorker.StateValue.DONE))
        {
            // The state is DONE, so get() does not block; it rethrows whatever ended the
            // background work, and that is mapped to the Throwable to show.
            Throwable result = null;
            try
            {
                get();
            }
            catch (InterruptedException e)
            {
                result = new CanceledException("Operation canceled.");
            }
            catch (ExecutionException e)
            {
                // For an ExecutionException the real error is its cause, such as the
                // GridFTPException or CanceledException thrown by doInBackground.
                result = e.getCause();
            }
            catch (CancellationException e)
            {
                result = new CanceledException("Operation canceled.");
            }
            if (_border != null && (result != null))
            {
                String title = _border.getTitle();

                // An earlier " (ERR: ...)" suffix is cut first, so a new failure replaces the old
                // text: "Scans (ERR: a)" followed by failure b becomes "Scans (ERR: b)".
                int errind = title.indexOf(" (ERR: ");
                if (errind != -1)
                    title = title.substring(0, errind);
                title += " (ERR: " + result.getMessage() + ")";
                
                _border.setTitle(title);
             }
        }
        else if (propName.equals("progress"))
        {
            int val = (Integer) evt.getNewValue();

            _logger.debug("WorkerDownloadFromCatalog: catalog '" + _catalog.getName() +
                "' got progress " + val + " (last progress " + _lastprogress + ")");

            // Sends only on the first event or when the value actually changed.
            if (_lastprogress == -1 || (val - _lastprogress != 0))
            {
                // Example: with _parentProgressAmount 25, a first progress of 40 reports 40 * 0.25
                // = 10; a later 100 reports (100 - 40) * 0.25 = 15, so the parent receives 25 in
                // total.
                double parentincval = ((_lastprogress == -1) ? val : (val - _lastprogress))
                    * (_parentProgressAmount / 100.0);
    
                if (_lastprogress == -1)
                    _logger.debug("WorkerDownloadFromCatalog:   reporting incremental progress of " + val +
                            " * ( " + _parentProgressAmount + " / 100.0) = " +
                            parentincval + " to parent");
                else
                    _logger.debug("WorkerDownloadFromCatalog:   reporting incremental progress of (" + val +
                            " - " + _lastprogress + ") * ( " + _parentProgressAmount + " / 100.0) = " +
                            parentincval + " to parent");
                // The increment is published into the parent, whose process adds it to the
                // parent's own _curprogress.
                _parentworker.sendUpdate(new ProgressUpdate(null, parentincval));
            }
            _lastprogress = val;
        }
    }


    /**
     * cancel(true) may interrupt a running subtask's thread; finished subtasks already removed
     * from the list are not reached.
     */
    void cancelTasks()
    {
        synchronized (_tasks)
        {
            _logger.debug("Canceling " + _tasks.size() + " subtasks for catalog '" +
                    _catalog.getName() + "'.");
            for (int i = 0; i < _tasks.size(); i++)
            {
                _tasks.get(i).cancel(true);
            }
        }
    }


    /**
     * Starts and waits for all entries and subcatalogs of the catalog. Download type
     * SOURCE_PARALLEL runs them in parallel; any other value runs them one at a time. Subtask
     * errors are thrown together as one ExceptionCollection only after every subtask has finished,
     * while a CanceledException aborts at once.
     */
    void doDownload(CatalogDownload catalog) throws InvocationTargetException, CanceledException,
            ExceptionCollection
    {
        int        numentries = catalog.getNumEntries();
        int        numcatalogs = catalog.getNumCatalogs();
        int        downloadtype = catalog.getDownloadType();
        TimeZone   remoteTimeZone = catalog.getTimeZone();
        int        timeStampCheckDepth = catalog.getTimeStampCheckDepth();
        double     subfrac = 0;

        // An empty catalog counts as finished at once, which also keeps progressChunk from
        // dividing by zero.
        if (numentries + numcatalogs <= 0)
        {
            setProgress(100);
            return;
        }

        ExceptionCollection result = new ExceptionCollection();
        try
        {
            // Rows are only built when the catalog has a panel; invokeAndWait blocks this
            // background thread until each component exists, so the widget fields can be read
            // right after.
            if (catalog.getPanel() != null)
            {
                for (int i = 0; i < numentries; i++)
                {
                    CatalogEntryDownload entry = catalog.getEntry(i);
                    AddEntryProgressBar invokee = new AddEntryProgressBar(catalog.getPanel(),
                            entry.getName(), i);
                    SwingUtilities.invokeAndWait(invokee);

                    if (downloadtype != CatalogDownload.SOURCE_PARALLEL)
                    {
                        // In serial mode each entry's bar starts disabled.
                        SwingUtilities.invokeAndWait(() -> invokee._progbar.setEnabled(false));
                    }
                    entry.setProgressBar(invokee._progbar);
                    entry.setMessageLabel(invokee._messageLabel);
                    entry.setSubMessageLabel(invokee._submessageLabel);
                    entry.setCancelButton(invokee._cancelButton);
                    entry.setRefreshButton(invokee._refreshButton);
                }
                for (int i = 0; i < numcatalogs; i++)
                {
                    CatalogDownload subcat = catalog.getCatalog(i);
                    AddCatalogPanel invokee = new AddCatalogPanel(catalog.getPanel(), subcat.getName());
                    SwingUtilities.invokeAndWait(invokee);
                    
                    // Each sub-catalog keeps its panel and border, which are passed to its worker
                    // below so it can add its own rows and show its errors in its title.
                    subcat.setPanel(invokee._panel);
                    subcat.setBorder(invokee._titledborder);
                }
                // Packing on the event thread resizes the window for the new rows; the cast
                // requires the panel's top-level ancestor to be a JFrame.
                SwingUtilities.invokeAndWait(((JFrame) (catalog.getPanel().getTopLevelAncestor()))::pack);
            }

            // Each child gets an equal share of 100: 3 entries and 1 sub-catalog give 25 each,
            // passed to the child as its progress amount.
            double progressChunk = 100.0 / (numentries + numcatalogs);
            for (int i = 0; i < numentries; i++)
            {
                CatalogEntryDownload entry = catalog.getEntry(i);
                TimeZone   tz = entry.getTimeZone();

                // Timezone and timestamp depth fall back to the catalog's values only where the
                // entry leaves them unset (null, -1).
                if (remoteTimeZone != null && tz == null)
                    tz = remoteTimeZone;
                int tscd = entry.getTimeStampCheckDepth(); 
                if (tscd == -1 && timeStampCheckDepth != -1)
                    tscd = timeStampCheckDepth;

                // This worker is passed as the updater's parent reporter, with its share of
                // progress.
                WorkerURLUpdater worker = new WorkerURLUpdater(entry, _dest,
                        _credman, _updateOnly, _dryrun, tz, tscd, this, (1.0 * progressChunk));
                // The task is listed before it starts, so the wait loop and cancelTasks see it
                // from the beginning.
                synchronized (_tasks)
                {
                    _tasks.add(worker);
                }

                // SwingWorker is a Runnable, so executing it on a pool runs its background work
                // there; each subtask gets a newly created cached thread pool.
                Executors.newCachedThreadPool().execute(worker);
                if (catalog.getDownloadType() != CatalogDownload.SOURCE_PARALLEL)
                {
                    _logger.debug("Doing serial download of entry " + entry.getURL().toString());
                    try
                    {
                        // Serial mode blocks here until the entry ends; a CanceledException cause
                        // aborts the whole catalog, while other failures stay in _tasks and are
                        // gathered by the wait loop.
                        worker.get();
                        // The increment is 0 times the chunk, so nothing is added; the entry's
                        // share went to its constructor.
                        publish(new ProgressUpdate(null, (0.0 * progressChunk)));
                    }
                    catch (CancellationException e)
                    {
                        // the user canceled this entry; the wait loop below gathers it
                    }
                    catch (ExecutionException e)
                    {
                        Throwable ret = e.getCause();
                        if (ret != null && ret.getClass() == CanceledException.class)
                            throw (CanceledException) ret;
                    }
                } 
                else
                {
                    _logger.debug("Doing parallel download of entry " + entry.getURL().toString());
                }
            }

            for (int i = 0; i < numcatalogs; i++)
            {
                CatalogDownload subcat = catalog.getCatalog(i);
                // Defaults are written into the sub-catalog itself, so its own entries and deeper
                // sub-catalogs inherit them as well.
                if (remoteTimeZone != null && subcat.getTimeZone() == null)
                    subcat.setTimeZone(remoteTimeZone);
                if (timeStampCheckDepth != -1 && subcat.getTimeStampCheckDepth() == -1)
                    subcat.setTimeStampCheckDepth(timeStampCheckDepth);

                WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(subcat, _dest,
                        subcat.getPanel(), subcat.getBorder(), _credman, _updateOnly, _dryrun, this,
                        (1.0 * progressChunk));
                // Listening to itself makes the sub-worker's propertyChange forward its progress
                // to this worker and write errors into its own border.
                worker.addPropertyChangeListener(worker);

                synchronized (_tasks)
                {
                    _tasks.add(worker); // add subtask to the list
                }

                Executors.newCachedThreadPool().execute(worker);
                if (catalog.getDownloadType() != CatalogDownload.SOURCE_PARALLEL)
                {
                    _logger.debug("Doing serial download of catalog " + subcat.getName());
                    try
                    {
                        worker.get();
                        publish(new ProgressUpdate(null, (0.0 * progressChunk)));
                    }
                    catch (ExecutionException e)
                    {
                        Throwable ret = e.getCause();
                        if (ret != null && ret.getClass() == CanceledException.class)
                            throw (CanceledException) ret;
                    }
                } 
                else
                {
                    _logger.debug("Doing parallel download of catalog " + subcat.getName());
                }
            }

            _logger.debug("Catalog '" + _catalog.getName() + "' waiting for " + _tasks.size() +
                          " subtasks to complete.");
            // Polls every 250 ms until _tasks is empty, first checking whether this worker itself
            // was canceled.
            while (true)
            {
                if (this.isCancelled())
                {
                    // Thrown to reach the InterruptedException handler below, which cancels the
                    // subtasks and turns this into a CanceledException.
                    throw new InterruptedException("Catalog '" + _catalog.getName() + "' was canceled. " +
                            " Throwing interrupt...");
                }


                synchronized (_tasks)
                {
                    // i advances only when the task stays, because remove(i) shifts the next task
                    // into slot i.
                    for (int i = 0; i < _tasks.size();)
                    {
                        WorkerProgressReporter subworker = _tasks.get(i);

                        if (subworker.isDone())
                        {
                            _logger.debug("Catalog '" + _catalog.getName() + "' removing completed task " +
                                          i + " (" + (_tasks.size() - 1) + " tasks remaining)");
                            _tasks.remove(i);

                            Throwable subresult = null;
                            try
                            {
                                // The task is done, so get() returns at once and surfaces its
                                // outcome.
                                subworker.get();
                                if (catalog.getDownloadType() == CatalogDownload.SOURCE_PARALLEL)
                                {
                                    publish(new ProgressUpdate(null, (0.0 * progressChunk)));
                                }
                            }
                            catch (CancellationException e)
                            {
                                subresult = e;
                            }
                            catch (ExecutionException e)
                            {
                                subresult = e.getCause();
                                // A cancellation anywhere aborts the catalog immediately instead
                                // of being collected.
                                if (subresult != null && subresult.getClass() == CanceledException.class)
                                    throw (CanceledException) subresult;
                            }
                            _logger.debug("Task " + i + " return value is " + subresult);

                            if (subresult != null)
                            {
                                // Sub-catalog workers wrap their ExceptionCollection in a
                                // GridFTPException (see doInBackground), so those errors are
                                // flattened into this catalog's list; a user-canceled task adds
                                // its CancellationException as is.
                                if (subresult.getCause() != null && subresult.getCause().getClass() == ExceptionCollection.class)
                                {
                                    ArrayList<Throwable> errlist = ((ExceptionCollection) subresult.getCause()).getList();
                                    for (int err = 0; err < errlist.size(); err++)
                                        result.add(errlist.get(err));
                                } else
                                {
                                    result.add(subresult);
                                }
                            }
                        }
                        else
                        {
                            i++;
                        }
                    }
                    if (_tasks.isEmpty())
                        break;
                }

                try
                {
                    // Interrupts during the sleep are ignored; cancellation is noticed through
                    // isCancelled on the next pass.
                    Thread.sleep(250);
                }
                catch (InterruptedException e)
                {
                }
            }
        } 
        catch (InterruptedException e)
        {
            // Reached from the isCancelled check above or from an interrupted invokeAndWait.
            _logger.debug("Catalog '" + _catalog.getName() +
                          "' got interrupted.");
            cancelTasks();
            throw new CanceledException("Operation canceled.", e);
        }
        catch (CanceledException e)
        {
            // Only the top-level catalog cancels its subtasks here; a nested one rethrows, and the
            // exception reaches its parent through that parent's get().
            if (_parentworker == null)
            {
                _logger.debug("Catalog '" + _catalog.getName() +
                            "' got a CanceledException.");
                cancelTasks();
            }
            else
            {
                _logger.debug("Catalog '" + _catalog.getName() +
                        "' got a CanceledException.  Passing it up to parent.");
            }
            throw e;
        }
        finally
        {
            // Runs on every exit path: waits until each subtask still listed is done, calls its
            // cleanup and drops it; after a normal finish the list is already empty.
            while (true)
            {
                synchronized (_tasks)
                {
                    for (int i = 0; i < _tasks.size();)
                    {
                        WorkerProgressReporter subworker = _tasks.get(i);
                        if (subworker.isDone())
                        {
                            _logger.debug("(Dying) Catalog '" + _catalog.getName() +
                                          "' removing completed task " + i + " out of " + _tasks.size()+ "");
                            subworker.cleanup(false);
                            _tasks.remove(i);
                        }
                        else
                        {
                            i++;
                        }
                    }
                    if (_tasks.isEmpty())
                        break;
                }
                try
                {
                    Thread.sleep(250);
                }
                catch (InterruptedException e)
                {
                }
            }
            _logger.debug("All tasks for catalog '" + _catalog.getName() + "' completed.");
            cleanup(false); // shut down possibly running operations
        }

        // Errors are thrown only after every subtask has finished and been cleaned up.
        if (result.getList().isEmpty() == false)
        {
            _logger.debug("doDownload() returning " + result);
            throw result;
        }

        _logger.debug("doDownload() returning null");
    }


    /**
     * Only a top-level worker with a panel creates its own catalog panel; nested workers got
     * theirs from the parent's doDownload. CanceledException passes through unchanged, and every
     * other exception, including an ExceptionCollection, is wrapped in a GridFTPException, which
     * the parent's wait loop and done unwrap.
     */
    @Override
    protected Void doInBackground() throws CanceledException, GridFTPException
    {
        if (_parentworker == null && _topprogpanel != null)
        {
            AddCatalogPanel invokee = new AddCatalogPanel(_topprogpanel, _catalog.getName());
            try
            {
                // Interruption while adding the panel counts as a cancel; an exception inside run
                // becomes a GridFTPException.
                SwingUtilities.invokeAndWait(invokee);
            }
            catch (InterruptedException e)
            {
                throw new CanceledException("Operation canceled.", e);
            }
            catch (InvocationTargetException e)
            {
                throw new GridFTPException("Error adding panel", e);
            }
            
            _catalog.setPanel(invokee._panel);
        }

        setProgress(0);

        try
        {
            doDownload(_catalog);
            return null;
        }
        catch (CanceledException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GridFTPException("Error in download: " + e.getMessage(), e);
        }
    }


    /**
     * Passes cleanup on to each listed subtask and each idle one, holding each list's lock while
     * doing so.
     */
    @Override
    protected void cleanup(boolean error)
    {
        synchronized (_tasks)
        {
            if (_tasks != null)
            {
                for (int i = 0; i < _tasks.size(); i++)
                {
                    _tasks.get(i).cleanup(error);
                }
            }
        }

        synchronized (_idletasks)
        {
            if (_idletasks != null)
            {
                for (int i = 0; i < _idletasks.size(); i++)
                {
                    _idletasks.get(i).cleanup(error);
                }
            }
        }

    }


    /**
     * Runs on the event thread after the background work ends; nested workers return at once and
     * leave their errors to the parent's wait loop.
     */
    @Override
    public void done()
    {
        if (_parentworker != null)
            return; // wait for parent to do this

        // get rethrows the background failure, normally as an ExecutionException whose cause is
        // what doInBackground threw.
        try
        {
            get();
        }
        catch (Exception e)
        {
            _logger.debug("Download resulted in Exception '" + e.getClass().getCanonicalName() + "': " + e.getMessage());
            if (_topprogpanel != null)
            {
                // An ExecutionException holding a GridFTPException that wraps an
                // ExceptionCollection is shown as one tab per collected error, named "Error 0",
                // "Error 1" and so on.
                if (e.getCause() != null && e.getCause().getClass() == GridFTPException.class &&
                        e.getCause().getCause() != null && e.getCause().getCause().getClass() == ExceptionCollection.class)
                {
                    ExceptionCollection ec = (ExceptionCollection)e.getCause().getCause();
                    ArrayList<Throwable> errlist = ec.getList();
                    JTabbedPane tp = new JTabbedPane();
                    for (int i = 0; i < errlist.size(); i++)
                    {
                        JPanel panel = new JPanel(false);
                        _logger.debug(errlist.get(i).getMessage());
                        JLabel textpane = new JLabel(errlist.get(i).getMessage());
                        panel.setLayout(new GridLayout(1, 1));
                        panel.add(textpane);
                        tp.addTab("Error " + i, panel);
                    }

                    JOptionPane.showMessageDialog(_topprogpanel, tp);
                }
                else
                {
                    // Other failures get a plain dialog unless they are cancellations: a
                    // CancellationException from cancel, or an ExecutionException caused by
                    // CanceledException.
                    if (e.getClass() != CancellationException.class && 
                            (e.getClass() != ExecutionException.class || e.getCause() == null ||
                             e.getCause().getClass() != CanceledException.class))
                    {
                        JOptionPane.showMessageDialog(_topprogpanel, "Error getting result of download: \n" +
                                e.getMessage());
                    }
                }
            }
        }
        cleanup(false); // shut down possibly running operations
    }
}
