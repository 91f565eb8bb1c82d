package org.belvetor.fbirndownloader;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.gssapi.GlobusGSSContextImpl;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.myproxy.MyProxy;
import org.globus.myproxy.MyProxyConstants;
import org.ietf.jgss.GSSCredential;

/**
 * Hands out grid credentials: the one fetched from MyProxy in this run, or the local proxy file.
 * Every GSI use goes through this class, so it switches JGlobus to TLS 1.2 when loaded.
 */
public class CredentialManager {
	private static Log _logger = LogFactory.getLog(CredentialManager.class.getName());
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([^-]+)-----END \\1-----");

	static {
		// JGlobus offers only TLS 1.0, which today's servers and JDKs refuse; its protocol array
		// is final but its elements are not.
		try {
			Field field = GlobusGSSContextImpl.class.getDeclaredField("ENABLED_PROTOCOLS");
			field.setAccessible(true);
			Arrays.fill((String[])field.get(null), "TLSv1.2");
		}
		catch (Exception e) {
			_logger.error("Can't switch GSI to TLS 1.2", e);
		}
	}

	private Main _main = null;
	private Component _parent = null;
	private GSSCredential _credential = null;
	private boolean _canceled = false;

	public CredentialManager(Main main, Component parent) {
		_main = main;
		_parent = parent;
	}

	public GSSCredential getCredential() {
		return _credential;
	}

	/**
	 * The proxy file named by X509_USER_PROXY, else /tmp/x509up_u<uid>; null when it is absent,
	 * unreadable or expired.
	 */
	public GSSCredential getLocalCredential() {
		String path = System.getenv("X509_USER_PROXY");
		if (path == null)
			path = "/tmp/x509up_u" + new com.sun.security.auth.module.UnixSystem().getUid();
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII);
			Matcher m = PEM_BLOCK.matcher(text);
			ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
			PrivateKey key = null;
			while (m.find()) {
				byte[] der = Base64.getMimeDecoder().decode(m.group(2).trim());
				if ("CERTIFICATE".equals(m.group(1)))
					chain.add((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
				else if ("PRIVATE KEY".equals(m.group(1)))
					key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
				else if ("RSA PRIVATE KEY".equals(m.group(1)))
					key = new BouncyCastleOpenSSLKey("RSA", der).getPrivateKey();
			}
			GSSCredential cred = new GlobusGSSCredentialImpl(new X509Credential(key, chain.toArray(new X509Certificate[0])),
					GSSCredential.INITIATE_AND_ACCEPT);
			return cred.getRemainingLifetime() > 0 ? cred : null;
		}
		catch (Exception e) {
			_logger.debug("No usable local credential in " + path, e);
			return null;
		}
	}

	public boolean canGetUserInput() {
		return _parent != null;
	}

	public boolean wasCanceled() {
		return _canceled;
	}

	/**
	 * A new Download click may ask again after a Cancel. Called off the event thread, as a
	 * thread holding the lock may be waiting for the prompt there.
	 */
	public synchronized void clearCanceled() {
		_canceled = false;
	}

	/**
	 * Asks for MyProxy parameters and fetches a credential; without a window nothing is asked. A
	 * refused fetch leaves no credential, so the caller may ask again.
	 */
	public void getNewCredential(final String message) throws CredentialManagerException {
		_credential = null;
		if (!canGetUserInput())
			return;
		final JTextField server = new JTextField(_main.getProperty("myproxyServer") == null ? "localhost" : _main.getProperty("myproxyServer"));
		final JTextField port = new JTextField(Integer.toString(MyProxy.DEFAULT_PORT));
		final JTextField user = new JTextField(_main.getProperty("myproxyUser") == null ? "" : _main.getProperty("myproxyUser"));
		final JPasswordField pass = new JPasswordField();
		final int[] answer = new int[1];
		Runnable ask = new Runnable() {
			public void run() {
				JPanel panel = new JPanel(new GridLayout(0, 2));
				panel.add(new JLabel("MyProxy server:"));
				panel.add(server);
				panel.add(new JLabel("Port:"));
				panel.add(port);
				panel.add(new JLabel("Username:"));
				panel.add(user);
				panel.add(new JLabel("Passphrase:"));
				panel.add(pass);
				answer[0] = JOptionPane.showConfirmDialog(_parent, new Object[] {message, panel}, "MyProxy credential",
						JOptionPane.OK_CANCEL_OPTION);
			}
		};
		try {
			if (SwingUtilities.isEventDispatchThread())
				ask.run();
			else
				SwingUtilities.invokeAndWait(ask);
		}
		catch (Exception e) {
			throw new CredentialManagerException("Error asking for credential", e);
		}
		if (answer[0] != JOptionPane.OK_OPTION) {
			_canceled = true;
			throw new CredentialManagerException("Operation canceled by user.");
		}
		_main.changeProperty("myproxyServer", server.getText());
		_main.changeProperty("myproxyUser", user.getText());
		try {
			_credential = new MyProxy(server.getText(), Integer.parseInt(port.getText().trim()))
					.get(user.getText(), new String(pass.getPassword()), MyProxyConstants.DEFAULT_LIFETIME);
		}
		catch (Exception e) {
			_logger.error("Error getting credential from MyProxy", e);
		}
	}
}
