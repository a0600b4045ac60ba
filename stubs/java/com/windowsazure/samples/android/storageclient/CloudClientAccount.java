// Stand-in for the storage client library's account: only what CRAssetLoader calls.
package com.windowsazure.samples.android.storageclient;

public abstract class CloudClientAccount {
	public abstract CloudBlobClient createCloudBlobClient() throws Exception;
}
