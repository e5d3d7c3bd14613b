/*
 * Immutable pair of a transfer's status code and its optional returned content; the one-argument
 * constructor leaves the content null.
 */
package net.obsavex.html.output.util.io;

/**
 * 传输结果：状态码与返回内容
 */
public class IoStreamResult {

	private final int code;
	private final String content;

	public IoStreamResult(int code) {
		this(code, null);
	}

	public IoStreamResult(int code, String content) {
		this.code = code;
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	public String getContent() {
		return content;
	}
}
