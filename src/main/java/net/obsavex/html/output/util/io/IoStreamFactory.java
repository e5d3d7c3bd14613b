/*
 * Routes report files to the storage configured in sys_direct_conn, building a new DcReader, and
 * so querying the database again, on every call. write finds the section whose id equals taskKey,
 * reads its storage.type and delegates to writeFtp or writeHttp. It turns a non-200 result or an
 * unknown type into IllegalAccessException. getInputStream reads only through a section literally
 * named "ftp". The FTP helpers default to port 21 and passive mode when those settings are missing
 * or not usable.
 */
package net.obsavex.html.output.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IoStreamFactory {
	
	private static Logger logger = Logger.getLogger(IoStreamFactory.class);
	
	/**
	 * 通过默认配置获得输入流
	 */
	public static InputStream getInputStream(String path, String fileName) throws IOException {
		// Each call reloads the table, so configuration changes are seen on the next call.
		DcReader dc = new DcReader();
		Properties props = dc.getProperties("ftp");
		// Without an "ftp" section the method returns null, so callers must handle a null stream.
		if (props != null) {
			return readFtpStream(path, fileName,dc,"ftp");
		} else {
			dc.getProperties("http");
		}
		return null;
	}

	
	public static void write(String path, File file ,String taskKey) throws IllegalAccessException{
	  // A null or empty taskKey is rejected before the database is touched.
	  if(StringUtils.isEmpty(taskKey)){
	    throw new IllegalAccessException("直连通道ID不可为空");
	  }
		DcReader dc = new DcReader();
		
		Iterable<String> keys = dc.getSections();
		// Only the section equal to taskKey is acted on. If none matches, the method returns
		// without writing or throwing; for example, taskKey "7" with sections "1" and "2" does
		// nothing.
		for (String section : keys) {
		  if(!taskKey.equals(section)){
		    continue;
		  }
			String storageType = dc.getValue(section, "storage.type");
			// storage.type is compared ignoring case, so "FTP" works, while a missing storage.type
			// falls to the else branch and throws.
			if ("ftp".equalsIgnoreCase(storageType)) {
				IoStreamResult result = writeFtp( path,  file ,dc,section);
				/*-----------------返回结果并  打印调试 ------------------*/
				if(result.getCode() != 200){
				  throw new IllegalAccessException("发生异常："+result.getContent());
				}
				logger.info(section+ ":返回结果 -- 代码："+result.getCode() + " -- 内容："+result.getContent());
			} else if ("http".equalsIgnoreCase(storageType)) {
				
				IoStreamResult result=writeHttp( path,  file ,dc,section);
				/*-----------------返回结果并  打印调试 ------------------*/
				logger.info(section+ ":返回结果 -- 代码："+result.getCode() + " -- 内容："+result.getContent());
				// The HTTP result is logged before the code check, so failures are logged too,
				// whereas the FTP branch logs only on success.
				if(result.getCode() != 200){
				  throw new IllegalAccessException("发生异常："+result.getContent());
				}
			} else {
				logger.info("storage.type doesn't exist");
				throw new IllegalAccessException("storage.type doesn't exist");
			}
		}
	}
	
	/**
	 * @param path 抽取或生成的报告路径
	 * @param fileName 文件名
	 * @param dc
	 * @param section
	 * @return
	 */
	private static InputStream readFtpStream(String path, String fileName,DcReader dc,String section) throws IOException{
			// Unlike writeFtp, this lets connection and retrieval IOExceptions propagate to the
			// caller.
			IoStream remoteFileIOStream = null;
			// 文件服务器ip
			String addr = dc.getValue(section, "ftp.server");
			// 端口号
			int port = 21;
			try {
				String strPort = dc.getValue(section, "ftp.port");
				if (StringUtils.isNotEmpty(strPort)) {
					// A non-numeric ftp.port such as "abc" is logged and port stays 21.
					port = Integer.parseInt(strPort);
				}
			} catch (NumberFormatException ex) {
				logger.info(ex.getMessage() + "ftp.port");
			}
			// 用户名
			String username = dc.getValue(section, "ftp.user_name");
			// 密码
			String password = dc.getValue(section, "ftp.user_password");
			// ftp模式， 被动式 是 true，主动式是false
			boolean passiveMode = true;
			try {
				String strPassive = dc.getValue(section, "ftp.passive_mode");
				if (StringUtils.isNotEmpty(strPassive)) {
					passiveMode = Boolean.parseBoolean(strPassive);
				}
			} catch (Exception ex) {
				logger.info(ex.getMessage() + "ftp.passive_mode");
			}
			remoteFileIOStream = new RemoteFileIoStream(addr, port, username, password, passiveMode);
			// The requested path is prefixed by the section's ftp.remote_home.
			String actualPath = remoteFileIOStream.getPath(path, dc, section);
			return  remoteFileIOStream.getInputStream(actualPath, fileName);
	}
	
	/**
	 * @param path 抽取或生成的报告路径
	 * @param file 文件
	 * @param dc
	 * @param section
	 * @return
	 */
	private static IoStreamResult writeFtp(String path, File file ,DcReader dc,String section){
			// I/O failures here, including those rethrown by RemoteFileIoStream.write, become a
			// generic 500 result, which write then turns into IllegalAccessException.
			try {
				IoStream remoteFileIOStream = null;
				// 文件服务器ip
				String addr = dc.getValue(section, "ftp.server");
				// 端口号
				int port = 21;
				try {
					String strPort = dc.getValue(section, "ftp.port");
					if (StringUtils.isNotEmpty(strPort)) {
						port = Integer.parseInt(strPort);
					}
				} catch (NumberFormatException ex) {
					logger.info(ex.getMessage() + "ftp.port");
				}
				// 用户名
				String username = dc.getValue(section, "ftp.user_name");
				// 密码
				String password = dc.getValue(section, "ftp.user_password");
				// ftp模式， 被动式 是 true，主动式是false
				boolean passiveMode = true;
				try {
					String strPassive = dc.getValue(section, "ftp.passive_mode");
					if (StringUtils.isNotEmpty(strPassive)) {
						passiveMode = Boolean.parseBoolean(strPassive);
					}
				} catch (Exception ex) {
					logger.info(ex.getMessage() + "ftp.passive_mode");
				}
				InputStream inputStream = null;
				try {
					remoteFileIOStream = new RemoteFileIoStream(addr, port, username, password, passiveMode);
					String actualPath = remoteFileIOStream.getPath(path, dc, section);
					// The local file is opened only after the remote path is resolved, and it is
					// closed in the finally block whether the upload returns or throws. A missing
					// file ends as the 500 result.
					inputStream = new FileInputStream(file);
					return remoteFileIOStream.write(actualPath, inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new IoStreamResult(500, "发生异常");
	}
	
	/**
	 * @param path 响应参数   请求路径
	 * @param file 文件
	 * @param dc
	 * @param section
	 * @return
	 */
	private static IoStreamResult writeHttp(String path, File file ,DcReader dc,String section){
		// Every HTTP setting comes from the section, and a missing key yields null. For the
		// timeouts, null leaves the HttpClient default, a null URL gives a 500 result, and a null
		// subType gives a 404 result.
		String fileName = file.getName();
		String url = dc.getValue(section, "http.url");
		String subType = dc.getValue(section, "http.subType");
		HttpFileIoStream ios = new HttpFileIoStream(url, subType);
		ios.setConnectionRequestTimeout(dc.getValue(section, "http.connectionRequestTimeout"));
		ios.setConnectTimeout(dc.getValue(section, "http.connectTimeout"));
		ios.setSocketTimeout(dc.getValue(section, "http.socketTimeout"));
		ios.setRedirectsEnabled(dc.getValue(section, "http.redirectsEnabled"));
		return ios.write(path, fileName, file);
	}
}
