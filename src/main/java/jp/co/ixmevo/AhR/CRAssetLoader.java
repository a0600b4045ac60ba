package jp.co.ixmevo.AhR;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.windowsazure.samples.android.storageclient.CloudBlobClient;
import com.windowsazure.samples.android.storageclient.CloudBlobContainer;
import com.windowsazure.samples.android.storageclient.CloudBlockBlob;
import com.windowsazure.samples.android.storageclient.CloudClientAccount;
import com.windowsazure.samples.android.storageclient.CloudStorageAccount;
import com.windowsazure.samples.android.storageclient.StorageCredentialsAccountAndKey;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Downloads assets through a queue, one at a time. The head item stays queued until its completion
 * removes it and starts the next.
 */
public class CRAssetLoader{
	
	public static Context context;
	
	private String containerName = AhR.containerName();
	private String accountName = AhR.accountName();
	private String accessKey = AhR.accessKey();

	public boolean isProcessing = false;
	
	private List<CRDownloadItem> downloadQueue = new ArrayList<CRDownloadItem>();

	
	private static CloudClientAccount cloudClientAccount = null;

	public static final int eElueAssetLoaderStateConnection = 0x01;
	public static final int eElueAssetLoaderStateFinished = 0x02;
	public static final int eElueAssetLoaderStateFailed = 0x03;
	
	/**
	 * Background loaders post their results here. Both finished and failed notify the delegate,
	 * then drop the item and advance the queue.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			CRDownloadItem data = (CRDownloadItem) msg.obj;  
			
			switch (msg.what) {
			case eElueAssetLoaderStateFinished:
				if (data.delegate != null)
					data.delegate.assetLoader(data.loader, data.assetId, eElueAssetLoaderStateFinished);
				data.loader.didFinishedWithAssetItem(data);
				
				break;			
			case eElueAssetLoaderStateFailed:
				if (data.delegate != null)
					data.delegate.assetLoader(data.loader, data.assetId, eElueAssetLoaderStateFailed);
				data.loader.didFinishedWithAssetItem(data);
				
				break;			
			case eElueAssetLoaderStateConnection:
			default:
				break;			
			}
		}
	};
	
	
	public CRAssetLoader() {

		try {
			// The account is static and built once for all loaders. A failure is only printed, and
			// getCloudClientAccount then throws on later use.
			if(cloudClientAccount == null)
				cloudClientAccount = new CloudStorageAccount(new StorageCredentialsAccountAndKey(this.accountName, this.accessKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	
	public void startDownloadFromQueue(){
		// isProcessing keeps a second request from starting while the head item is still in
		// flight.
		if (!this.isProcessing && (downloadQueue.size() > 0)) {
			this.isProcessing = true;
			CRDownloadItem item = downloadQueue.get(0);
			
			CRServerConnector connector = new CRServerConnector(CRAssetLoader.context, item);
			connector.getAsset(item.assetId, null);
		}
	}
	
	/**
	 * Delegates are cleared so an in-flight item that completes later notifies nobody.
	 */
	public void clearDownloadQueue(){
		Iterator<CRDownloadItem> it = downloadQueue.iterator();
		while (it.hasNext()) {
			CRDownloadItem item = it.next();
			item.delegate = null;
			
		}
		
		downloadQueue.clear();
		this.isProcessing = false;
		
	}
	
	public boolean isLastProcessing(){
		Logger.d("isLastProcessing size=", "" + downloadQueue.size());
		
		// True when the queue holds at most the item being processed.
		return (downloadQueue.size() <= 1);
	}
	
	public boolean downloadWithAssetId(int assetId, CRAssetLoaderInterface delegate){
		return downloadWithAssetId(assetId, 0, delegate);
	}
	
	public boolean hasQueueWithAssetId(int assetId){
		boolean ret = false;
		for (CRDownloadItem item : downloadQueue) {
			if(assetId == item.assetId){
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns false, and does not register the delegate, when the asset is already cached or
	 * already queued.
	 */
	public boolean downloadWithAssetId(int assetId, int option, CRAssetLoaderInterface delegate){
		boolean ret = false;
		
		if(CRLocalCache.instance().isDownloadedWithAssetId(assetId) == false){
			if(hasQueueWithAssetId(assetId) == false){
				CRDownloadItem item = new CRDownloadItem();
				item.assetId = assetId;
				item.assetOption = option;
				item.delegate = delegate;
				item.loader = this;
				downloadQueue.add(item);
				
				startDownloadFromQueue();
				ret = true;
				
				Logger.d("downloadWithAssetId=", "" + assetId);
			}
		}
		
		return ret;
	}
	
	
	public void didFinishedWithAssetItem(CRDownloadItem destItem){
		// Removal is by identity, since CRDownloadItem does not override equals. An item that a
		// cleared queue no longer holds leaves the item now in flight alone.
		if (downloadQueue.remove(destItem)) {
			this.isProcessing = false;
			
			startDownloadFromQueue();
		}
	}

	/**
	 * This function returns a reference to the CloudClientAccount associate with this application.
	 * @return client reference, if it has already been created.
	 * @throws Exception if a reference has not already been created, then an exception is thrown
	 * telling the developer Account is null.
	 */
	public CloudClientAccount getCloudClientAccount() throws Exception {
		if (cloudClientAccount != null) {
			return cloudClientAccount;
		}
		else {
			throw new Exception("You need to set a Cloud Client Account before being able to access it.");
		} 
	}

	/**
	 * This function returns the CloudBlobClient if it has been created, otherwise it creates one
	 * from the account returned by getCloudClientAccount.
	 * 
	 * @return a reference to the CloudBlobClient.
	 * @throws Exception if the CloudClientAccount has not been created.
	 */
	public CloudBlobClient getCloudBlobClient() throws Exception {
		if (cloudBlobClient != null) {
			return cloudBlobClient;
		}
		else {
			cloudBlobClient = getCloudClientAccount().createCloudBlobClient();
			return cloudBlobClient;
		}
	}

	private CloudBlobClient cloudBlobClient;	
	
	//--------------
	// C R A s s e t L o a d e r I n t e r f a c e
	//--------------
	public interface CRAssetLoaderInterface{
		public void assetLoader(final CRAssetLoader loader, final int assetId, final int status);
	}
	

	//--------------
	// C R D o w n l o a d I t e m
	//--------------
	public class CRDownloadItem implements CRServerConnector.ServerConnectorInterface{
		public int assetId;
		public int assetOption;
		public CRAssetLoaderInterface delegate = null;
		public CRAssetLoader loader = null;

		//-------------- Implements ServerConnectorInterface -----------------
		@Override
		public void serverConnectorOnConnected(int method, String url) {
		}

		@Override
		public void serverConnectorOnFinished(int method, int statusCode, String json, String xdate) {
			try {
				if(statusCode != 200){
					Toast.makeText(context, "Error in GetAsset / code=" + statusCode, Toast.LENGTH_LONG).show();
					handler.sendMessage(Message.obtain(handler, eElueAssetLoaderStateFailed, this));
				}
				else{
					if(CRServerConnector.ServerConnectorMethodGetAsset == method){

						// The asset record is stored before the file download starts on a
						// background thread.
						CRLocalCache.CRAsset info = CRLocalCache.instance().saveAsset(json);

						Logger.d("CRAsset Id=", info.Id + ", Ext=" + info.Ext);

						//    Save in background
						CRDownloadItemLoader itemLoader = new CRDownloadItemLoader(context, info, xdate);
						itemLoader.forceLoad();

					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(Message.obtain(handler, eElueAssetLoaderStateFailed, this));
			}
		}

		@Override
		public void serverConnectorOnFail(int method, Exception e) {
			handler.sendMessage(Message.obtain(handler, eElueAssetLoaderStateFailed, this));
		}

		/**
		 * Implements an async task loader, which downloads the content of the asset and
		 * stores it locally.
		 */
		public class CRDownloadItemLoader extends AsyncTaskLoader<String> {
			private CRLocalCache.CRAsset info = null;
			private String xdate = null;
			

			/**
			 * Class constructor.
			 * 
		     * @param context The context this loader is running in.
			 * @param info The asset to be read.
			 * @param xdate The server date of the asset.
			 */
			public CRDownloadItemLoader(Context context, CRLocalCache.CRAsset info, String xdate) {
				super(context);
				
				this.info = info;
				this.xdate = xdate;
			}
			
		    /**
		     * A task that performs the asynchronous load. This function is automatically
		     * called on a background thread by the AsyncTaskLoader implementation.
		     * 
		     * This function loads the blob's content.
		     */
			@Override
			public String loadInBackground() {
				readAssetContent(info, this.xdate);

				return null;
			}

			/**
			 * Reads the content of a blob.
			 */
			public void readAssetContent(CRLocalCache.CRAsset info, String xdate) {
				try {

					// Local to this download, so one still in flight after the queue was cleared
					// keeps its own. For example, Id 12 and Ext "zip" give blob "12.zip" and local
					// file "assets.12.zip".
					String blobName = info.Id + "." + info.Ext;
					
					CloudBlobContainer container = getCloudBlobClient().getContainerReference(containerName);
					CloudBlockBlob blob = container.getBlockBlobReference(blobName);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// The whole blob is buffered in memory before being written.
					blob.download(byteArrayOutputStream);
					byte[] content = byteArrayOutputStream.toByteArray();
			

					String filename = "assets." + blobName;
					FileOutputStream fos = CRAssetLoader.context.openFileOutput(filename, Context.MODE_PRIVATE);
					fos.write(content);
					fos.flush();
					fos.close();
					
					Logger.d("readAssetContent", "finished=" + filename + " / ID=" + info.Id);
					
					
					// The file record is saved only after the file is fully written, so the cache
					// lists only complete files. LastUpdate keeps the server date and LocalUpdate
					// the device time.
					CRLocalCache.CRAssetFile afile = CRLocalCache.newCRAssetFile();
					afile.Filename = filename;
					afile.Id = info.Id;
					afile.LastUpdate = xdate;
					afile.LocalUpdate = CRServerConnector.stringFromDate(new Date());
					
					Gson gson = new Gson();
					String json = gson.toJson(afile);
					CRLocalCache.instance().saveAssetFile(json);
					CRLocalCache.instance().saveAssetZipFileListWithAssetId(info.Id,
							CRDownloadItem.this.assetOption, info.Encoding);

					
					// Posting to the handler moves the delegate callback and the queue advance off
					// this background thread.
					Message msg = Message.obtain();
					msg.obj = CRDownloadItem.this;
					msg.what = eElueAssetLoaderStateFinished;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					
					// Any exception above still posts a failure, so the item is removed and the
					// queue moves on.
					Message msg = Message.obtain();
					msg.obj = CRDownloadItem.this;
					msg.what = eElueAssetLoaderStateFailed ;
					handler.sendMessage(msg);
					
				}
			}
		}
		
	}
}
