/*
 * Sends form-encoded GET and POST requests and returns the response body decoded as UTF-8. Both
 * paths go through open(), which applies the BACKEND system property, and then read(), which
 * drains the stream with bytes(). encode() builds the name=value string that becomes either the
 * query or the body. ImageLoader calls open() and bytes() directly, so image fetches follow the
 * same redirection as API calls.
 */
package com.example.readingpack_fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls the backend and returns the response body as a String.
 */
public class HttpRequest {

	/**
	 * System property that, when set (for example to http://127.0.0.1:8080), replaces the scheme and
	 * host of every request, images included. Unset, the URLs stay as the code writes them.
	 */
	public static final String BACKEND = "readingpack.backend";

	/**
	 * GET with the parameters form-encoded after the URL, which already holds its "?method=api".
	 */
	public String HttpGet(String url, List<NameValuePair> parameters) throws IOException {
		// The URL must already contain a query, because the parameters are joined to it with '&'.
		// A malformed result throws MalformedURLException, which is an IOException.
		return read(open(new URL(url + "&" + encode(parameters))));
	}

	/**
	 * POST with the parameters form-encoded in the body.
	 */
	public String makeHttpPost(URL url, List<NameValuePair> parameters) throws IOException {
		HttpURLConnection connection = open(url);
		// Output has to be enabled before getOutputStream(), and that call also turns the request
		// into a POST. The header must be set before the stream opens.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(encode(parameters).getBytes("UTF-8"));
		out.close();
		return read(connection);
	}

	static HttpURLConnection open(URL url) throws IOException {
		String backend = System.getProperty(BACKEND);
		if (backend != null) {
			// getFile() keeps only the path and query. The property's value therefore replaces the
			// scheme, host and port, and is joined to the path with no separator added.
			url = new URL(backend + url.getFile());
		}
		return (HttpURLConnection) url.openConnection();
	}

	static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// The body is decoded as UTF-8 whatever charset the server declares. getInputStream()
		// throws an IOException when the response has an HTTP error status.
		return new String(bytes(connection.getInputStream()), "UTF-8");
	}

	private static String encode(List<NameValuePair> parameters) throws IOException {
		StringBuilder query = new StringBuilder();
		for (NameValuePair p : parameters) {
			if (query.length() > 0) {
				query.append('&');
			}
			// Names and values are URL-encoded separately, so [(email, "a b"), (password, null)]
			// becomes email=a+b&password=. A null value still writes the name and the '='.
			query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
			if (p.getValue() != null) {
				query.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
