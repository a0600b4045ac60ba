// Stand-in for the storage client library's block blob: download() GETs the blob over HTTPS.
package com.windowsazure.samples.android.storageclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CloudBlockBlob {
	final String uri;

	CloudBlockBlob(String uri) {
		this.uri = uri;
	}

	public void download(OutputStream out) throws IOException {
		HttpsURLConnection con = (HttpsURLConnection) new URL(uri).openConnection();
		try {
			int status = con.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("GET " + uri + " -> " + status);
			}
			InputStream in = con.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		} finally {
			con.disconnect();
		}
	}
}
