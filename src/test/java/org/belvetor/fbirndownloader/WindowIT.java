package org.belvetor.fbirndownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window's jobs, driving the real MainFrame and its dialogs under a display (Xvfb in CI).
 * The build runs this JVM without a local proxy, so every download asks for a MyProxy credential.
 */
public class WindowIT {
	static final String USER = "fbirnuser", PASS = "fbirnpass123";
	static GridData data;
	MainFrame frame;
	File out;

	@BeforeClass
	public static void setUp() throws Exception {
		data = new GridData();
	}

	@After
	public void tearDown() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 90000; !onEdt(cond); Thread.sleep(100))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container)c, type));
		}
		return found;
	}

	static JDialog dialog(Class<? extends Component> holding) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && !find((Container)w, holding).isEmpty())
				return (JDialog)w;
		return null;
	}

	static boolean hasText(Container root, String text) {
		for (JLabel label : find(root, JLabel.class))
			if (label.getText() != null && label.getText().contains(text))
				return true;
		return false;
	}

	static void click(Container root, String text) throws Exception {
		onEdt(() -> {
			for (AbstractButton b : find(root, AbstractButton.class))
				if (text.equals(b.getText()))
					b.doClick();
			return null;
		});
	}

	/** Starts a download of the catalog in a new window. */
	void download(String url) throws Exception {
		out = GridData.newDir();
		frame = onEdt(() -> {
			MainFrame f = new MainFrame(new Main());
			f.setVisible(true);
			List<JComboBox> boxes = find(f.getContentPane(), JComboBox.class);
			boxes.get(0).getEditor().setItem(url);
			boxes.get(1).getEditor().setItem(out.getPath());
			return f;
		});
		click(frame.getContentPane(), "Download");
	}

	/** Waits for the MyProxy prompt showing the message, and answers it. */
	void answerPrompt(String message, String pass) throws Exception {
		waitFor("prompt", () -> dialog(JPasswordField.class) != null && hasText(dialog(JPasswordField.class), message));
		JDialog prompt = onEdt(() -> dialog(JPasswordField.class));
		onEdt(() -> {
			List<JTextField> fields = find(prompt.getContentPane(), JTextField.class);
			fields.get(2).setText(USER);
			fields.get(3).setText(pass);
			return null;
		});
		click(prompt.getContentPane(), pass == null ? "Cancel" : "OK");
	}

	List<JLabel> messages(String text) throws Exception {
		return onEdt(() -> {
			List<JLabel> found = new ArrayList<JLabel>();
			for (JLabel label : find(frame.getContentPane(), JLabel.class))
				if (label.getText() != null && label.getText().startsWith(text))
					found.add(label);
			return found;
		});
	}

	List<String> titles() throws Exception {
		return onEdt(() -> {
			List<String> found = new ArrayList<String>();
			for (JPanel panel : find(frame.getContentPane(), JPanel.class))
				if (panel.getBorder() instanceof TitledBorder)
					found.add(((TitledBorder)panel.getBorder()).getTitle());
			return found;
		});
	}

	@Test
	public void promptAsksAgainAfterAWrongPassphraseThenDownloads() throws Exception {
		// a file: catalog, so the entry's connection is the one that follows the prompt
		download(data.fileURL("single.xml"));
		answerPrompt("Please enter MyProxy and GridFTP connection parameters", "wrong-passphrase");
		answerPrompt("Error in connection parameters.  Try again:", PASS);
		waitFor("download", () -> new File(out, "single.txt").isFile() && messages("Completed.").size() == 1);
		assertEquals("single\n\n", Files.readString(new File(out, "single.txt").toPath()));
	}

	@Test
	public void cancelInThePromptStopsTheWaitingDownloads() throws Exception {
		download(data.fileURL("study.xml"));
		answerPrompt("Please enter", null);
		waitFor("all entries ended", () -> messages("ERR: ").size() == 3);
		Thread.sleep(500);
		assertEquals(null, onEdt(() -> dialog(JPasswordField.class)));
		assertEquals(0, out.list().length);
		// a later Download click asks again
		click(frame.getContentPane(), "Download");
		answerPrompt("Please enter", PASS);
		waitFor("three completed entries", () -> messages("Completed.").size() == 3);
	}

	@Test
	public void downloadShowsCatalogPanelsAndRemembersChoices() throws Exception {
		String url = data.gsiftp("study.xml");
		download(url);
		answerPrompt("Please enter", PASS);
		waitFor("three completed entries", () -> messages("Completed.").size() == 3);
		assertEquals(List.of("Study 1", "Site A"), titles());
		waitFor("the catalog panel disabled", () -> !find(frame.getContentPane(), JPanel.class).stream()
				.filter(p -> p.getBorder() instanceof TitledBorder && "Study 1".equals(((TitledBorder)p.getBorder()).getTitle()))
				.findFirst().get().isEnabled());
		assertTrue(new File(out, "run1/sub/b.txt").isFile() && new File(out, "run2/c.txt").isFile());
		// the untar thread of each tar-streamed directory ends with it, not idle in its executor
		waitFor("the untar threads to end", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !t.getKey().isDaemon()
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(LinkedBlockingQueue.class.getName()) && f.getMethodName().equals("take"))));
		// the entries reuse the credential that the catalog's connection fetched
		assertEquals("single\n\n", Files.readString(new File(out, "single.txt").toPath()));
		assertEquals(url, new Main().getPropertySet("catalogURL").get(0));
		assertEquals(out.getPath(), new Main().getPropertySet("outputDir").get(0));
	}

	@Test
	public void canceledEntryCanBeRefreshedTwiceWhileLaterEntriesGoOn() throws Exception {
		download(data.fileURL("slow.xml"));
		answerPrompt("Please enter", PASS);
		// the serial catalog's later entries keep it running, and so its retries open
		for (int i = 0; i < 2; i++) {
			waitFor("run 1 running", () -> entryButton(0).isEnabled());
			onEdt(() -> {
				entryButton(0).doClick();
				return null;
			});
			waitFor("run 1 canceled", () -> messages("ERR: Operation canceled.").size() == 1 && entryButton(1).isEnabled());
			onEdt(() -> {
				entryButton(1).doClick();
				return null;
			});
		}
		// one error a cancel: a refresh starts no worker that ran before
		waitFor("the end dialog", () -> dialog(JTabbedPane.class) != null);
		assertEquals(2, (int)onEdt(() -> find(dialog(JTabbedPane.class), JTabbedPane.class).get(0).getTabCount()));
		// an entry's final row text may be queued behind the end dialog, so it shows after the OK
		click(dialog(JTabbedPane.class), "OK");
		waitFor("all entries downloaded", () -> messages("Completed.").size() == 3 && new File(out, "run1/sub/b.txt").isFile());
	}

	/** Button 0 is the first entry's cancel button, 1 its refresh button. */
	JButton entryButton(int i) {
		List<JButton> buttons = new ArrayList<JButton>();
		for (JButton b : find(frame.getContentPane(), JButton.class))
			if (b.getIcon() != null)
				buttons.add(b);
		return buttons.get(i);
	}

	@Test
	public void failuresShowInTheRowTheBorderAndTheEndDialog() throws Exception {
		download(data.gsiftp("missing.xml"));
		answerPrompt("Please enter", PASS);
		waitFor("the end dialog", () -> dialog(JTabbedPane.class) != null);
		JTabbedPane tabs = onEdt(() -> find(dialog(JTabbedPane.class), JTabbedPane.class).get(0));
		assertEquals(1, tabs.getTabCount());
		assertTrue(hasText(tabs, "gone.txt"));
		// the nested catalog's collected error, not the nested worker's wrapper of it
		assertFalse(hasText(tabs, "Error in download"));
		// an entry's final row text may be queued behind the end dialog, so it shows after the OK
		click(dialog(JTabbedPane.class), "OK");
		waitFor("the failed row", () -> messages("ERR: Error getting file listing for remotepath " + data.base + "/gone.txt").size() == 1);
		waitFor("a completed row", () -> !messages("Completed.").isEmpty());
		waitFor("the nested catalog's title", () -> titles().get(1).startsWith("Site B (ERR: "));
	}
}
