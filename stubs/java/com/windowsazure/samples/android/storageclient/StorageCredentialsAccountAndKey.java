// Stand-in for the storage client library's credentials: keeps the account name; the key is not used.
package com.windowsazure.samples.android.storageclient;

public class StorageCredentialsAccountAndKey {
	final String accountName;
	final String accountKey;

	public StorageCredentialsAccountAndKey(String accountName, String accountKey) {
		this.accountName = accountName;
		this.accountKey = accountKey;
	}
}
