package com.pelviren.kshow.util;

import com.pelviren.kshow.Kshow;
import com.pelviren.kshow.db.BomService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

/** What the show screens' materials and the download screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** A material's relatives: the same name before "-" with another letter a–h or A–H. */
	@Test
	public void bomRelativesShareThePrefixAndDifferInTheLetterOnly() throws Exception {
		Kshow.app();
		String[] names = { "门芯-b", "门芯-a", "大门芯-c", "门芯-ab", "门芯-C", "门芯-x" };
		for (int i = 0; i < names.length; i++) {
			new BomService().insertBom(new Object[] { i, names[i], 1, "t", "f", 0, 0 });
		}
		assertEquals(new HashSet<String>(Arrays.asList("门芯-b", "门芯-a", "门芯-C")),
				new HashSet<String>(CalculateUtil.getBomRelative("门芯-b")));
	}

	/** A download that breaks off leaves no file behind to be served as the picture later. */
	@Test
	public void brokenDownloadLeavesNoFile() throws Exception {
		Kshow.app();
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[4096]);
				// the first chunk of the picture, then the connection drops
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nhalf\r\n".getBytes());
			} catch (IOException e) {
			}
		}).start();
		File folder = Files.createTempDirectory("kshow").toFile();
		folder.deleteOnExit();
		new KshowUtil().downLoadImage("http://127.0.0.1:" + server.getLocalPort() + "/p.png", folder.getPath());
		server.close();
		assertEquals(0, folder.list().length);
	}
}
