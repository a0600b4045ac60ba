// Stand-in for the storage client library's blob client.
package com.windowsazure.samples.android.storageclient;

public class CloudBlobClient {
	final String baseUri;

	CloudBlobClient(String baseUri) {
		this.baseUri = baseUri;
	}

	public CloudBlobContainer getContainerReference(String name) {
		return new CloudBlobContainer(baseUri + "/" + name);
	}
}
