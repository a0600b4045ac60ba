/*
 * Refreshes one content category's list from the server, then fetches the images it is missing,
 * and reports both steps through CRContentListLoaderInterface. startSetUpWithCategory sends the
 * request along with the category's cached timestamp. serverConnectorOnFinished stores the new
 * list and timestamp on success and treats a 404 as no change; either way it then runs
 * startDownloadSubAssets. Each asset that finishes or fails in the shared CRAssetLoader is
 * reported as didDownloadedThumbnail. The callbacks read the activity, category and flag stored by
 * startSetUpWithCategory, so that method must run before any of them.
 */
package jp.co.ixmevo.AhR;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CRContentListLoader implements CRServerConnector.ServerConnectorInterface, CRAssetLoader.CRAssetLoaderInterface {
	/**
	 * Category ids used in requests and cache keys; SHOP_CATEGORY_BG is the one CRBGListFragment
	 * lists.
	 */
	public static final int SHOP_CATEGORY_MODEL = 1;
	public static final int SHOP_CATEGORY_QR_MODEL = 5;
	public static final int SHOP_CATEGORY_BG = 1009;
	public static final int SHOP_CATEGORY_SOUND = 1006;
	public static final int SHOP_CATEGORY_POSE = 1008;
	public static final int SHOP_CATEGORY_ARMARKER = 1010;
	public static final int SHOP_CATEGORY_MOTION = 2;
	public static final int SHOP_CATEGORY_SHELF = 3;
	public static final int SHOP_CATEGORY_ASSET_SET = 6;
	public static final int SHOP_CATEGORY_COIN = 4;
	
	public interface CRContentListLoaderInterface {
		// call when succeed or failed to download list.
		public void didDownloadedContentList(boolean updated, boolean isError);
		// call when downloaded thumbnail.
		public void didDownloadedThumbnail(int assetId, boolean isError);
	}
	
	private CRContentListLoaderInterface delegate;
	private Activity activity;
	public int category;
	/**
	 * Gates only thumbnails; product pictures are always fetched.
	 */
	private boolean doDLThumbnails;
	
	public CRContentListLoader(CRContentListLoaderInterface delegate) {
		this.delegate = delegate;
		
	}
	
	public void startSetUpWithCategory(Activity activity, int category, boolean doDLThumbnails) {
		this.activity = activity;
		this.category = category;
		this.doDLThumbnails = doDLThumbnails;
		CRServerConnector connector = new CRServerConnector(activity, this);
		// The time cached under "content.<category>" goes with the request, and a 404 reply below
		// is read as no change since that time.
		Date last = CRLocalCache.instance().lastUpdate("content." + category, 0);
		connector.requestContentList(category, 0, 1000, last);
	}
	
	/**
	 * Created on first use and reused for every later download by this loader.
	 */
	CRAssetLoader loader;
	
	/**
	 * Collects the asset ids still missing locally: thumbnails only when doDLThumbnails is set and
	 * the id is positive, product pictures always. An id that appears twice is queued twice.
	 * Example: thumbnails 10 and 11, with 11 cached, plus an uncached picture 20 give [10, 20]
	 * when thumbnails are on.
	 */
	private void startDownloadSubAssets() {
		List<Integer> list = new ArrayList<Integer>();
		List<CRLocalCache.CRContentCategory> contents = CRLocalCache.instance().contentCategory(category);
		if ( doDLThumbnails ) {
			for (CRLocalCache.CRContentCategory c : contents) {
				if (0 < c.ThumbnailAssetId && !CRLocalCache.instance().isDownloadedWithAssetId(c.ThumbnailAssetId)) {
					list.add(c.ThumbnailAssetId);
				}
			}
		}
		for (CRLocalCache.CRContentCategory c : contents) {
			if (c.ProductPictures != null) {
				for ( int i=0; i<c.ProductPictures.size(); i++ ) {
					if (!CRLocalCache.instance().isDownloadedWithAssetId(c.ProductPictures.get(i))) {
						list.add(c.ProductPictures.get(i));
					}
				}
			}
		}
		
		// When nothing is missing no loader is created, and no didDownloadedThumbnail call
		// follows.
		if (0 < list.size()) {
			for ( Integer Id: list ) {
				if ( loader == null) {
					loader = new CRAssetLoader();
				}
				loader.downloadWithAssetId(Id, this);
			}
		}
	}

	// CRServerConnectorInterface 
	@Override
	public void serverConnectorOnConnected(int method, String url) {
	}
	@Override
	public void serverConnectorOnFinished(int method, int statusCode,
			String response, String last) {
		try {
			// A 404 keeps the cached list, still fetches the missing images and reports
			// updated=false.
			if ( statusCode == 404 ) {
				Logger.d("serverConnectorOnFinished", "same time stamp");
				this.startDownloadSubAssets();
				delegate.didDownloadedContentList(false,false);
				
			} else if ( statusCode != 200) {
				// error
				Toast.makeText(activity, "error in 0001", Toast.LENGTH_LONG).show();
				delegate.didDownloadedContentList(false,true);
			} else {
				// A 200 reply to any other method sends no callback.
				if ( CRServerConnector.ServerConnectorMethodRequestContentList == method ) {
					// The response's last value becomes the category's timestamp and the body
					// becomes its stored list, which startDownloadSubAssets then reads.
					CRLocalCache.instance().saveLastUpdate("content." + this.category, 0, last);
					CRLocalCache.instance().saveContentCategory(response);
					this.startDownloadSubAssets();
					delegate.didDownloadedContentList(true, false);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void serverConnectorOnFail(int method, Exception e) {
		delegate.didDownloadedContentList(false, true);
	}

	// CRAssetLoaderInterface
	@Override
	public void assetLoader(CRAssetLoader sender, int assetId, int state) {
		// Every finished or failed asset, product pictures included, is reported as a thumbnail;
		// all other states are ignored.
		if ( CRAssetLoader.eElueAssetLoaderStateFinished == state ) {
			delegate.didDownloadedThumbnail(assetId,false);
		} else if ( CRAssetLoader.eElueAssetLoaderStateFailed == state ) {
			delegate.didDownloadedThumbnail(assetId,true);
		}
	}

}
