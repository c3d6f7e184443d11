/*
 * Answers HTTP requests that hand a search keyword to the app: OPTIONS gets an empty 200 with CORS
 * headers, GET and POST are parsed for a keyword, and any other method gets a 405. The keyword is
 * the first keyword, word or k parameter, read from the query string for GET and from a
 * form-encoded body for POST, with the query string as fallback. A found keyword is posted as a
 * RemoteSearchEvent on EventBus and echoed in a JSON reply. A GET without one gets the search.html
 * asset instead, and a POST without one gets a 400.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.cyrano.tvlauncher.event.RemoteSearchEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * 远程搜索请求应答
 */
public class RemoteSearchHandler implements HttpRequestHandler {

	private static final String TAG = "RemoteSearchHandler";

	private Context mContext;
	/**
	 * Taken from the context once so serveSearchHtml can open search.html on each GET that lacks a
	 * keyword.
	 */
	private AssetManager assetManager;

	public RemoteSearchHandler(Context context) {
		mContext = context;
		assetManager = context.getAssets();
	}

	@Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) {

		// Upper-casing with Locale.ENGLISH makes "get" match "GET" whatever the device locale,
		// since some locales map 'i' to a different capital.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

		if (method.equals("OPTIONS")) {
			// CORS预检请求支持
			response.setStatusCode(HttpStatus.SC_OK);
			// The OPTIONS reply carries no entity; these headers let a page from another origin
			// follow up with GET or POST carrying a Content-Type header.
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			response.setHeader("Access-Control-Allow-Headers", "Content-Type");
			return;
		}

		if (!method.equals("GET") && !method.equals("POST")) {
			sendErrorResponse(response, HttpStatus.SC_METHOD_NOT_ALLOWED, "Method not allowed");
			return;
		}

		String uri = request.getRequestLine().getUri();

		String keyword = null;

		try {
			if (method.equals("GET")) {
				// 从URL查询参数获取关键词
				keyword = extractKeywordFromUrl(uri);

				// 如果URL中没有关键词,则返回HTML页面
				if (keyword == null || keyword.isEmpty()) {
					// A GET with no keyword, or an empty or whitespace-only one since values are
					// trimmed, gets the HTML page instead of an error.
					serveSearchHtml(response);
					return;
				}
			} else if (method.equals("POST")) {
				// 从POST请求体获取关键词
				keyword = extractKeywordFromBody(request);
				// An empty body, a body without a keyword key, or a failed read all give null
				// here, so a POST to a URL ending in ?k=abc still works.
				if (keyword == null || keyword.isEmpty()) {
					// 也尝试从URL参数获取
					keyword = extractKeywordFromUrl(uri);
				}
			}

			if (keyword == null || keyword.isEmpty()) {
				sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Missing keyword parameter");
				return;
			}

			// 发送远程搜索事件
			EventBus.getInstance().post(new RemoteSearchEvent(keyword));

			// The event is posted before the reply is built, and the JSON body is only written out
			// after this method returns.
			sendSuccessResponse(response, keyword);

		} catch (Exception e) {
			// Exceptions here include a malformed percent escape from URLDecoder in the query
			// string, which becomes a 500 whose message carries the exception text.
			sendErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR,
					"Internal server error: " + e.getMessage());
		}
	}

	/**
	 * 从URL查询参数中提取关键词
	 */
	private String extractKeywordFromUrl(String uri) throws UnsupportedEncodingException {
		// Everything after the first '?' is the query; for "/s?k=tv&x=1" that is "k=tv&x=1", which
		// yields "tv". A URI with no '?' gives null.
		int queryIndex = uri.indexOf("?");

		if (queryIndex == -1) {
			return null;
		}

		String queryString = uri.substring(queryIndex + 1);
		return extractKeywordFromQueryString(queryString);
	}

	/**
	 * 从POST请求体中提取关键词
	 */
	private String extractKeywordFromBody(HttpRequest request) {
		try {
			// Only requests that can carry an entity have a body to read; others fall through to
			// null.
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();

				if (entity != null) {
					InputStream inputStream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"));

					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined with no separator, so a body split across lines is
						// parsed as one string.
						sb.append(line);
					}

					String body = sb.toString();

					// 按表单格式解析: keyword=xxx、word=xxx 或 k=xxx
					return extractKeywordFromQueryString(body);
				}
			}
		} catch (Exception e) {
		}
		// Read or decode failures are swallowed above and end here as null, leaving the caller to
		// try the URL.
		return null;
	}

	/**
	 * 从查询字符串中提取关键词
	 * 支持格式: keyword=xxx、word=xxx 或 k=xxx
	 */
	private String extractKeywordFromQueryString(String queryString) throws UnsupportedEncodingException {
		if (queryString == null || queryString.isEmpty()) {
			return null;
		}

		// Pairs are scanned left to right and the first with a matching key wins, so "word=a&k=b"
		// gives "a". Keys match exactly and case-sensitively and are not decoded.
		String[] pairs = queryString.split("&");
		for (String pair : pairs) {
			// The limit of 2 keeps any further '=' inside the value and keeps an empty value, so
			// "k=" gives two parts and returns "", while a pair with no '=' is skipped.
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				String key = keyValue[0];
				// URLDecoder turns '+' into a space and %XX sequences into UTF-8 text, so
				// "hello+world" becomes "hello world"; a bad escape throws
				// IllegalArgumentException.
				String value = URLDecoder.decode(keyValue[1], "UTF-8");

				if ("keyword".equals(key) || "word".equals(key) || "k".equals(key)) {
					// 去除前后空格
					return value.trim();
				}
			}
		}

		return null;
	}

	/**
	 * 发送错误响应
	 */
	private void sendErrorResponse(HttpResponse response, int statusCode, final String message) {
		response.setStatusCode(statusCode);
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type");

		final int code = statusCode;
		// The JSON body is produced only when the entity is written out, using the final code and
		// message captured here.
		EntityTemplate entity = new EntityTemplate(new ContentProducer() {
			@Override
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				StringBuilder json = new StringBuilder();
				json.append("{\n");
				json.append("  \"code\": ").append(code).append(",\n");
				json.append("  \"message\": \"").append(escapeJson(message)).append("\"\n");
				json.append("}");
				writer.write(json.toString());
				writer.flush();
			}
		});
		entity.setContentType("application/json; charset=UTF-8");
		response.setEntity(entity);
	}

	/**
	 * 发送成功响应
	 */
	private void sendSuccessResponse(HttpResponse response, final String keyword) {
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Content-Type", "application/json; charset=UTF-8");
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type");

		EntityTemplate entity = new EntityTemplate(new ContentProducer() {
			@Override
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				StringBuilder json = new StringBuilder();
				json.append("{\n");
				json.append("  \"code\": 200,\n");
				json.append("  \"message\": \"Search request received\",\n");
				json.append("  \"keyword\": \"").append(escapeJson(keyword)).append("\"\n");
				json.append("}");
				writer.write(json.toString());
				writer.flush();
			}
		});
		entity.setContentType("application/json; charset=UTF-8");
		response.setEntity(entity);
	}

	/**
	 * JSON字符串转义
	 */
	private String escapeJson(String str) {
		if (str == null) {
			return "";
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again; the text a"b becomes a\"b.
		return str.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t");
	}

	/**
	 * 返回搜索页面HTML
	 */
	private void serveSearchHtml(HttpResponse response) {
		try {
			// The asset is opened before any status is set, so a missing file leaves the response
			// free for the 404 JSON reply below.
			InputStream inputStream = assetManager.open("search.html");

			response.setStatusCode(HttpStatus.SC_OK);
			response.setHeader("Content-Type", "text/html; charset=UTF-8");
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			response.setHeader("Access-Control-Allow-Headers", "Content-Type");

			// A length of -1 marks the size as unknown, so the stream is sent without a known
			// Content-Length.
			InputStreamEntity entity = new InputStreamEntity(inputStream, -1);
			response.setEntity(entity);

		} catch (IOException e) {
			sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, "search.html not found");
		}
	}

}
