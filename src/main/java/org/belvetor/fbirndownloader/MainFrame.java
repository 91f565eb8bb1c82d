/*
 * Swing window that collects a catalog URL, an output directory and the options, then runs the
 * download in two background stages. On Download, startDownload validates the inputs and saves
 * them through Main's remembered settings. A SwingWorker then fetches the catalog to a temp file
 * with WorkerDownloadFromURL and parses it as a CatalogDownload. Its done() step starts a
 * WorkerDownloadFromCatalog that adds its panels to _downloadPanel. A single CredentialManager,
 * parented to this frame, serves every download started here.
 */
package org.belvetor.fbirndownloader;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The desktop window: catalog URL, output directory and options, and the panel into which the
 * download workers add their catalog panels.
 */
public class MainFrame extends JFrame {
	private static Log _logger = LogFactory.getLog(MainFrame.class.getName());

	private Main _main = null;
	private CredentialManager _credman = null;
	private JComboBox<String> _urlBox = null;
	private JComboBox<String> _dirBox = null;
	private JCheckBox _dryRunBox = new JCheckBox("Dry run");
	private JCheckBox _overwriteBox = new JCheckBox("Overwrite (no timestamp check)");
	private JButton _downloadButton = new JButton("Download");
	private JPanel _downloadPanel = new JPanel(new GridBagLayout());

	public MainFrame(Main main) {
		super("FBIRN Downloader");
		_main = main;
		// Passing the frame as parent makes canGetUserInput true, so credential prompts appear
		// over this window.
		_credman = new CredentialManager(main, this);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The remembered values, most recent first, become the drop-down list.
		_urlBox = new JComboBox<String>(main.getPropertySet("catalogURL"));
		_urlBox.setEditable(true);
		_dirBox = new JComboBox<String>(main.getPropertySet("outputDir"));
		_dirBox.setEditable(true);
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Setting the selection also updates the editor text that startDownload reads.
				if (chooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION)
					_dirBox.setSelectedItem(chooser.getSelectedFile().getPath());
			}
		});
		_downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				startDownload();
			}
		});

		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Row 0 holds the URL label and a URL box spanning two columns. Row 1 holds the directory
		// label, box and browse button. Row 2 holds the two checkboxes and the button. Only the
		// boxes get weightx 1, so they take the extra width.
		constraints.gridy = 0;
		form.add(new JLabel("Catalog URL:"), constraints);
		constraints.weightx = 1;
		constraints.gridwidth = 2;
		form.add(_urlBox, constraints);
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.gridwidth = 1;
		form.add(new JLabel("Output directory:"), constraints);
		constraints.weightx = 1;
		form.add(_dirBox, constraints);
		constraints.weightx = 0;
		form.add(browseButton, constraints);
		constraints.gridy = 2;
		form.add(_dryRunBox, constraints);
		form.add(_overwriteBox, constraints);
		form.add(_downloadButton, constraints);

		JPanel top = new JPanel(new BorderLayout());
		// In NORTH the panel keeps its preferred height at the top of the scroll pane instead of
		// being stretched to fill it.
		top.add(_downloadPanel, BorderLayout.NORTH);
		getContentPane().add(form, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(top), BorderLayout.CENTER);
		setSize(700, 500);
	}

	/**
	 * Does what Main's headless branch does, in the window's terms: fetch and parse the catalog
	 * off the event thread, then start its download worker.
	 */
	void startDownload() {
		// the editors hold what was typed, even before it is committed as the selection
		final String url = _urlBox.getEditor().getItem().toString().trim();
		String dir = _dirBox.getEditor().getItem().toString().trim();
		if (url.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please enter a catalog URL.");
			return;
		}
		final File outputDir = new File(dir);
		// Checked before anything is saved, so an invalid directory is never remembered.
		if (!outputDir.isDirectory()) {
			JOptionPane.showMessageDialog(this, "Output directory '" + dir + "' does not exist or is not a directory.");
			return;
		}
		// Saved before the fetch, so the values are remembered even when the catalog then fails to
		// download.
		_main.changeProperty("catalogURL", url);
		_main.changeProperty("outputDir", dir);
		// The options are read on the event thread now; the workers use only these captured
		// copies.
		final boolean dryRun = _dryRunBox.isSelected();
		final boolean overwrite = _overwriteBox.isSelected();

		new SwingWorker<CatalogDownload, Void>() {
			protected CatalogDownload doInBackground() throws Exception {
				// Runs here, off the event thread, as CredentialManager requires; it lets a new
				// click prompt again after an earlier Cancel.
				_credman.clearCanceled();
				File tempfile = File.createTempFile("fbirndownload.", ".xml");
				tempfile.deleteOnExit();
				WorkerDownloadFromURL worker = new WorkerDownloadFromURL(new URI(url), tempfile, _credman);
				worker.execute();
				// Blocks this background thread until the URL worker ends; that worker reports its
				// failure through getError rather than through get.
				worker.get();
				if (worker.getError() != null)
					throw worker.getError();
				CatalogDownload catalog = new CatalogDownload();
				// This runs only after the download has completed without error, so the parser
				// always sees the whole file.
				catalog.parseCatalogFile(tempfile);
				return catalog;
			}
			protected void done() {
				CatalogDownload catalog;
				try {
					catalog = get();
				}
				catch (Exception e) {
					// get wraps a failure from doInBackground in an ExecutionException, so its
					// cause carries the real message; other exceptions are shown as they are.
					Throwable cause = e.getCause() == null ? e : e.getCause();
					_logger.error("Error getting catalog", cause);
					JOptionPane.showMessageDialog(MainFrame.this, "Error downloading/parsing catalog document '" + url + "': " + cause.getMessage());
					return;
				}
				// !overwrite keeps the timestamp check on unless the Overwrite box is ticked.
				WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(catalog, outputDir, _downloadPanel, null,
						_credman, !overwrite, dryRun, null, 100);
				worker.addPropertyChangeListener(catalog);
				// done() runs on the event thread, so the catalog worker is created and started
				// there.
				worker.execute();
			}
		}.execute();
	}
}
