package org.belvetor.fbirndownloader;

import java.awt.Component;
import java.io.File;
import java.net.URI;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.belvetor.fbirn.xcede2.catalog.Catalog;

/**
 * Downloads one URL. gsiftp URIs go through the grid transfer path with credentials, time zone and
 * update checks; any other scheme uses the default download.
 */
public class WorkerDownloadFromURL extends WorkerDownload
{
    private static Log logger          = LogFactory.getLog(MainFrame.class.getName());
    private Catalog     _topcatalog    = null;
    private Exception   _error         = null;
    private URI         _url           = null;
    private File        _dest          = null;
    private Component   _parent        = null;
    private CredentialManager _credman = null;
    private boolean     _updateonly    = false;
    private TimeZone    _timezone      = null;
    private int         _timeStampCheckDepth = 0;


    /**
     * Plain download: no dry run, no update-only check, no remote time zone, and check depth 0.
     */
    WorkerDownloadFromURL(URI url, File dest, CredentialManager credman)
    {
        super(false);
        _url = url;
        _dest = dest;
        _credman = credman;
        _updateonly = false;
        _timezone = null;
        _timeStampCheckDepth = 0;
    }


    /**
     * Worker thread for downloading a single URL.
     *
     * @param url URI to download.
     * @param dest Destination directory for download.
     * @param credmanager Credential manager to use for grid transfer; may be null if none.
     * @param updateonly Only download file if it is more recent than existing one.
     * @param dryRun If true, print what would be done but don't do it.
     * @param remoteTimeZone Default timezone on remote servers.
     * @param timeStampCheckDepth Depth to which to check timestamps for each entry.
     */
    WorkerDownloadFromURL(URI url, File dest, CredentialManager credmanager,
                          boolean updateonly, boolean dryRun, TimeZone remoteTimeZone, int timeStampCheckDepth)
    {
        super(dryRun);
        _url = url;
        _dest = dest;
        _credman = credmanager;
        _updateonly = updateonly;
        _timezone = remoteTimeZone;
        _timeStampCheckDepth = timeStampCheckDepth;
    }


    /**
     * Get exception(s) that occurred during the download.
     * 
     * @return Exception that occurred, or null if none.
     */
    public Exception getError()
    {
        return _error;
    }


    @Override
    public Void doInBackground() throws CanceledException, GridFTPException
    {
        setProgress(0);
        
        // A URI with no scheme, such as a relative path, takes the default path.
        if (_url.getScheme() != null && _url.getScheme().equals("gsiftp"))
        {
            downloadURLGSIFTP(_url, _dest, _credman, _updateonly, _timezone, _timeStampCheckDepth);
        }
        else
        {
            _error = downloadURLDefault(_url, _dest);
        }
        
        return null;
    }


    @Override
    public void done()
    {
        // Cleanup runs before any error dialog is shown.
        cleanup(false); // shut down possibly running operations

        // a transfer or cancel exception thrown by the background method becomes the error
        try
        {
            get();
        }
        catch (ExecutionException e)
        {
            _error = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        catch (Exception e)
        {
            _error = e;
        }

        if (_error != null && _parent != null)
        {
            logger.error("Error getting result of download", _error);
            JOptionPane.showMessageDialog(_parent, "Error downloading file(s): " + _error.getMessage());
        } 
    }
}
