/*
 * Common contract for remote storage: resolve a configured path, read a file as a stream, and
 * write a stream.
 */
package net.obsavex.html.output.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * 统一方式写入/读取文件
 * 
 */
public interface IoStream {

	/**
	 * path 相对路径地址
	 */
	public InputStream getInputStream(String path, String fileName) throws IOException;

	public String getPath(String path, DcReader reader, String taskKey);

	public IoStreamResult write(String path, InputStream inputStream) throws IOException;

}
