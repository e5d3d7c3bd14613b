/*
 * Uploads a file or stream as a multipart POST to one fixed URL using Apache HttpClient, and
 * reports the HTTP status code and body as an IoStreamResult. write performs an upload only when
 * subType equals "post" in any case; any other value returns a 404 result without a network call.
 * Each upload first validates the URL, then builds a fresh client and applies timeouts from
 * buildRequestConfig. It runs the request through execute and closes the client afterward. The
 * string setters must be called before write for their values to take effect.
 */
package net.obsavex.html.output.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpFileIoStream {
	private Logger logger = Logger.getLogger(this.getClass());

	private String url;
	private String subType;
	/**
	 * Timeouts are kept as strings and parsed only when a request is built. A null or empty value
	 * leaves the HttpClient default in place.
	 */
	private String connectTimeout;
	private String connectionRequestTimeout;
	private String socketTimeout;
	private String redirectsEnabled;

	/**
	 * @param url
	 *          上传url地址
	 * @param subType
	 *          操作方式 post
	 */
	public HttpFileIoStream(String url, String subType) {
		this.url = url;
		this.subType = subType;
	}

	/**
	 * 上传文件
	 */
	public IoStreamResult write(String path, String fileName, File file) {
		if ("post".equalsIgnoreCase(subType)) {
			// The part name sent is file.getName(), not the fileName argument, and path plays no
			// part in the request; the URL alone picks the target.
			return postFile(path, file.getName(), file);
		} else {
			// Because the comparison is called on the literal, a null subType also lands here
			// instead of throwing.
			return new IoStreamResult(404, "subType doesn\'t exist");
		}
	}

	public IoStreamResult write(String path, String fileName, InputStream inputStream) {
		if ("post".equalsIgnoreCase(subType)) {
			return postStream(path, fileName, inputStream);
		} else {
			return new IoStreamResult(404, "subType doesn\'t exist");
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param path
	 *          请求路径
	 * @param fileName
	 *          请求参数
	 * @param file
	 *          文件
	 * @return 返回请求结果
	 */
	private IoStreamResult postFile(String path, String fileName, File file) {
		// A bad URL returns a 500 result carrying the validation message before any client is
		// created.
		String vl = validateUrl();
		if (vl != null) {
			return new IoStreamResult(500, vl);
		}
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(url);
		FileBody fileBody = new FileBody(file);
		// The multipart body carries the file under "file" and its name as plain text under
		// "fileName".
		StringBody stringBody = new StringBody(fileName, ContentType.TEXT_PLAIN);
		// 创建HttpEntity
		HttpEntity httpEntity = MultipartEntityBuilder.create().addPart("file", fileBody).addPart("fileName", stringBody).build();
		httpPost.setConfig(buildRequestConfig());
		httpPost.setEntity(httpEntity);
		CloseableHttpResponse httpResponse = null;
		try {
			// Java passes the reference by value, so the response assigned inside execute is not
			// seen here. httpResponse stays null, and closeResources closes only the client.
			return execute(httpResponse, client, httpPost);
		} finally {
			closeResources(httpResponse, client);
		}
	}

	/**
	 * 上传流
	 * 
	 * @param path
	 *          请求路径
	 * @param fileName
	 *          请求参数
	 * @param inputStream
	 *          流
	 * @return 返回请求结果
	 */
	private IoStreamResult postStream(String path, String fileName, InputStream inputStream) {
		String vl = validateUrl();
		if (vl != null) {
			return new IoStreamResult(500, vl);
		}
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(url);
		// 封装入参
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// The stream is sent as the "file" part with the given file name and a multipart/form-data
		// content type.
		builder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
		// This text part is named "filename" in lower case, while postFile sends "fileName".
		builder.addTextBody("filename", fileName);
		HttpEntity entity = builder.build();
		httpPost.setConfig(buildRequestConfig());
		httpPost.setEntity(entity);

		CloseableHttpResponse httpResponse = null;
		try {
			return execute(httpResponse, client, httpPost);
		} finally {
			closeResources(httpResponse, client);
		}
	}

	/**
	 * Decodes the body as UTF-8, or uses an empty string when there is no entity. For example, a
	 * 201 reply with body "ok" gives IoStreamResult(201, "ok"), which IoStreamFactory still treats
	 * as a failure because only 200 passes. Protocol, parse and I/O errors are printed, and they
	 * give a bare 500 result, as does a null response or status line.
	 */
	private IoStreamResult execute(CloseableHttpResponse httpResponse, CloseableHttpClient client, HttpRequestBase httpRequestBase) {
		try {
			httpResponse = client.execute(httpRequestBase);
			if (httpResponse != null && httpResponse.getStatusLine() != null) {
				String content = "";
				if (httpResponse.getEntity() != null) {
					content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
				// 返回状态码与内容
				return new IoStreamResult(httpResponse.getStatusLine().getStatusCode(), content);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new IoStreamResult(500);
	}

	/**
	 * 关闭资源
	 * 
	 * @param response
	 * @param client
	 */
	private void closeResources(CloseableHttpResponse response, CloseableHttpClient client) {
		// Null arguments are skipped, and a failure closing the response still lets the client
		// close.
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String validateUrl() {
		if (this.url == null) {
			return "httpUrl 不可以为空";
		}
		if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
			return "httpUrl 格式不正确";
		}
		return null;
	}

	public void setConnectTimeout(String connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setConnectionRequestTimeout(String connectionRequestTimeout) {
		this.connectionRequestTimeout = connectionRequestTimeout;
	}

	public void setSocketTimeout(String socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setRedirectsEnabled(String redirectsEnabled) {
		this.redirectsEnabled = redirectsEnabled;
	}

	/**
	 * A value is applied only when it is non-empty, and a value that does not parse falls back to
	 * 5000 ms. For example, "5s" gives 5000, "" leaves the default, and "2000" gives 2000.
	 */
	private RequestConfig buildRequestConfig() {
		RequestConfig.Builder builder = RequestConfig.custom();
		if (StringUtils.isNotEmpty(connectTimeout)) {
			int ct = 5000;
			try {
				ct = Integer.parseInt(connectTimeout);
			} catch (NumberFormatException e) {
				logger.info("connectTimeout 不是数字类型");
			}
			builder.setConnectTimeout(ct);
		}
		if (StringUtils.isNotEmpty(connectionRequestTimeout)) {
			int ct = 5000;
			try {
				ct = Integer.parseInt(connectionRequestTimeout);
			} catch (NumberFormatException e) {
				logger.info("connectionRequestTimeout 不是数字类型");
			}
			builder.setConnectionRequestTimeout(ct);
		}
		if (StringUtils.isNotEmpty(socketTimeout)) {
			int ct = 5000;
			try {
				ct = Integer.parseInt(socketTimeout);
			} catch (NumberFormatException e) {
				logger.info("socketTimeout 不是数字类型");
			}
			builder.setSocketTimeout(ct);
		}
		if (StringUtils.isNotEmpty(redirectsEnabled)) {
			boolean ct = true;
			try {
				// parseBoolean returns true only for "true" in any case, so "yes" turns redirects
				// off.
				ct = Boolean.parseBoolean(redirectsEnabled);
			} catch (NumberFormatException e) {
				logger.info("redirectsEnabled 不是true或者false");
			}
			builder.setRedirectsEnabled(ct);
		}
		return builder.build();
	}
}
