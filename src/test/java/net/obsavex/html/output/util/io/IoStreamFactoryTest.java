/*
 * Tests IoStreamFactory transfers against an embedded Apache FtpServer and the shared HTTP storage
 * test server, both on 127.0.0.1. Connections are JSON rows in SYS_DIRECT_CONN, looked up by task
 * key. Class setup starts FTP, adds FTP_OUT, ftp, HTTP_OUT and NO_TYPE and writes one local file;
 * teardown stops FTP and deletes those rows. Failure cases use bare sockets that refuse or never
 * answer.
 */
package net.obsavex.html.output.util.io;

import static net.obsavex.html.output.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obsavex.html.output.TestSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transfers to the direct connections' storage: an embedded FTP server and the HTTP storage
 * stand-in, both on 127.0.0.1.
 */
public class IoStreamFactoryTest {

    private static FtpServer ftp;
    private static File ftpRoot;
    private static File local;

    @BeforeClass
    public static void startFtp() throws Exception {
        // The user's home; each connection's remote_home is a subfolder of it.
        ftpRoot = Files.createTempDirectory("ftp-root").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 picks a free port, read back after start; the rows below need it, so they come
        // after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reporter");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        // Write permission lets uploads create folders and files.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
        // The row keyed ftp, with /in, is the one getInputStream reads from in the test further
        // down.
        for (String[] dc : new String[][] {{"FTP_OUT", "/out"}, {"ftp", "/in"}}) {
            sql().update("MERGE INTO SYS_DIRECT_CONN VALUES (?, 'db-text', 'FISP', 1, ?)", dc[0],
                    "{\"storage.type\":\"ftp\",\"ftp.server\":\"127.0.0.1\",\"ftp.port\":\"" + port
                            + "\",\"ftp.user_name\":\"reporter\",\"ftp.user_password\":\"secret\",\"ftp.remote_home\":\"" + dc[1] + "\"}");
        }
        sql().update("MERGE INTO SYS_DIRECT_CONN VALUES ('HTTP_OUT', 'db-text', 'FISP', 1, ?)", TestSupport.httpConnection());
        // Has a URL but no storage.type.
        sql().update("MERGE INTO SYS_DIRECT_CONN VALUES ('NO_TYPE', 'db-text', 'FISP', 1, '{\"http.url\":\"http://127.0.0.1:1/\"}')");
        local = new File("target/test-data/transfer/REPORT.TXT");
        FileUtils.writeStringToFile(local, "a|b\n", StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stopFtp() {
        ftp.stop();
        sql().update("DELETE FROM SYS_DIRECT_CONN WHERE DC_ID IN ('FTP_OUT', 'ftp', 'HTTP_OUT', 'NO_TYPE')");
    }

    @Test
    public void ftpWriteLandsUnderRemoteHomeWithFoldersCreated() throws Exception {
        IoStreamFactory.write("ANN/6/C001/REPORT.TXT", local, "FTP_OUT");
        // Folders in the remote path are created under /out.
        assertEquals("a|b\n", FileUtils.readFileToString(new File(ftpRoot, "out/ANN/6/C001/REPORT.TXT"), StandardCharsets.UTF_8));
    }

    @Test
    public void httpWriteLandsAtTheReceiver() throws Exception {
        IoStreamFactory.write("ANN/6/C001/REPORT.TXT", local, "HTTP_OUT");
        // The HTTP receiver stores by file name only; the folders in the path are not kept.
        assertEquals("a|b\n", FileUtils.readFileToString(new File(TestSupport.httpFolder(), "REPORT.TXT"), StandardCharsets.UTF_8));
    }

    @Test
    public void missingStorageTypeAndEmptyTaskKeyAreRefused() {
        for (String taskKey : new String[] {"NO_TYPE", ""}) {
            try {
                IoStreamFactory.write("REPORT.TXT", local, taskKey);
                fail("refused: " + taskKey);
            } catch (IllegalAccessException e) {
                // Both are refused with IllegalAccessException, each with its own message.
                assertEquals(taskKey.isEmpty() ? "直连通道ID不可为空" : "storage.type doesn't exist", e.getMessage());
            }
        }
    }

    @Test
    public void refusedFtpConnectAndFailedCdFailTheWrite() throws Exception {
        // a server that answers every connection with a negative greeting
        ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread greeter = new Thread(() -> {
            while (!refusing.isClosed()) {
                try (Socket socket = refusing.accept()) {
                    // Every connection gets a 550 reply and is then closed.
                    socket.getOutputStream().write("550 Refused\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    return;
                }
            }
        });
        greeter.setDaemon(true);
        greeter.start();
        sql().update("MERGE INTO SYS_DIRECT_CONN VALUES ('FTP_REFUSED', 'db-text', 'FISP', 1, ?)",
                "{\"storage.type\":\"ftp\",\"ftp.server\":\"127.0.0.1\",\"ftp.port\":\"" + refusing.getLocalPort() + "\"}");
        // a file stands where the folder "blocked" would be made
        FileUtils.writeStringToFile(new File(ftpRoot, "out/blocked"), "", StandardCharsets.UTF_8);
        try {
            // A refused greeting and a folder that can't be made both fail the same way.
            for (String[] write : new String[][] {{"REPORT.TXT", "FTP_REFUSED"}, {"blocked/REPORT.TXT", "FTP_OUT"}}) {
                try {
                    IoStreamFactory.write(write[0], local, write[1]);
                    fail("refused: " + write[1]);
                } catch (IllegalAccessException e) {
                    assertEquals("发生异常：发生异常", e.getMessage());
                }
            }
            // After the failed cd, nothing was uploaded into /out itself.
            assertFalse(new File(ftpRoot, "out/REPORT.TXT").exists());
        } finally {
            // Closing the socket ends the greeter's accept loop.
            refusing.close();
            sql().update("DELETE FROM SYS_DIRECT_CONN WHERE DC_ID = 'FTP_REFUSED'");
        }
    }

    /**
     * The 20-second limit stops the test if the 500 ms timeouts are not applied.
     */
    @Test(timeout = 20000)
    public void httpWriteKeepsItsTimeoutsAndTakesHttps() throws Exception {
        // a server that accepts connections and never answers
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        List<Socket> held = new ArrayList<Socket>();
        Thread holder = new Thread(() -> {
            try {
                while (true) {
                    // Keeping the accepted sockets referenced keeps them open, so the client waits
                    // on its socket timeout.
                    held.add(silent.accept());
                }
            } catch (IOException e) {
                return;
            }
        });
        holder.setDaemon(true);
        holder.start();
        try {
            // https fails too, since the server never answers the handshake.
            for (String scheme : new String[] {"http", "https"}) {
                sql().update("MERGE INTO SYS_DIRECT_CONN VALUES ('HTTP_SILENT', 'db-text', 'FISP', 1, ?)", "{\"storage.type\":\"http\",\"http.url\":\""
                        + scheme + "://127.0.0.1:" + silent.getLocalPort() + "/upload\",\"http.subType\":\"post\","
                        + "\"http.connectTimeout\":\"500\",\"http.socketTimeout\":\"500\"}");
                try {
                    IoStreamFactory.write("REPORT.TXT", local, "HTTP_SILENT");
                    fail("no answer: " + scheme);
                } catch (IllegalAccessException e) {
                    // Timeouts end with a message whose detail is null.
                    assertEquals("发生异常：null", e.getMessage());
                }
            }
        } finally {
            // Closing the server makes accept throw, which ends the holder thread.
            silent.close();
            sql().update("DELETE FROM SYS_DIRECT_CONN WHERE DC_ID = 'HTTP_SILENT'");
        }
    }

    @Test
    public void getInputStreamReadsFromTheDefaultFtpSection() throws Exception {
        FileUtils.writeStringToFile(new File(ftpRoot, "in/2024/back.txt"), "read back", StandardCharsets.UTF_8);
        try (InputStream in = IoStreamFactory.getInputStream("2024", "back.txt")) {
            assertEquals("read back", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void httpFileIoStreamUploadsAStream() throws Exception {
        // HttpFileIoStream used directly with an input stream.
        IoStreamResult result = new HttpFileIoStream(TestSupport.httpUrl(), "post")
                .write("ignored", "stream.txt", new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, result.getCode());
        // The file is stored as stream.txt at the receiver's folder root.
        assertEquals("streamed", FileUtils.readFileToString(new File(TestSupport.httpFolder(), "stream.txt"), StandardCharsets.UTF_8));
    }
}
