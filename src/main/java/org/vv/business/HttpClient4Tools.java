/*
 * Downloads a URL to a file with Apache HttpClient, sending requests along whatever route the
 * JVM's default ProxySelector chooses. initHttpClient must be called first, because it creates the
 * single client that download uses. A download writes a file only on a 200 answer and reports
 * IOException by printing it, so callers learn the outcome by checking whether the file exists.
 */
package org.vv.business;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/** 
 * @Title: HttpClient4Tools.java 
 * @Description: HttpClient 下载海报图片，走系统的代理设置
 */
public class HttpClient4Tools {

	private DefaultHttpClient httpClient;

	public void initHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		// Only the http scheme is registered, with port 80 as its default.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		BasicHttpParams params = new BasicHttpParams();
		// The thread-safe connection manager lets one client serve downloads from several threads.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		// The route planner consults the default ProxySelector for each route, so the
		// http.proxyHost and http.proxyPort system properties decide where requests go; the tests
		// rely on this to point the app at their own server.
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
	}

	/**
	 * 下载 url 到 filePath，只有 200 的应答才写文件
	 */
	public void download(String url, String filePath) {
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			// Any other status leaves filePath untouched, so a page the server lacks produces no
			// file rather than an error body saved as an image.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				FileOutputStream out = new FileOutputStream(filePath);
				entity.writeTo(out);
				out.close();
			}
			// Consuming the entity on both branches releases the connection back to the manager
			// for the next request.
			entity.consumeContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
