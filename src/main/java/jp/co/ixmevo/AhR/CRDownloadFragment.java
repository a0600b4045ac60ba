/*
 * Buys one content item on the server, downloads its assets and then routes the user to the screen
 * that fits the item's category. The caller sets content, and optionally serial and delegate,
 * before the view is created. onCreateView then either leaves at once, if the asset is already
 * stored, or sends buyItem. A 2xx reply to that request starts downloadAsset, and the
 * CRAssetLoader callback finishes through setDownloadedContent once the loader's last item is
 * done. A server error or a failed request reports null to delegate and pops this fragment.
 */
package jp.co.ixmevo.AhR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;

public class CRDownloadFragment extends CRBaseFragment implements CRServerConnector.ServerConnectorInterface, CRAssetLoader.CRAssetLoaderInterface {
///////////////////////////////////////////////////////////////////////////////
	public interface CRDownloadInterface {
		public void didDownloaded(CRLocalCache.CRContentCategory content);
		public void willClose();
	}
	/**
	 * Called only on failure, with null; the success path never calls it, and it must be set
	 * before an error arrives.
	 */
	public CRDownloadInterface delegate;
///////////////////////////////////////////////////////////////////////////////
    public CRLocalCache.CRContentCategory content;
    /**
     * When null, buyItem is sent with the content id alone; otherwise the serial goes along with
     * it.
     */
    public String serial = null;

///////////////////////////////////////////////////////////////////////////////
// Server JSON error response
    public class CRJsonInfo {
    	public String Message;
    }

///////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);

        CRLocalCache cachdb = CRLocalCache.instance();
        // An item already stored skips the purchase and pops back right away.
        if (cachdb.isDownloadedWithAssetId(content.AssetId)) {
        	backFragment();
        } else {
	        CRServerConnector connector = new CRServerConnector(getActivity(), this);
	        if (serial == null) {
	        	connector.buyItem(content.Id);
	        } else {
	        	connector.buyItem(content.Id, serial);
	        }        	
        }
        
        return rootView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Toast.makeText(getActivity(), "Selected Item: " + item.getTitle(), Toast.LENGTH_SHORT).show();
	    return super.onOptionsItemSelected(item);
	}
	
	private void downloadAsset() {
		CRAssetLoader loader = new CRAssetLoader();
		boolean needDownload = false;
		// The thumbnail and main asset share one loader. A true return from either call counts as
		// a pending download, and finishing is left to assetLoader.
		if (loader.downloadWithAssetId(content.ThumbnailAssetId, this)) {
			needDownload = true;
		}
		if (loader.downloadWithAssetId(content.AssetId, this)) {
			needDownload = true;
		}
		// When both calls return false, nothing is pending, so the content is finalized now.
		if (!needDownload) {
			// 全部すでにDLされているので即ファイナライズ
			Toast.makeText(getActivity().getApplicationContext(), "already downloaed=" + content.Name, Toast.LENGTH_LONG).show();
			setDownloadedContent(content);			
		}
	}
	
	/**
	 * Routes by category. A model is added to the rack and the shelf, and the whole back stack is
	 * cleared. A shelf pops back to entry 2 and opens a fresh CRRackFragment there. Any other
	 * category pops entry 2 and everything above it. The last two paths need at least three
	 * back-stack entries.
	 */
	public void setDownloadedContent(CRLocalCache.CRContentCategory content) {
			switch (content.CategoryId) {
			case CRContentListLoader.SHOP_CATEGORY_MODEL:
				CRModelRackFragment.addContent(content);
				CRLocalCache.instance().addFigureToShelfWithAssetId(content.AssetId);
				backModelRackFragment();
				return;
			case CRContentListLoader.SHOP_CATEGORY_SHELF:
				CRLocalCache.instance().addShelfWithAssetId(content.AssetId);
				replaceFragment(new CRRackFragment(), 2);
				return;
			}
			
			backFragment(2);
	}
	
////////////////////
	@Override
	public void serverConnectorOnConnected(int requestID, String info) {
	}

	@Override
	public void serverConnectorOnFinished(int requestID, int statusCode, String json, String xDate) {
		try {
			// Any 2xx status counts as success, but only a reply to buyItem starts the download.
			if (200 <= statusCode && statusCode < 300) {
				if (requestID == CRServerConnector.ServerConnectorMethodBuyItem) {
					downloadAsset();
				}
			} else {
				// The error body is parsed for Message. If parsing fails, or the body is empty
				// (Gson then returns null and reading Message throws), the status-code text is
				// shown instead.
				Gson gson = new Gson();
				try {
				CRJsonInfo jinfo = gson.fromJson(json, CRJsonInfo.class);
				showToast(jinfo.Message);
				} catch (Exception e) {
					showToast("unkown error, status code: " + statusCode);
				}
				
				delegate.didDownloaded(null);
				backFragment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void serverConnectorOnFail(int requestID, Exception ex) {
		// A failed request is handled like an error reply: null goes to the delegate and the
		// fragment is popped.
		delegate.didDownloaded(null);
		backFragment();
	}

///////////////////////////////////////////////////////////////////////////////
// Implements CRAssetLoaderInterface
///////////////////////////////////////////////////////////////////////////////
	@Override
	public void assetLoader(CRAssetLoader sender, int assetId, int state) {
		// Callbacks for earlier items in the loader are ignored; only the last item's state
		// decides between finishing and popping back with an error toast.
		if ( sender.isLastProcessing() ) {
			if ( CRAssetLoader.eElueAssetLoaderStateFinished == state ) {
				setDownloadedContent(content);
			} else if ( CRAssetLoader.eElueAssetLoaderStateFailed == state ) {
				showToast("asset loading error");
				backFragment();
			}
		}
	}
}
