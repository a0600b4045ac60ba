// Stand-in for the storage client library's account. The blob endpoint (host:port) is the
// "ahr.blob.host" system property when set, else the account's public endpoint. No request is
// signed: the access key stays hidden and unused.
package com.windowsazure.samples.android.storageclient;

public class CloudStorageAccount extends CloudClientAccount {
	private final StorageCredentialsAccountAndKey credentials;

	public CloudStorageAccount(StorageCredentialsAccountAndKey credentials) {
		this.credentials = credentials;
	}

	@Override
	public CloudBlobClient createCloudBlobClient() {
		String endpoint = System.getProperty("ahr.blob.host", credentials.accountName + ".blob.core.windows.net");
		return new CloudBlobClient("https://" + endpoint);
	}
}
