/*
 * Sends GET and POST requests to the server base URL plus "app/mobile/" and returns the bodies as
 * strings or as JsonNode trees mapped through JacksonMapper. Every request goes through
 * createConnection, which checks connectivity and sets timeouts and the version and encoding
 * headers. It also adds the shared extraHeaders and, unless noCookie is set, the stored cookie.
 * Responses that are read get decompressed and are rejected with AuthenticationException when the
 * server clears the uid cookie. The JsonNode forms also add the status code, Set-Cookie and
 * Location to the tree. Each connection is disconnected once its response is read, so it serves
 * one request.
 */
package com.qualeto.android.model.helper;

import android.os.Build;

import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

public class HttpHelper {
	private static final String COOKIE_FIELD_NAME = "Set-Cookie";
	public static final String RESPONSE_CODE_NAME = "responseCode";
	public static final String COOKIE_NAME = "cookie";
	public static final String LOCATION_NAME = "location";
	private static final String CRLF = "\r\n";

	protected NetworkHelper networkHelper;

	private String cookie;
	private boolean noCookie;
	private JacksonMapper jacksonMapper;
	/**
	 * Iterated for every request, so it needs a map before the first call.
	 */
	private Map<String, Object> extraHeaders;

	public HttpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper) {
		this.jacksonMapper = jacksonMapper;
		this.networkHelper = networkHelper;
	}

	protected String serverUrl() {
		// A qualeto.server.url system property overrides the built-in base, and the method is
		// protected so subclasses can supply another.
		return System.getProperty("qualeto.server.url", "https://www.app-server.example/");
	}

	private URL getUrl(String path) throws MalformedURLException {
		// Plain concatenation: path "user/info" becomes the base plus "app/mobile/user/info", so
		// the base must end with a slash.
		return new URL(serverUrl() + "app/mobile/" + path);
	}

	public void setNoCookie(boolean noCookie) {
		this.noCookie = noCookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setExtraHeaders(Map<String, Object> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	public Map<String, Object> getExtraHeaders() {
		return extraHeaders;
	}

	private HttpURLConnection createConnection(URL url) throws IOException {
		// Fails fast with NetworkErrorException, before any connection is opened, when
		// NetworkHelper reports no connection.
		if (!networkHelper.isConnected()) {
			throw new NetworkErrorException();
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(20 * 1000);
		conn.setReadTimeout(200 * 1000);
		conn.setRequestProperty("X-Mobile-App-Version", "Android " + Build.VERSION.RELEASE);
		// Advertises gzip and deflate; getResponseAsString undoes either encoding.
		conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		for (Map.Entry<String, Object> e : extraHeaders.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue().toString());
		}
		if (cookie != null && !noCookie) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private HttpURLConnection createGetConnection(String path,
			Map<String, Object> httpParams) throws IOException {
		// Empty params give no "?"; otherwise createParamSeq's encoded pairs are appended to the
		// path.
		String query = httpParams.isEmpty() ? "" : ('?' + createParamSeq(httpParams));
		String completePath = path + query;
		HttpURLConnection conn = createConnection(getUrl(completePath));
		conn.setRequestMethod("GET");
		return conn;
	}

	public JsonNode get(String path, Map<String, Object> httpParams)
			throws IOException, JacksonException {
		return getResponse(createGetConnection(path, httpParams));
	}

	public String getAsString(String path, Map<String, Object> httpParams)
			throws IOException {
		return getResponseAsString(createGetConnection(path, httpParams));
	}

	public <V> V get(String path, Map<String, Object> httpParams,
			TypeReference<V> valueTypeRef, String exceptionMsg)
			throws JacksonException, IOException {

		JsonNode entity = get(path, httpParams);

		return jacksonMapper.fromJson(entity, valueTypeRef, exceptionMsg);
	}

	public <V> V get(String path, Map<String, Object> httpParams,
			Class<V> valueClass, String exceptionMsg) throws JacksonException,
			IOException {

		return jacksonMapper.fromJson(get(path, httpParams), valueClass,
				exceptionMsg);
	}

	private HttpURLConnection createPostConnection(String path)
			throws IOException {
		HttpURLConnection conn = createConnection(getUrl(path));
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Redirects are not followed, so a redirect's Location header reaches getResponse as the
		// "location" field.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}

	public <V> V multipartPost(String path, byte[] data, String name,
			String contentType, Class<V> valueClass, String exceptionMsg)
			throws IOException {
		HttpURLConnection conn = createPostConnection(path);
		// The boundary is "----" plus the current time in hex, so it changes with each request.
		String boundary = "----" + Long.toHexString(System.currentTimeMillis());
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		StringBuilder filePart = new StringBuilder();
		filePart.append("--").append(boundary).append(CRLF);
		// The part is sent under the form field name "file", with name as its filename.
		filePart.append("Content-Disposition: form-data; " + "name=\"file\"; "
				+ "filename=\"").append(name).append("\"").append(CRLF);
		filePart.append("Content-Type: ").append(contentType).append(CRLF)
				.append(CRLF);
		byte[] headerData = filePart.toString().getBytes();
		byte[] footerData = (CRLF + "--" + boundary + "--" + CRLF).getBytes();
		// The declared length is the exact sum of the three parts written below. For example, a
		// 120-byte header, a 1000-byte file and a 20-byte footer give 1140.
		conn.setRequestProperty("Content-Length",
				String.valueOf(headerData.length + data.length
						+ footerData.length));
		OutputStream output = null;
		try {
			output = conn.getOutputStream();
			output.write(headerData);
			output.write(data);
			output.write(footerData);
			output.flush();
		} finally {
			IOUtils.closeQuietly(output);
		}
		return jacksonMapper.fromJson(getResponse(conn), valueClass,
				exceptionMsg);
	}

	private HttpURLConnection doPost(String path, Map<String, Object> httpParams)
			throws IOException {
		HttpURLConnection conn = createPostConnection(path);
		// Empty params send no body and no Content-Type.
		if (!httpParams.isEmpty()) {
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream output = null;
			try {
				output = conn.getOutputStream();
				IOUtils.write(createParamSeq(httpParams).getBytes("UTF-8"),
						output);
				output.flush();
			} catch (IOException e) {
				// Disconnects before rethrowing, so a failed write does not leave the connection
				// open.
				conn.disconnect();
				throw e;
			} finally {
				IOUtils.closeQuietly(output);
			}
		}
		return conn;
	}

	public JsonNode post(String path, Map<String, Object> httpParams)
			throws IOException, JacksonException {
		return getResponse(doPost(path, httpParams));
	}

	public String postAsString(String path, Map<String, Object> httpParams)
			throws IOException {
		return getResponseAsString(doPost(path, httpParams));
	}

	public void postNoResponse(String path, Map<String, Object> httpParams)
			throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = doPost(path, httpParams);
			// Reading the status code makes the request go out and its response arrive; the body
			// is ignored.
			conn.getResponseCode();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String getResponseAsString(HttpURLConnection conn)
			throws IOException {
		InputStream input = null;
		try {
			input = conn.getInputStream();
			// Checked before the body is read, so the call fails with AuthenticationException
			// instead of returning content.
			String cookie = conn.getHeaderField(COOKIE_FIELD_NAME);
			if (cookie != null && cookie.contains("uid=\"\"")) {
				// an emptied uid cookie means the user is no longer authenticated
				throw new AuthenticationException();
			}
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				input = new GZIPInputStream(input);
			} else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
				// Inflater(true) reads raw deflate data without a zlib header.
				input = new InflaterInputStream(input, new Inflater(true));
			}
			return IOUtils.toString(input, "UTF-8");
		} finally {
			// Stream close and disconnect run on every path, so the connection cannot be reused
			// after this.
			IOUtils.closeQuietly(input);
			conn.disconnect();
		}
	}

	public JsonNode getResponse(HttpURLConnection conn) throws IOException,
			JacksonException {
		String response = getResponseAsString(conn);
		// An empty body becomes "{}" so there is an object to add the extra fields to.
		if (response.length() == 0) {
			response = "{}";
		}
		// The three extra fields are written into the parsed object and overwrite any body keys
		// with the same names. Callers read status, cookie and redirect target from the tree.
		JsonNode rootNode = jacksonMapper.createNode(response);
		((ObjectNode) rootNode).put(RESPONSE_CODE_NAME, conn.getResponseCode());
		((ObjectNode) rootNode).put(COOKIE_NAME,
				conn.getHeaderField(COOKIE_FIELD_NAME));
		((ObjectNode) rootNode).put(LOCATION_NAME,
				conn.getHeaderField(LOCATION_NAME));
		return rootNode;
	}

	/**
	 * Builds key=value pairs joined by '&'. Null values are dropped, collections repeat the key,
	 * and the trailing '&' is cut. Example: {a=1, b=[x, y], c=null} gives "a=1&b=x&b=y"; empty or
	 * all-null input gives "".
	 */
	private String createParamSeq(Map<String, Object> httpParams) {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, Object> param : httpParams.entrySet()) {
			Object value = param.getValue();
			if (value != null) {
				if (value instanceof Collection<?>) {
					@SuppressWarnings("unchecked")
					Collection<Object> coValue = (Collection<Object>) value;
					for (Object o : coValue) {
						appendParam(data, param.getKey(), o);
					}
				} else {
					appendParam(data, param.getKey(), param.getValue());
				}
			}
		}
		String sequence = "";
		if (data.length() > 0) {
			sequence = data.substring(0, data.length() - 1);
		}
		return sequence;
	}

	private void appendParam(StringBuilder data, String key, Object value) {
		try {
			// Only the value is URL-encoded as UTF-8; the key is appended unchanged.
			data.append(key + '=' + URLEncoder.encode(value.toString(), "UTF-8")
					+ '&');
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getCookie() {
		return cookie;
	}

	/**
	 * Extends IOException, so IOException handlers catch it while callers can still tell a missing
	 * network apart.
	 */
	public static class NetworkErrorException extends IOException {
		private static final long serialVersionUID = 752159946023801924L;
	}

	/**
	 * Raised when a response clears the uid cookie; it is also an IOException.
	 */
	public static class AuthenticationException extends IOException {
		private static final long serialVersionUID = 5708198564878146725L;
	}
}
