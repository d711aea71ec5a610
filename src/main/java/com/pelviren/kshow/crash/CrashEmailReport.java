/*
 * Saves each uncaught exception's stack trace to a file under the app's files/crash folder. It
 * then mails that file as an attachment from a short-lived background thread, and finally hands
 * the exception to the handler that was installed before start. The five setters must be called
 * before a crash, since the mail thread reads those fields at send time. Failures while saving or
 * mailing are only logged, so the previous handler still runs.
 */
package com.pelviren.kshow.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 异常报告：未捕获的异常先把堆栈保存到文件（files/crash/），再把文件发邮件
 * （SMTP over SSL，带认证），最后交给原来的处理器，应用照常崩溃退出。
 */
public class CrashEmailReport implements Thread.UncaughtExceptionHandler, CrashListener {

	// 每个网络阶段（连接、读、写）的超时，以及等待发信线程的上限，崩溃时不会卡住
	private static final int TIMEOUT = 10000;
	private static final long SEND_WAIT = 30000;

	private Context context;
	private String receiver;
	private String sender;
	private String sendPassword;
	private String smtpHost;
	private String port;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashEmailReport(Context context) {
		this.context = context;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSendPassword(String sendPassword) {
		this.sendPassword = sendPassword;
	}

	public void setSMTPHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * 注册为未捕获异常的处理器
	 */
	public void start() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 再次启动（如测试里每次新建应用）时接在原来的处理器上，不层层套用旧的报告
		if (defaultHandler instanceof CrashEmailReport) {
			defaultHandler = ((CrashEmailReport) defaultHandler).defaultHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(context.getFilesDir(), "crash");
			dir.mkdirs();
			File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			// The first line holds the time and the crashing thread's name, followed by the full
			// stack trace.
			writer.println(new Date() + " thread " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
			afterSaveCrash(file);
		} catch (Throwable e) {
			Log.e("CrashEmailReport", "crash report failed", e);
		}
		// Chaining to the previous handler lets the platform finish the crash as usual; if none
		// was installed, the method just returns.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 把保存的崩溃文件发邮件。在另一个线程发送（主线程上不许联网），最多等 SEND_WAIT 毫秒。
	 */
	@Override
	public void afterSaveCrash(final File crashReport) {
		Thread send = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Properties props = new Properties();
					// Properties is a Hashtable, so a host or port that was never set makes put
					// throw. The catch below logs it and no mail goes out.
					props.put("mail.smtp.host", smtpHost);
					props.put("mail.smtp.port", port);
					props.put("mail.smtp.auth", "true");
					props.put("mail.smtp.ssl.enable", "true");
					props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT));
					props.put("mail.smtp.timeout", String.valueOf(TIMEOUT));
					props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT));
					Session session = Session.getInstance(props, new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(sender, sendPassword);
						}
					});
					MimeMessage message = new MimeMessage(session);
					message.setFrom(new InternetAddress(sender));
					// InternetAddress.parse accepts a comma-separated list, so receiver may name
					// several recipients.
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver));
					message.setSubject("Kshow crash report " + crashReport.getName(), "UTF-8");
					message.setSentDate(new Date());
					MimeBodyPart text = new MimeBodyPart();
					text.setText("崩溃日志见附件 " + crashReport.getName(), "UTF-8");
					MimeBodyPart file = new MimeBodyPart();
					file.attachFile(crashReport);
					MimeMultipart multipart = new MimeMultipart();
					multipart.addBodyPart(text);
					multipart.addBodyPart(file);
					message.setContent(multipart);
					Transport.send(message);
				} catch (Exception e) {
					Log.e("CrashEmailReport", "crash mail not sent", e);
				}
			}
		}, "crash-mail");
		// Daemon, so a mail still stuck after the wait cannot keep the dying process alive. The
		// join caps the wait at SEND_WAIT, 30 seconds, even if sending hangs.
		send.setDaemon(true);
		send.start();
		try {
			send.join(SEND_WAIT);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
