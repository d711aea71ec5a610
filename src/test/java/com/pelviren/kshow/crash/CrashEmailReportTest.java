/*
 * Checks, under Robolectric, how a CrashEmailReport started on the app context handles an uncaught
 * exception on a new thread. It must write one log under files/crash, mail that log through a
 * local GreenMail SMTPS server, and pass the very same exception to the default handler that was
 * installed before the report started. setUp swaps three JVM-wide settings: the default uncaught
 * handler, the Conscrypt provider and the default SSLContext. tearDown puts each one back. One
 * test delivers the mail to a running server; the other points the report at a port with no server
 * and still expects the log and the handing on.
 */
package com.pelviren.kshow.crash;

import android.content.Context;

import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The crash report against the GreenMail stand-in (SMTPS on a free loopback port): an uncaught
 * exception saves the log, mails it, and is handed on to the handler that was there before.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashEmailReportTest {

	/**
	 * The sender doubles as the GreenMail user with the password that report() configures.
	 */
	private static final String SENDER = "crash-sender@mail.example";
	private static final String RECEIVER = "crash-receiver@mail.example";

	/**
	 * Filled from the dying thread rather than the test thread, so the list must be thread-safe;
	 * each test expects exactly one entry.
	 */
	private final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
	/**
	 * The default handler found before setUp, which may be null; tearDown restores it.
	 */
	private Thread.UncaughtExceptionHandler before;
	private SSLContext ssl;
	/**
	 * Stays null when no Conscrypt provider is registered, and tearDown then inserts nothing.
	 */
	private Provider conscrypt;
	/**
	 * Only the mailing test sets this; it stays null otherwise, which is why tearDown checks it.
	 */
	private GreenMail greenMail;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The lambda below must already be the default when report() starts the report, because
		// the tests expect the crash to reach whatever handler was the default at that moment.
		before = Thread.getDefaultUncaughtExceptionHandler();
		// stands for the system's handler, which ends the app
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		// GreenMail's SSL server wants cipher suites Robolectric's Conscrypt refuses: JDK's SSL here
		conscrypt = Security.getProvider("Conscrypt");
		// removeProvider does nothing when no provider has that name.
		Security.removeProvider("Conscrypt");
		// GreenMail's certificate is self-signed: trust it for this test only
		ssl = SSLContext.getDefault();
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new DummyTrustManager() }, null);
		// setDefault is JVM-wide, so every SSL socket opened during the test uses the trust-all
		// context until tearDown restores the old one.
		SSLContext.setDefault(trustAll);
	}

	@After
	public void tearDown() {
		// Undone in reverse order of setUp: server first, then the SSL context, the provider and
		// the handler.
		if (greenMail != null) {
			greenMail.stop();
		}
		SSLContext.setDefault(ssl);
		if (conscrypt != null) {
			// Provider positions are 1-based, so 1 gives Conscrypt the highest preference again.
			Security.insertProviderAt(conscrypt, 1);
		}
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void crashIsSavedMailedAndHandedOn() throws Exception {
		ServerSetup smtps = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
		greenMail = new GreenMail(smtps);
		greenMail.setUser(SENDER, SENDER, "secret");
		greenMail.start();
		// The port is read back from the running server. crash() returns only after the dying
		// thread has ended, and the report runs on that thread.
		IllegalStateException crash = crash(report(greenMail.getSmtps().getPort()));

		// Checked before the mail: the log must already exist once the thread is gone.
		File log = onlyLog();
		// Waits up to 5000 ms for one message; false fails the test.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals(RECEIVER, mail.getAllRecipients()[0].toString());
		assertEquals(SENDER, mail.getFrom()[0].toString());
		// Part 0 is taken as the body and part 1 as the attached log, which must carry the saved
		// file's name.
		BodyPart attachment = ((MimeMultipart) mail.getContent()).getBodyPart(1);
		assertEquals(log.getName(), attachment.getFileName());
		ByteArrayOutputStream mailed = new ByteArrayOutputStream();
		// writeTo streams the decoded attachment content, so the transfer encoding does not affect
		// the comparison.
		attachment.getDataHandler().writeTo(mailed);
		// mail carries text lines with CRLF
		assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8),
				mailed.toString("UTF-8").replace("\r\n", "\n"));
		assertEquals(1, handedOn.size());
		assertEquals(crash, handedOn.get(0));
	}

	@Test
	public void unreachableMailServerStillSavesAndHandsOn() throws Exception {
		// No server is started on this port, so the connection fails; the log must still be saved
		// and the crash handed on.
		IllegalStateException crash = crash(report(freePort()));

		onlyLog();
		assertEquals(1, handedOn.size());
		assertEquals(crash, handedOn.get(0));
	}

	/** Configured and started as MyApplication does, with the stand-in's address. */
	private CrashEmailReport report(int port) {
		CrashEmailReport report = new CrashEmailReport(context);
		report.setReceiver(RECEIVER);
		report.setSender(SENDER);
		report.setSendPassword("secret");
		report.setSMTPHost("127.0.0.1");
		report.setPort(String.valueOf(port));
		report.start();
		return report;
	}

	/** A thread of the app dies of an uncaught exception; the report runs on it. */
	private IllegalStateException crash(CrashEmailReport report) throws Exception {
		IllegalStateException crash = new IllegalStateException("boom on a screen");
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		// Waits up to 60 s for the report to finish on the dying thread; assertFalse turns a hang
		// into a failure.
		thread.join(60000);
		assertFalse(thread.isAlive());
		return crash;
	}

	private File onlyLog() throws Exception {
		// listFiles gives null if the crash directory was never made, and logs.length then throws.
		File[] logs = new File(context.getFilesDir(), "crash").listFiles();
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// The log text is the failure message, so a mismatch prints the whole log.
		assertTrue(text, text.contains("IllegalStateException: boom on a screen"));
		return logs[0];
	}

	/**
	 * Port 0 lets the OS pick an unused port; the socket closes on return so the port can be bound
	 * again.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
