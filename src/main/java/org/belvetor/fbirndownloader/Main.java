package org.belvetor.fbirndownloader;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/* Program entry point, can be initiated either in headless mode from the
	command line with command-line arguments and no GUI elements,
	or in interactive mode from a desktop double-click/executable jar, 
	with a GUI interface and no command-line arguments.
	In this second case, subsequent execution is determined by the MainFrame
	in accordance with user interaction.
*/
public class Main {
	Properties _properties = null;
	WorkerDownloadFromCatalog _downloadworker = null;
	private static Log _logger = LogFactory.getLog(Main.class.getName());

	private final int _numsavedprops = 10;	//max number of property values to save in each directed list, before truncating

	public Main() {
		try {
			// A missing or unreadable file leaves empty properties, so every setting falls back to
			// its default.
			loadProperties();
		}
		catch (IOException ioe) {
			//empty properties, all default settings
		}
	}
	
	/**
	 * Returns null when the code source location cannot be turned into a file. Loading and saving
	 * are then skipped.
	 */
	private File getPropertyFile() {
		try {
			//look for properties file in same directory as application jar file
			File propFile = new File(MainFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			propFile = new File(propFile.getParentFile(), "FBIRNDownloader.properties");
			return propFile;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	final Properties getProperties() {
		if (_properties == null)
			_properties = new Properties();
		return _properties;
	}
	public String getProperty(String name) {
		return  getProperties().getProperty(name);
	}
	
	/**
	 * Entry 0 is stored under the bare name and later ones as name1..name9. Gaps are skipped, so
	 * keys url and url3 give a two-element list.
	 */
	public Vector<String> getPropertySet(String name) {
		Vector<String> retval = new Vector<String>();
		Properties props = getProperties();
		//scan for numbered property names, up to current maximum
		for (int i=0; i<_numsavedprops; ++i) {
			String val = props.getProperty(name + (i==0 ? "" : i));
			if (val != null) {
				retval.add(val);
			}
		}
		return retval;
	}
	
	public void setPropertySet(String name, Vector<String> set) throws IOException {
		Properties props = getProperties();
		// getPropertySet reads only the first _numsavedprops keys, so entries past that index are
		// never read back.
		for (int i=0; i<set.size(); ++i) {
			props.setProperty(name + (i==0 ? "" : i), set.get(i));
		}
		// Removes keys left from a longer earlier list, so dropped entries do not return on the
		// next load.
		for (int i=set.size(); i<_numsavedprops; ++i) {
			props.remove(name + (i==0 ? "" : i));			
		}
		
		// Every change rewrites the whole properties file.
		saveProperties();
	}
	
	private void loadProperties() throws IOException {
		File propFile = getPropertyFile();
		if (propFile != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(propFile);
				getProperties().load(fis);
			}
			catch (Exception e) {
				//empty properties, all default settings
			}
			finally {
				if (fis != null)
					fis.close();
			}
		}
	}
	private void saveProperties() throws IOException {
		File propFile = getPropertyFile();
		if (propFile != null) {
			FileOutputStream fos = new FileOutputStream(propFile);
			try {
				getProperties().store(fos, "Written by " + this.getClass().getName()); 
			}
			finally {
				fos.close();
			}
		}
	}
	
	//generic function for keeping track of most-recently-used name-value pairs
	//	can be used, for example, to keep directed change menus of most recent url/directory
	public void changeProperty(String name, String value) {
		// Most-recently-used order: the value moves to index 0. If it is already first, nothing is
		// written.
		Vector<String> propset = getPropertySet(name);
		int foundind = propset.indexOf(value);
		if (foundind == 0)
			return;	//no change
		if (foundind != -1)
			propset.remove(foundind);
		propset.insertElementAt(value, 0);	//if already exists, move to top
		// Save failures are ignored. The in-memory properties already hold the new order.
		try {setPropertySet(name, propset);} catch (Exception e) {}
	}
	

	//convenience function
	private ArrayList<Element> getChildElementsByTagNameNS(Element elem, String namespaceURI, String localName) throws DOMException {
		ArrayList<Element> retval = new ArrayList<Element>();
		Node child = elem.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE &&
				namespaceURI.equals(child.getNamespaceURI()) &&
				localName.equals(child.getLocalName())) {
				retval.add((Element)child);
			}
			child = child.getNextSibling();
		}
		return retval;
	}
	
	//progrm main entry point
	public static void main(String[] args) {
	  	boolean opt_dryrun = false;
	  	boolean opt_nochecktimestamps = false;
	  	// --quiet and --verbose overwrite each other, so the last one given wins.
	  	int logPriority = 0;	//--quiet raises it to 1, --verbose lowers it to -1

	  	//process command-line options, removing recognized ones from the argument list
	  	ArrayList<String> newargs = new ArrayList<String>();
	  	newargs.addAll(Arrays.asList(args));
		// Recognized options are removed in place, so i steps back to revisit the element that
		// slid into the freed slot. Unrecognized "--" options stay and count as positional
		// arguments.
		for (int i=0; i<newargs.size(); ++i) {
			String arg = newargs.get(i);
	    	if ("--dryrun".equals(arg)) {
	    		opt_dryrun = true;
	    		newargs.remove(i);
	    		--i;
	    	}
	    	else if ("--overwrite".equals(arg)) {
	    		opt_nochecktimestamps = true;
	    		newargs.remove(i);
	    		--i;
	    	}
	    	else if ("--quiet".equals(arg)) {
	    		logPriority = 1;
	    		newargs.remove(i);
	    		--i;
	    	}
	    	else if ("--verbose".equals(arg)) {
	    		logPriority = -1;
	    		newargs.remove(i);
	    		--i;
	    	}
	    	else if (arg != null && arg.startsWith("--")) {
	    		System.err.println("ERROR: unrecognized option "+arg);
	    	}
		}
		// Two remaining arguments select headless mode and none selects the GUI. Any other count
		// is a usage error with exit status 1.
		if (newargs.size() != 2 && !newargs.isEmpty()) {
        	System.err.println("Usage:");
        	System.err.println("  for graphical interface start with no arguments:");
        	System.err.println("    java -jar FBIRNDownloader.jar");
        	System.err.println("  for command-line/batch interface:");
        	System.err.println("    java -jar FBIRNDownloader [--dryrun] [--overwrite] catalogURL outputDir");
    		System.exit(1);
		}
			
	  	if (newargs.size() == 2) {
	  		//we're running in headless mode (no graphical interface displayed)
	  		//initialize the AWT toolkit and graphics environment in headless mode
			System.setProperty("java.awt.headless", "true");
	  		Toolkit.getDefaultToolkit();
	  		GraphicsEnvironment.getLocalGraphicsEnvironment();

	  		String catalogurlstr = newargs.get(0);
	  		String destdir = newargs.get(1);

	  		//download target catalog to temporary file
	  		File tempfile = null;
	  		try {
	  			tempfile = File.createTempFile("fbirndownload.", ".xml");
	  			tempfile.deleteOnExit();
	  		}
	  		catch (IOException ioe) {
	  			System.err.println("Error creating temporary file: " + ioe.getMessage());
	  		}
	  		Main main = new Main();
	  		CredentialManager credman = new CredentialManager(main, null);
	  		CatalogDownload catalog = null;
	  		try {
	        	WorkerDownloadFromURL worker = new WorkerDownloadFromURL(new URI(catalogurlstr), tempfile, credman);
	  			// Text progress is shown at normal or verbose priority only; --quiet suppresses
	  			// it.
	  			if (logPriority <= 0) {
	  				TextProgressBarListener pblistener = new TextProgressBarListener("Catalog download");
	  				worker.addPropertyChangeListener(pblistener);
	  			}
				worker.execute();
				// The worker's own error is checked separately from any exception thrown by get().
				worker.get();	//wait for completion
				if (worker.getError() != null) {
					System.err.println("Error downloading catalog document: " + worker.getError().getLocalizedMessage());
					System.exit(1);
				}
				catalog = new CatalogDownload();
				try {
					catalog.parseCatalogFile(tempfile);
				}
		  		catch (Exception e) {
		  			System.err.println("Error parsing catalog document '" + catalogurlstr + "': " + e.getMessage());
		  			System.exit(1);
		  		}
	  		}
	  		catch (Exception e) {
	  			System.err.println("Error downloading/parsing catalog document '" + catalogurlstr + "': " + e.getMessage());
	  			System.exit(1);
	  		}

	  		File outputDirFile = new File(destdir);
	  		// The output directory is checked only after the catalog has been fetched and parsed.
	  		// It must already exist and is never created.
	  		if (!outputDirFile.exists()) {
	  			System.err.println("ERROR: Specified output directory '" + outputDirFile.getPath() + "' does not exist.");
	  			System.exit(1);
	  		}
	  		else if (!outputDirFile.isDirectory()) {
	  			System.err.println("ERROR: Specified output target exists but is not a directory!");
	  			System.exit(1);
	  		}
			// Timestamps are checked unless --overwrite was given.
			WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(catalog, outputDirFile, null, null, credman, !opt_nochecktimestamps, opt_dryrun, null, 100);
  			if (logPriority <= 0) {
  				TextProgressBarListener pblistener = new TextProgressBarListener("Download data");
  				worker.addPropertyChangeListener(pblistener);
  			}
  			worker.setLoggingPriority(logPriority);
  			worker.execute();
  			try {
  				worker.get();	//wait for completion
  		  		if (logPriority <= 0)
  		  			System.err.println("Success!");
  		  		// Exit status is 0 on success and 1 on any failure.
  		  		System.exit(0);
  			}
  			catch (Exception e) {
  				System.err.println("Error downloading data: " + e.getMessage());
  				System.exit(1);
  			}

  		}
  		else { //interactive mode, start GUI application window
  			// The GUI is built on the Swing event thread.
  			EventQueue.invokeLater(new Runnable() {
  				public void run() {
  					MainFrame mf = new MainFrame(new Main());
  					mf.setVisible(true);
  				}
  			}
  	  		);
  		}
	}
}
