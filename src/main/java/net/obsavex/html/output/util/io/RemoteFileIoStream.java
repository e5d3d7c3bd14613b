/*
 * Reads and writes single files on an FTP server through Apache Commons Net. Each operation opens
 * its own connection with connect and closes it in a finally block with disconnect, so the client
 * is connected only for the length of one call. getPath resolves a caller's path against a
 * configured remote home directory. Reads buffer the whole remote file in memory and return a
 * stream over that buffer. Writes change into each parent directory on the server, creating it if
 * needed, before storing the file.
 */
package net.obsavex.html.output.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.xbrl.word.common.io.StorageGate;

import system.io.FastByteArrayOutputStream;

public class RemoteFileIoStream implements IoStream {

	private Logger logger = Logger.getLogger(this.getClass());
	// FTP_Client
	private FTPClient client;
	// 端口
	private int port;
	// 主机名
	private String host;
	// 用户
	private String username;
	// 密码
	private String password;
	// passiveMode
	private boolean passiveMode;

	/**
	 * Only stores the settings; the connection is opened by each read or write.
	 */
	public RemoteFileIoStream(String host, int port, String username, String password, boolean passiveMode) throws IOException {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.passiveMode = passiveMode;
	}

	private void connect() throws IOException {
		client = new FTPClient();
		// A keep-alive timeout of 0 turns off the control-channel keep-alive commands during
		// transfers.
		client.setControlKeepAliveTimeout(0);
		client.setControlKeepAliveReplyTimeout(1000);
		// Remote path and file names are sent on the control channel as UTF-8.
		client.setControlEncoding("UTF-8");
		// A port of 0 means the FTP default port.
		if (port == 0) {
			port = client.getDefaultPort();
		}
		logger.info(String.format("ftp client connecting, parameter is host[%s], port[%s]", this.host, this.port));
		client.connect(this.host, this.port);
		int reply = client.getReplyCode();
		// A greeting that is not a positive completion disconnects and throws before any login is
		// tried.
		if (!FTPReply.isPositiveCompletion(reply)) {
			logger.error("a reply code [" + reply + "], connect failure!");
			client.disconnect();
			throw new IOException("a reply code [" + reply + "], connect failure!");
		}
		logger.info("ftp client logining...");
		if (!client.login(this.username, this.password)) {
			logger.error("a reply code [" + client.getReplyCode() + "], login failure.");
			client.logout();
		}
		// Binary type keeps the transferred bytes unchanged, with no line-ending conversion.
		client.setFileType(FTP.BINARY_FILE_TYPE);
		if (passiveMode) {
			logger.info("ftp is passive mode.");
			client.enterLocalPassiveMode();
		} else {
			logger.info("ftp is active mode.");
			client.enterLocalActiveMode();
		}
	}

	@Override
	public InputStream getInputStream(String path, String fileName) throws IOException {
		FastByteArrayOutputStream output = null;
		// An empty file name is rejected with an unchecked exception before any connection is
		// made.
		if (StringUtils.isEmpty(fileName)) {
			throw new IllegalArgumentException("文件名不能为空！");
		}
		path = StringUtils.trimToEmpty(path);
		try {
			connect();
			logger.info(new StringBuilder("ftp read work directory [").append(path).append("] from server").toString());
			FTPFile[] ftpFiles = client.listFiles(path);
			// A null listing is treated as a missing directory, and the listing's reply code is
			// checked next.
			if (ftpFiles == null) {
				throw new IllegalArgumentException(new StringBuilder("文件目录[").append(path).append("]不存在！").toString());
			}
			int dirReply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(dirReply)) {
				logger.error(new StringBuilder("read work dir, reply code is [").append(dirReply).append("]").toString());
				throw new FileNotFoundException(new StringBuilder("FTP获取文件目录：").append(fileName).append(", reply code : ").append(client.getReplyString()).toString());
			}

			// 下载文件
			output = new FastByteArrayOutputStream();

			String remoteAbsolutePath = StorageGate.makePath(path, fileName);

			logger.info(new StringBuilder("ftp read file [").append(remoteAbsolutePath).append("] from server").toString());

			// The whole file is copied into memory here, so memory use grows with the file's size.
			client.retrieveFile(remoteAbsolutePath, output);

			int fileReply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(fileReply)) {
				logger.error(new StringBuilder("retrieve file, reply code is [").append(fileReply).append("]").toString());
				throw new FileNotFoundException(new StringBuilder("FTP获取文件失败：").append(fileName).append(", reply code : ").append(client.getReplyString()).toString());
			}

			return output.getInputStream();
		} catch (IOException e) {
			logger.error(e);
			e.printStackTrace();
			throw e;
		} finally {
			disconnect();
			if (output != null)
				output.close();
		}
	}

	private void disconnect() {
		if (client != null && client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				logger.error(e);
				e.printStackTrace();
			} finally {
				client = null;
			}
		}
	}

	/**
	 * 获得 ftp报告实际路径
	 */
	@Override
	public String getPath(String path, DcReader dc, String taskKey) {
		// The prefix comes from the taskKey section, otherwise from the "ftp" section, or from
		// SystemConfig when no reader is given. The prefix and path are then joined by
		// StorageGate.makePath.
		String prefixPath = "";
		if (dc != null) {
			if (StringUtils.isNotEmpty(taskKey)) {
				prefixPath = dc.getValue(taskKey, "ftp.remote_home");
			} else {
				prefixPath = dc.getValue("ftp", "ftp.remote_home");
			}
		} else {
			prefixPath = SystemConfig.getInstance().getString("ftp.remote_home");
		}
		return StorageGate.makePath(prefixPath, path);
	}

	/**
	 * 获得 ftp报告实际路径 并获得 写入流
	 */
	@Override
	public IoStreamResult write(String path, InputStream inputStream) throws IOException {
		try {
			connect();
			System.out.println("remote connected.");
			// File only splits the remote path, using the local platform separator. On Unix,
			// "/reports/x/a.html" makes createRemoteDirs change into "/", then "reports", then
			// "x", and storeFile then writes "a.html" in that directory.
			File ftpFile = new File(path);
			if (ftpFile.getParentFile() != null) {
				createRemoteDirs(ftpFile.getParentFile());
			}
			// On failure the FTP reply code becomes the result code, which IoStreamFactory rejects
			// because it is not 200.
			if (client.storeFile(ftpFile.getName(), inputStream)) {
				System.out.println("remote write ok.");
				return new IoStreamResult(200, "remote write ok.");
			} else {
				logger.error("remote write error : " + client.getReplyCode());
				return new IoStreamResult(client.getReplyCode(), "remote write error.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e);
			throw e;
		} finally {
			disconnect();
		}

	}

	/**
	 * 递归创建远程服务器目录
	 * 
	 * @param remote
	 *          远程服务器目录
	 * @throws IOException
	 */
	private void createRemoteDirs(File remote) throws IOException {
		// Recursing before acting handles the outermost directory first, so each cd is relative to
		// the one before it.
		if (remote.getParentFile() != null) {
			createRemoteDirs(remote.getParentFile());
		}
		// The root of an absolute path has no name; the cd goes to the root itself.
		String pathname = remote.getParentFile() == null ? remote.getPath() : remote.getName();
		// The mkdir result is ignored, so a directory that already exists is fine, but a failed cd
		// into it ends the write.
		client.makeDirectory(pathname);
		if (!client.changeWorkingDirectory(pathname)) {
			throw new IOException("remote cd error : " + client.getReplyCode() + " " + pathname);
		}
	}
}
