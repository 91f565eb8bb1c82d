/*
 * Mirrors a remote file or directory tree into a local path, either from a plain URL stream or
 * over GridFTP, and gives local files the remote modification times. downloadURLGSIFTP connects
 * through gridFTPConnect, which holds the CredentialManager lock while it tries stored, local and
 * prompted credentials, and then hands the path to downloadGSIFTPAux. That method handles delete
 * markers, up-to-date checks and single files itself. It streams a whole directory as tar through
 * a pipe to an untar thread when the server supports this. Otherwise it lists directories
 * breadth-first and passes the subtrees back to itself. Directory timestamps are queued and set
 * only after the contents have been written.
 */
package org.belvetor.fbirndownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.birncommunity.gridftp.tar.TwoPartyTarClientFactoryI;
import org.birncommunity.gridftp.tar.TwoPartyTarClientFactoryImpl;
import org.birncommunity.gridftp.tar.TwoPartyTarTransfer;
import org.birncommunity.gridftp.tar.UntarFromPipeRunnable;
import org.birncommunity.gridftp.tar.impl.compress.CompressUntar;
import org.birncommunity.gridftp.tar.impl.compress.UntarDirectoryEntryHandlerImplementation;
import org.birncommunity.gridftp.tar.impl.compress.UntarFileEntryHandlerImplementation;
import org.globus.ftp.FTPClient;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.MlsxEntry;
import org.globus.ftp.Session;
import org.ietf.jgss.GSSCredential;

/**
 * Subclasses pass the dry-run flag through the constructor. Every download step checks isCancelled
 * and reports through publish and setProgress.
 */
public abstract class WorkerDownload extends WorkerProgressReporter
{
	/**
	 * Logs under MainFrame's class name, so this class's debug output shares that logger category.
	 */
	private static Log _logger = LogFactory.getLog(MainFrame.class.getName());

	/**
	 * Chunk count that the short downloadURLGSIFTP passes on; the stack loop in downloadGSIFTPAux
	 * uses it when splitting a directory tree.
	 */
	private final static int DEFAULT_MINCHUNKS = 100;

	/**
	 * When true, transfers, directory creation and delete-marker moves are only announced with a
	 * "(not) " prefix and not carried out; connecting and listing still happen.
	 */
	boolean _dryrun = false;

	protected WorkerDownload(boolean dryrun)
	{
		_dryrun = dryrun;
	}

	/**
	 * Copies the URL's stream into dest in 1 KB reads. A failure is returned, not thrown, and null
	 * means success. Try-with-resources closes both streams in either case.
	 */
	Exception downloadURLDefault(URI url, File dest)
	{
		try (InputStream is = url.toURL().openStream();
			FileOutputStream fos = new FileOutputStream(dest))
		{
			byte[] buf = new byte[1024];
			int bytesread = 0;
			while ((bytesread = is.read(buf)) != -1)
				fos.write(buf, 0, bytesread);
		}
		catch (Exception e)
		{
			return e;
		}
		return null;
	}

	/**
	 * Sets the server to passive and the client to local active. This runs before each single-file
	 * get and each MLSD listing, and any failure is wrapped in a GridFTPException.
	 */
	public void resetPassive(FTPClient ftpclient)
		throws GridFTPException
	{
		try
		{
			ftpclient.setPassive();
		}
		catch (Exception e)
		{
			throw new GridFTPException("Error calling GridFTPClient::setLocalPassive()", e);
		}
		
		try
		{
			ftpclient.setLocalActive();
		}
		catch (Exception e)
		{
			throw new GridFTPException("Error calling GridFTPClient::setActive()", e);
		}
	}

	/**
	 * Returns the authentication failure instead of throwing it, so callers can close the client
	 * and try the next credential. Null arguments come back as a returned NullPointerException; a
	 * null result means the client is authenticated.
	 */
	private Exception tryConnect(GridFTPClient ftpclient, GSSCredential cred)
	{
		if (cred == null)
			return new NullPointerException("tryConnect() received cred==null!");
		if (ftpclient == null)
			return new NullPointerException("tryConnect() received ftpclient==null!");

		try
		{
			ftpclient.authenticate(cred);
		}
		catch (Exception e)
		{
			return e;
		}
		return null;
	}

	/**
	 * Returns an authenticated client set to image type and stream mode. Credential lookup and
	 * prompting run while holding the credman lock, so concurrent workers do not prompt at once,
	 * and each worker first asks for the stored credential another may have obtained. Cancellation
	 * is checked only on entering the lock.
	 */
	protected GridFTPClient gridFTPConnect(CredentialManager credman, String gridftphost, int gridftpport)
		throws CanceledException, GridFTPException
	{
		GridFTPClient ftpclient = null;
		try
		{
			ftpclient = new GridFTPClient(gridftphost, gridftpport);
		}
		catch (Exception e)
		{
			throw new GridFTPException("Error getting new GridFTP client", e);
		}

		// locked access to getting credential; each path that authenticates breaks out to the
		// type and mode set-up below
		connect: synchronized (credman)
		{		
			// quit if cancelled
			if (isCancelled() || credman.wasCanceled())
				throw new CanceledException("Operation canceled by user.");
			
			GSSCredential cred = null;
			Exception retval = null;
	
			// try existing credential if available
			cred = credman.getCredential();
			if (cred != null)
			{
				if ((retval = tryConnect(ftpclient, cred)) == null)
					break connect;
				else
				{
					// A client that failed to authenticate is closed and set to null; the loop
					// below builds a fresh one before its next attempt.
					cred = null;
					try
					{
						ftpclient.close();
					}
					catch (Exception e)
					{
					}
					ftpclient = null;
				}
			}
	
			String msg = "Please enter MyProxy and GridFTP connection parameters";
			for (;;)
			{
				cred = credman.getLocalCredential();
				if (cred != null)
				{
					if (ftpclient == null)
					{
						try
						{
							ftpclient = new GridFTPClient(gridftphost, gridftpport);
						}
						catch (Exception e)
						{
							throw new GridFTPException("Error getting new GridFTP client", e);
						}
					}
		
					// The plain break leaves the for loop, which is the last statement of the
					// labelled block, so it reaches the same type and mode set-up as break
					// connect. The loop ends only by authenticating or by throwing.
					if ( (retval = tryConnect(ftpclient, cred)) == null)
						break;
					else
					{
						cred = null;
						try
						{
							ftpclient.close();
						}
						catch (Exception e)
						{
						}
						ftpclient = null;
					}
				}
	
				try
				{
					credman.getNewCredential(msg);
				}
				catch (CredentialManagerException e)
				{
					throw new GridFTPException("Error getting new credential", e);
				}
	
				cred = credman.getCredential();
				if (cred != null)
				{
					if (ftpclient == null)
					{
						try
						{
							ftpclient = new GridFTPClient(gridftphost, gridftpport);
						}
						catch (Exception e)
						{
							throw new GridFTPException("Error getting new GridFTP client", e);
						}
					}
		
					if ( (retval = tryConnect(ftpclient, cred)) == null)
						break connect;
					else
					{
						cred = null;
						try
						{
							ftpclient.close();
						}
						catch (Exception e)
						{
						}
						ftpclient = null;
					}
				}
				else
				{
					// if I can't get user input, I certainly can't get info again
					if (!credman.canGetUserInput())
						throw new GridFTPException("Can't get valid credential (try getting one by running myproxy-logon)");
					// Set only when the prompt produced no credential; a credential that fails to
					// authenticate keeps the first message.
					msg = "Error in connection parameters.  Try again:";
				}
			}
		}
		
		// set up the connection
		try
		{
			// Image type is binary transfer, so file bytes arrive unchanged.
			ftpclient.setType(Session.TYPE_IMAGE);
			ftpclient.setMode(Session.MODE_STREAM);
		}
		catch (Exception e)
		{
			throw new GridFTPException("Error setting type or mode on FTP client", e);
		}
		
		return ftpclient;
	}

	/**
	 * Probes an existing client with NOOP and returns it if the server answers. A null client or a
	 * failed probe yields a fresh connection from gridFTPConnect, after the old client is closed.
	 * Callers must keep using the returned client.
	 */
	protected GridFTPClient checkConnection(CredentialManager credman, GridFTPClient ftpclient, String gridftphost,
		int gridftpport)
		throws CanceledException, GridFTPException
	{
		if (ftpclient == null)
			return gridFTPConnect(credman, gridftphost, gridftpport);

		try
		{
			ftpclient.quote("NOOP");
		}
		catch (Exception e)
		{
			try
			{
				ftpclient.close();
			}
			catch (Exception e2)
			{
			}
			return gridFTPConnect(credman, gridftphost, gridftpport);
		}
		return ftpclient;
	}

	/**
	 * Short form: default chunk count, timeStampCheckDepth as the minimum listing depth, and the
	 * full 0 to 100 progress range.
	 */
	Exception downloadURLGSIFTP(URI url, File dest, CredentialManager credman, boolean updateOnly,
		TimeZone remoteTimeZone, int timeStampCheckDepth)
		throws CanceledException, GridFTPException
	{
		return downloadURLGSIFTP(url, dest, credman, DEFAULT_MINCHUNKS, timeStampCheckDepth, updateOnly,
			remoteTimeZone, 0.0, 100.0);
	}

	/**
	 * Returns null on success; failures are thrown. The finally block below closes the client even
	 * when the download throws.
	 */
	Exception downloadURLGSIFTP(URI url, File dest, CredentialManager credman, int minChunks, int minDepth,
		boolean updateOnly, TimeZone remoteTimeZone, double progressStart, double progressEnd)
		throws CanceledException, GridFTPException
	{
		// quit if cancelled
		if (isCancelled())
			throw new CanceledException("Operation canceled by user.");
		
		String gridftphost = url.getHost();
		// Port 2811 is used when the URI gives none (getPort returns -1).
		int gridftpport = (url.getPort() == -1 ? 2811 : url.getPort());
		// Trailing slashes are stripped below: "/data/run//" becomes "/data/run", while "/" stays
		// because the loop needs a length over 1.
		String remotepath = url.getPath();

		// connect
		GridFTPClient ftpclient = gridFTPConnect(credman, gridftphost, gridftpport);
		double progress = progressStart;

		// fix up remote path
		while (remotepath.length() > 1 && remotepath.endsWith("/"))
			remotepath = remotepath.substring(0, remotepath.length() - 1);

		// Probes the new connection with NOOP and reconnects if it has already dropped.
		ftpclient = checkConnection(credman, ftpclient, gridftphost, gridftpport);
	
		// fix local file path (tack on leaf directory if exists)
		File localfile = dest;
		// An existing directory dest gets the remote leaf name appended: dest /tmp and remote
		// /data/run give /tmp/run. Otherwise dest itself is the target.
		if (localfile.exists() && localfile.isDirectory())
		{
			int lastremoteslash = remotepath.lastIndexOf('/');
			if (lastremoteslash == -1)
				localfile = new File(localfile, remotepath);
			else
				localfile = new File(localfile, remotepath.substring(lastremoteslash+1));
		}
		try
		{
			downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, remotepath, localfile, null, credman, minChunks, minDepth,
				updateOnly, remoteTimeZone, progressStart, progressEnd);
		}
		finally
		{
			// disconnect, also when the download failed
			if (ftpclient != null)
			{
				try
				{
					ftpclient.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		return null;
	}

	/**
	 * Resolves name under base and throws when the canonical result lies outside base. For
	 * example, base /tmp/a with "../b" gives /tmp/b and throws. The added separator stops a
	 * sibling such as /tmp/ab from counting as inside /tmp/a, and base itself is allowed.
	 */
	private static File resolveInside(File base, String name)
		throws IOException
	{
		File file = new File(base, name);
		String basepath = base.getCanonicalPath();
		String filepath = file.getCanonicalPath();
		String prefix = basepath.endsWith(File.separator) ? basepath : basepath + File.separator;
		if (!filepath.equals(basepath) && !filepath.startsWith(prefix))
			throw new IOException("Entry '" + name + "' resolves outside directory " + base.getPath());
		return file;
	}

	/**
	 * Reads the 14-digit "modify" fact as YYYYMMDDHHMMSS, in remoteTimeZone if given. Any
	 * other length gives -1, which callers treat as "no timestamp". Non-digits make
	 * Integer.parseInt throw.
	 */
	private long getTimestamp(MlsxEntry info, TimeZone remoteTimeZone)
	{
		String modifystr = info.get("modify");
		if (modifystr.length() != 14)
			return -1;
		int year = Integer.parseInt(modifystr.substring(0,4));
		int mon = Integer.parseInt(modifystr.substring(4,6)) - 1;	// in JDK, 0 = Jan
		int mday = Integer.parseInt(modifystr.substring(6,8));
		int hour = Integer.parseInt(modifystr.substring(8,10));
		int min = Integer.parseInt(modifystr.substring(10,12));
		int sec = Integer.parseInt(modifystr.substring(12,14));
		Calendar cal = (remoteTimeZone == null ? GregorianCalendar.getInstance() : GregorianCalendar.getInstance(remoteTimeZone));
		cal.set(year, mon, mday, hour, min, sec);
		// getInstance starts at the current time, so the milliseconds must be cleared or the
		// result would carry the present instant's millisecond part.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	// class to hold time stamp queue information
	class TimeStampQueueEntry
	{
		/**
		 * A directory and the time it should end with. Writing entries into a directory changes
		 * its modification time, so the final value is set only after the contents are written.
		 */
		File _file = null;
		long _timestamp = 0;
		TimeStampQueueEntry(File file, long timestamp) { _file = file; _timestamp = timestamp; }
	};

	/**
	 * Downloads one remote path to localfile and recurses for subtrees; a null info is fetched
	 * with MLST. When minChunks is at most 1 and minDepth is at most 0, a directory is fetched
	 * whole as a tar stream if possible; otherwise it is listed and split. progressStart to
	 * progressEnd is the share of the progress bar this call fills.
	 */
	void downloadGSIFTPAux(GridFTPClient ftpclient, String gridftphost, int gridftpport, String remotepath,
		File localfile, MlsxEntry info, CredentialManager credman, int minChunks, int minDepth,
		boolean updateOnly, TimeZone remoteTimeZone, double progressStart, double progressEnd)
		throws CanceledException, GridFTPException
	{
		// quit if cancelled
		if (isCancelled())
			throw new CanceledException("Operation canceled by user.");
		
		_logger.debug("downloadGSIFTPAux(gridftphost='" + gridftphost
			+ "', gridftpport=" + gridftpport
			+ ", remotepath='" + remotepath + "'"
			+ ", localfile='" + localfile.getAbsolutePath() + "'"
			+ ", minChunks=" + minChunks
			+ ", minDepth=" + minDepth
			+ ", updateOnly=" + updateOnly
			+ ", remoteTimeZone='" + (remoteTimeZone == null ? "<null>" : remoteTimeZone.getDisplayName())
			+ ", progressStart=" + progressStart
			+ ", progressEnd=" + progressEnd
			+ ")");

		// Used only to format times in debug messages.
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		// Directories this call creates, each with its final time. They are set after the tar
		// stream or the listing loop ends.
		ArrayList<TimeStampQueueEntry> timestampqueue = new ArrayList<TimeStampQueueEntry>();

		// The caller's client may have idled through earlier transfers, so it is probed before
		// MLST.
		ftpclient = checkConnection(credman, ftpclient, gridftphost, gridftpport);

		// get type
		if (info == null)
		{
			try
			{
				info = ftpclient.mlst(remotepath);
			}
			catch (Exception e)
			{
				throw new GridFTPException("Error getting file listing for remotepath "+remotepath, e);
			}
		}
		String infotype = info.get("type");

		// handle delete
		if (localfile.getName().startsWith("__DELETE__"))
		{
			// A name such as "__DELETE__foo" targets "foo" in the same local directory;
			// substring(10) drops the ten-character prefix. The target is moved into a sibling
			// "__DELETED__" directory, not removed, and only when its local kind matches the
			// marker's remote type. Nothing is downloaded for a marker.
			String delname = localfile.getName().substring(10);
			File delfile = new File(localfile.getParent(), delname);
			if (delfile.exists() && (("file".equals(infotype)&&delfile.isFile())||("dir".equals(infotype)&&delfile.isDirectory())))
			{
				publish(new ProgressUpdate((_dryrun?"(not) ":"")+"Deleting " + delfile.getAbsolutePath(),null,0.0,1));
				if (!_dryrun)
				{
					File deldir = new File(localfile.getParent(), "__DELETED__");
					deldir.mkdir();
					delfile.renameTo(new File(deldir, delname));
				}
			}
			return;
		}

		// check if local file is up-to-date
		long remotelastmod = getTimestamp(info, remoteTimeZone);
		// Stays true unless updateOnly finds a known remote time no newer than the existing local
		// file's. For example, remote 10:00 and local 10:05 skip the transfer, while a missing
		// modify fact (-1) makes it download.
		boolean localoutofdate = true;
		if (updateOnly)
		{
			String outofdatestr = "out of date";
			if ( (remotelastmod != -1) && localfile.exists() && (remotelastmod <= localfile.lastModified()) )
			{
				outofdatestr = "up-to-date";
				localoutofdate = false;
			}
			_logger.debug("Local file " + localfile.getAbsolutePath() + " seems " + outofdatestr
				+ " (local " + dateformat.format(new Date(localfile.lastModified()))
				+ ", remote " + dateformat.format(new Date(remotelastmod))
				+ ") " + localfile.getAbsolutePath());
		}

		// download file
		if ("file".equals(infotype))
		{
			try
			{
				// Any exception in this block, including from resetPassive, is rethrown as one
				// GridFTPException that names both paths.
				setProgress((int)progressStart);
				if (localoutofdate)
				{
					publish(new ProgressUpdate((_dryrun?"(not) ":"")+"Downloading '" + remotepath + "'",null,0.0,1));
					if (!_dryrun)
					{
						// a data channel opened for no transfer can hang the client's close
						resetPassive(ftpclient);
						try
						{
							ftpclient.get(remotepath, localfile);
						}
						finally
						{
							// set lastmodified
							if ( (remotelastmod != -1) && localfile.exists() )
							{
								// Sits in finally, so it applies whenever the local file exists
								// after get, even if get threw.
								_logger.debug("Setting timestamp: " + localfile.getPath() + " " + dateformat.format(new Date(remotelastmod)));
								localfile.setLastModified(remotelastmod);
							}
						}

						// set timestamp
						if (remotelastmod != -1)
						{
							_logger.debug("Setting timestamp: " + localfile.getPath() + " " + dateformat.format(new Date(remotelastmod)));
							localfile.setLastModified(remotelastmod);
						}
					}

				}
				else
				{
					_logger.debug("Skipped up-to-date '" + remotepath + "'");
					publish(new ProgressUpdate("Skipped up-to-date '" + remotepath + "'", 0.0));
				}
				setProgress((int)progressEnd);
				return;
			}
			catch (Exception e)
			{
				throw new GridFTPException("Error getting file '"+remotepath+"' to local file '"+localfile.toString()+"'", e);
			}
		}

		// if it's a directory, make a local version and preserve timestamp
		if (infotype.equals("dir") && (!localfile.exists()))
		{
			publish(new ProgressUpdate((_dryrun?"(not) ":"")+"Making directory '" + localfile.getAbsolutePath() + "'", 0.0));
			if (!_dryrun)
			{
				localfile.mkdir();
				if (remotelastmod != -1)
				{
					_logger.debug("Setting temporary timestamp: " + localfile.getPath() + " " + dateformat.format(new Date(remotelastmod - 1000)));
					// Until the queue sets the real value, the directory is dated one second
					// before the remote time (remote greater than local). So if the run stops
					// early, an updateOnly check still finds it out of date.
					localfile.setLastModified(remotelastmod - 1000);
					timestampqueue.add(new TimeStampQueueEntry(localfile, remotelastmod));
				}
			}
		}

		//
		// try tar streaming
		//

		boolean fallthrough = true;

		// can't download it as a tar stream if minChunks or minDepth are greater than zero
		if (minChunks <= 1 && minDepth <= 0)
		{
			// Recursive calls pass minChunks 1 and minDepth 0, so any subtree handed down from the
			// loop below arrives here and is tried as a tar stream. An up-to-date directory is
			// skipped whole without being listed.
			if (localoutofdate)
			{
				ExecutorService executorService = null;

				// use gridftp tar streaming
				TwoPartyTarClientFactoryI clientFactory
					= new TwoPartyTarClientFactoryImpl();

				// get credential
				GSSCredential cred = null;
				// Same lock as gridFTPConnect. It tries the stored credential, then the local one,
				// then a single prompt.
				synchronized (credman)
				{
					// try existing credential if available
					cred = credman.getCredential();
					if (cred == null)
					{
						// get local credential if available (e.g. not from MyProxy)
						cred = credman.getLocalCredential();
						if (cred == null)
						{
							try
							{
								credman.getNewCredential("Please enter MyProxy and GridFTP connection parameters");
							}
							catch (CredentialManagerException e)
							{
								throw new GridFTPException("Error getting new credential", e);
							}
							cred = credman.getCredential();
						}
					}
				}

				// set up two-party tar transfer object
				TwoPartyTarTransfer tptt
					= new TwoPartyTarTransfer(clientFactory, gridftphost, gridftpport, cred);

				// see if tar driver is supported
				boolean dopopen = false;
				try
				{
					dopopen = tptt.isPopenDriverSupported();
				}
				catch (Exception e)
				{
					throw new GridFTPException("Error checking if popen is supported", e);
				}
				// If the server lacks the popen driver, fallthrough stays true and the directory
				// is listed instead. A forced depth of 1 lists this directory itself rather than
				// fetching it whole again; its subdirectories are tried the same way.
				if (dopopen)
				{
					publish(new ProgressUpdate((_dryrun?"(not) ":"")+"Downloading (with tar-stream) '"+remotepath+"'", null, 0.0, 1));
					if (!_dryrun)
					{
						// set up pipe to receive streamed data
						PipedOutputStream pipeOut = new PipedOutputStream();
						PipedInputStream pipeIn = null;
						try
						{
							// Connects the two pipe ends. The untar thread reads pipeIn while this
							// thread writes pipeOut, because using both ends from one thread can
							// deadlock once the pipe buffer fills.
							pipeIn = new PipedInputStream(pipeOut);
						}
						catch (IOException e)
						{
							throw new GridFTPException("Error creating pipe", e);
						}
	
						// set up stream receiver
						int localfilelen = localfile.getAbsolutePath().length();	// for reporting file name
						// A single thread runs the untar task, while the tar download below runs
						// on the current thread.
						executorService = Executors.newSingleThreadExecutor();
						Future<?> untarfuture = null;
						try
						{
							// make entry handler for directory
							UntarDirectoryEntryHandlerImplementation dirhandler = new UntarDirectoryEntryHandlerImplementation()
							{
								@Override
								public void handleUntarDirectoryEntry(TarArchiveEntry tae, File destDir)
									throws IOException
								{
									// check if we need to process a "__DELETE__" directory; entry
									// names start with the streamed directory's own name
									File marker = resolveInside(destDir, tae.getName());
									// A directory marker moves a matching local directory into
									// "__DELETED__" beside the marker, and the marker itself is
									// not created. If resolveInside throws for a name outside
									// destDir, the untar task fails.
									if (marker.getName().startsWith("__DELETE__"))
									{
										String delname = marker.getName().substring(10);
										File newfile = resolveInside(marker.getParentFile(), delname);
										if (newfile.exists() && newfile.isDirectory())
										{
											publish(new ProgressUpdate(null,"...deleting " + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
											File deldir = new File(marker.getParentFile(), "__DELETED__");
											deldir.mkdir();
											newfile.renameTo(new File(deldir, delname));
										}
									}

									// otherwise, handle normally
									else
									{
										File newfile = resolveInside(destDir, tae.getName());
										publish(new ProgressUpdate(null,"..." + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
										// The directory's time is set now and queued again,
										// because files extracted into it later will change it.
										super.handleUntarDirectoryEntry(tae, destDir);
										newfile.setLastModified(tae.getModTime().getTime());
										timestampqueue.add(new TimeStampQueueEntry(newfile, tae.getModTime().getTime()));
									}
								}
							};

							// make entry handler for files
							UntarFileEntryHandlerImplementation filehandler = new UntarFileEntryHandlerImplementation()
							{
								@Override
								public void handleUntarFileEntry(TarArchiveInputStream tais, File destDir, TarArchiveEntry tae)
									throws IOException
								{
									// check if we need to process a "__DELETE__" file; entry
									// names start with the streamed directory's own name
									File marker = resolveInside(destDir, tae.getName());
									// File markers likewise move a matching regular file aside.
									// Other entries are written by the base handler.
									if (marker.getName().startsWith("__DELETE__"))
									{
										String delname = marker.getName().substring(10);
										File newfile = resolveInside(marker.getParentFile(), delname);
										if (newfile.exists() && newfile.isFile())
										{
											publish(new ProgressUpdate(null,"...deleting " + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
											File deldir = new File(marker.getParentFile(), "__DELETED__");
											deldir.mkdir();
											newfile.renameTo(new File(deldir, delname));
										}
									}

									// otherwise, handle normally
									else
									{
										File newfile = resolveInside(destDir, tae.getName());
										publish(new ProgressUpdate(null,"..." + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
										// A file's time can be set at once, since nothing is
										// written into it afterwards.
										super.handleUntarFileEntry(tais, destDir, tae);
										newfile.setLastModified(tae.getModTime().getTime());
									}
								}
							};

							// set up runnable that does the callbacks
							untarfuture = executorService.submit(new UntarFromPipeRunnable(
								pipeIn,
								localfile.getParentFile().getAbsolutePath(),
								new CompressUntar(dirhandler, filehandler) ));
						}
						catch (Exception e)
						{
							throw new GridFTPException("Error submitting untar task for execution", e);
						}
						finally
						{
							// the submitted task still runs; the thread ends after it
							executorService.shutdown();
						}

						// download the tar file
						setProgress((int)progressStart);
						try
						{
							// Blocks while the server's tar output is written into the pipe for
							// the untar thread.
							tptt.downloadTarToPipe(remotepath, pipeOut);
						}
						catch (Exception e)
						{
							// a closed pipe ends the untar task instead of leaving it waiting for data
							try
							{
								pipeOut.close();
							}
							catch (IOException e2)
							{
							}
							throw new GridFTPException("Error downloading tar stream", e);
						}

						// get status of task that writes files
						try
						{
							// wait for operation to finish
							untarfuture.get();
						}
						catch (InterruptedException e)
						{
							// An interrupt while waiting for the untar task counts as
							// cancellation. Task failures, such as an entry that resolveInside
							// rejects, are wrapped by the next catch.
							throw new CanceledException("Operation canceled", e);
						}
						catch (Exception e)
						{
							throw new GridFTPException("Error running untar task", e);
						}
						finally
						{
							// Runs in finally, so directories made before a failure still get
							// their remote times.
							for (int i = 0; i < timestampqueue.size(); i++)
							{
								TimeStampQueueEntry e = timestampqueue.get(i);
								_logger.debug("Setting timestamp: " + e._file.getPath() + " " + dateformat.format(new Date(e._timestamp)));
								e._file.setLastModified(e._timestamp);
							}
						}

						// set timestamp
						if (remotelastmod != -1)
						{
							_logger.debug("Setting timestamp: " + localfile.getPath() + " " + dateformat.format(new Date(remotelastmod)));
							localfile.setLastModified(remotelastmod);
						}
					}
					setProgress((int)progressEnd);

					fallthrough = false;
				}
				else
					minDepth = 1;
			}
			else
			{
				_logger.debug("Skipped up-to-date '" + remotepath + "'");
				setProgress((int)progressEnd);
				publish(new ProgressUpdate("Skipped up-to-date '" + remotepath + "'", 0.0));
				fallthrough = false;
			}
		}
		
		// quit if success
		if (!fallthrough)
			return;

		//
		// if it's a directory, get a listing and process it
		//

		setProgress((int)progressStart);

		// stack entry for keeping track of directories to process
		class StackEntry
		{
			String _remotepath = null;
			File _localfile = null;
			int _mindepth = 0;
			MlsxEntry _info = null;
			StackEntry(String remotepath, File localfile, int mindepth, MlsxEntry info)
				{ _remotepath = remotepath; _localfile = localfile; _mindepth = mindepth; _info = info; }
		};

		// stack for keeping track of directories to process
		ArrayDeque<StackEntry> stack = new ArrayDeque<StackEntry>();

		// initialize stack
		stack.push(new StackEntry(remotepath, localfile, minDepth, info));

		// loop until stack is empty
		while (!stack.isEmpty())
		{
			// quit if cancelled
			if (isCancelled())
				throw new CanceledException("Operation canceled by user.");
			
			// get latest information and local/remote file paths from stack
			StackEntry sentry = null;
			// minChunks drops by one on each pass, so the test below grows easier to meet. Once
			// the pending entries reach the remaining count, the last entry is taken and fetched
			// whole. Before that, the oldest entry is taken and listed, which expands the tree
			// breadth-first.
			minChunks--;
			if (stack.size() >= minChunks && minDepth <= 0)
				sentry = stack.removeLast();
			else
				sentry = stack.removeFirst();
			String curremotepath = sentry._remotepath;
			File curlocalfile = sentry._localfile;
			int curmindepth = sentry._mindepth;
			MlsxEntry curinfo = sentry._info;

			// log some debug info
			_logger.debug(" curremotepath='" + curremotepath 
				+ "' curlocalfile='" + curlocalfile
				+ "' stack.size()=" + stack.size()
				+ " minChunks=" + minChunks
				+ " minDepth=" + curmindepth
				);

			// Take minChunks 3, minDepth 0 and a root with three subdirectories. The first pass
			// leaves minChunks at 2 and lists the root, queuing three entries. The second pass
			// leaves minChunks at 1, takes the last entry and, with two still pending, hands it
			// whole to a recursive call.
			if (stack.size() >= minChunks && curmindepth <= 0)
			{
				// update progress
				double progressChunk = (progressEnd - progressStart) / (stack.size()+1);
				downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, curremotepath, curlocalfile, curinfo, credman,
					1, 0, updateOnly, remoteTimeZone, progressStart, progressStart + progressChunk);
				progressStart += progressChunk;
				continue;
			}

			// make sure connection is alive
			ftpclient = checkConnection(credman, ftpclient, gridftphost, gridftpport);
		
			// make sure the connection is in passive mode
			resetPassive(ftpclient);

			// get directory listing and examine each file's info
			Vector filelist = null;
			int numsubfiles = 0;
			int numsubdirs = 0;
			try
			{
				filelist = ftpclient.mlsd(curremotepath);
			}
			catch (Exception e)
			{
				throw new GridFTPException("Error getting listing for directory " + curremotepath, e);
			}
			for (int i = 0; i < filelist.size(); i++)
			{
				MlsxEntry linfo = (MlsxEntry)filelist.elementAt(i);
				if (linfo.getFileName().equals(".") || linfo.getFileName().equals(".."))
				{
					// Removing an entry shifts the next one into slot i, so i is stepped back to
					// check it.
					filelist.remove(i);
					i--;
					continue;
				}
				String linfotype = linfo.get("type");
				if (linfotype.equals("file"))
					numsubfiles++;
				else if (linfotype.equals("dir"))
					numsubdirs++;
			}

			// A directory that holds only files is fetched whole by the recursive call once it is
			// deep enough, instead of file by file.
			if (numsubdirs == 0 && curmindepth <= 0)
			{
				// update progress
				double progressChunk = (progressEnd - progressStart) / (stack.size()+1);
				downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, curremotepath, curlocalfile, curinfo, credman,
					1, 0, updateOnly, remoteTimeZone, progressStart, progressStart + progressChunk);
				progressStart += progressChunk;

				continue;
			}

			// new listing, make files and adjust current path as we see directories
			for (int i = 0; i < filelist.size(); i++)
			{
				// quit if cancelled
				if (isCancelled())
					throw new CanceledException("Operation canceled by user.");
				
				MlsxEntry subinfo = (MlsxEntry)filelist.elementAt(i);
				_logger.debug("  file " + subinfo.getFileName());
				File newlocalfile = null;
				try
				{
					// Listing names are resolved with the same guard as tar entries, so a name
					// that leads outside curlocalfile stops the download.
					newlocalfile = resolveInside(curlocalfile, subinfo.getFileName());
				}
				catch (IOException e)
				{
					throw new GridFTPException("Error resolving local path for '" + subinfo.getFileName() + "'", e);
				}
				String newremotepath = curremotepath + "/" + subinfo.getFileName();
				String subinfotype = subinfo.get("type");
				// Subdirectories are queued at the back with one less depth. Files are fetched at
				// once through the recursive call, which also handles delete markers and the
				// up-to-date check. Entries of other types are ignored.
				if (subinfotype.equals("dir"))
				{
					// if it's a directory, make a local version and preserve timestamp
					if (!newlocalfile.exists())
					{
						publish(new ProgressUpdate((_dryrun?"(not) ":"")+"Making directory '" + newlocalfile.getAbsolutePath() + "'", 0.0));
						if (!_dryrun)
						{
							newlocalfile.mkdir();
							long sublastmod = getTimestamp(subinfo, remoteTimeZone);
							if (sublastmod != -1)
							{
								_logger.debug("Setting temporary timestamp: " + newlocalfile.getPath() + " " + dateformat.format(new Date(sublastmod - 1000)));
								// Same one-second-early placeholder as for the top directory.
								newlocalfile.setLastModified(sublastmod - 1000);
								timestampqueue.add(new TimeStampQueueEntry(newlocalfile, sublastmod));
							}
						}
					}

					// push info on stack for later processing
					stack.addLast(new StackEntry(newremotepath, newlocalfile, curmindepth-1, subinfo));
				}
				else if (subinfotype.equals("file"))
				{
					// it's a file, just get it
					double progressChunk = (progressEnd - progressStart) / (stack.size()+1);
					downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, newremotepath, newlocalfile, subinfo, credman,
						1, 0, updateOnly, remoteTimeZone, progressStart, progressStart + progressChunk);
					progressStart += progressChunk;
				}
			}
		}
		
		// set timestamps
		for (int i = 0; i < timestampqueue.size(); i++)
		{
			// Entries were added parent before child, and each gets its final time only here,
			// after this call has finished writing into it.
			TimeStampQueueEntry e = timestampqueue.get(i);
			_logger.debug("Setting timestamp: " + e._file.getPath() + " " + dateformat.format(new Date(e._timestamp)));
			e._file.setLastModified(e._timestamp);
		}

		setProgress((int)progressEnd);
		return;
	}
}
