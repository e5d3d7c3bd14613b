package net.obsavex.html.output.util.io;

import static net.obsavex.html.output.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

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
        ftpRoot = Files.createTempDirectory("ftp-root").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reporter");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
        for (String[] dc : new String[][] {{"FTP_OUT", "/out"}, {"ftp", "/in"}}) {
            sql().update("MERGE INTO SYS_DIRECT_CONN VALUES (?, 'db-text', 'FISP', 1, ?)", dc[0],
                    "{\"storage.type\":\"ftp\",\"ftp.server\":\"127.0.0.1\",\"ftp.port\":\"" + port
                            + "\",\"ftp.user_name\":\"reporter\",\"ftp.user_password\":\"secret\",\"ftp.remote_home\":\"" + dc[1] + "\"}");
        }
        sql().update("MERGE INTO SYS_DIRECT_CONN VALUES ('HTTP_OUT', 'db-text', 'FISP', 1, ?)", TestSupport.httpConnection());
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
        assertEquals("a|b\n", FileUtils.readFileToString(new File(ftpRoot, "out/ANN/6/C001/REPORT.TXT"), StandardCharsets.UTF_8));
    }

    @Test
    public void httpWriteLandsAtTheReceiver() throws Exception {
        IoStreamFactory.write("ANN/6/C001/REPORT.TXT", local, "HTTP_OUT");
        assertEquals("a|b\n", FileUtils.readFileToString(new File(TestSupport.httpFolder(), "REPORT.TXT"), StandardCharsets.UTF_8));
    }

    @Test
    public void missingStorageTypeAndEmptyTaskKeyAreRefused() {
        for (String taskKey : new String[] {"NO_TYPE", ""}) {
            try {
                IoStreamFactory.write("REPORT.TXT", local, taskKey);
                fail("refused: " + taskKey);
            } catch (IllegalAccessException e) {
                assertEquals(taskKey.isEmpty() ? "直连通道ID不可为空" : "storage.type doesn't exist", e.getMessage());
            }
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
        IoStreamResult result = new HttpFileIoStream(TestSupport.httpUrl(), "post")
                .write("ignored", "stream.txt", new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, result.getCode());
        assertEquals("streamed", FileUtils.readFileToString(new File(TestSupport.httpFolder(), "stream.txt"), StandardCharsets.UTF_8));
    }
}
