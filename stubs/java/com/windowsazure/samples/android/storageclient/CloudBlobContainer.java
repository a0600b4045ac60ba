// Stand-in for the storage client library's blob container.
package com.windowsazure.samples.android.storageclient;

public class CloudBlobContainer {
	final String uri;

	CloudBlobContainer(String uri) {
		this.uri = uri;
	}

	public CloudBlockBlob getBlockBlobReference(String name) {
		return new CloudBlockBlob(uri + "/" + name);
	}
}
