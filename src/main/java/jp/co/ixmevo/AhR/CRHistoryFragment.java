/*
 * Shows the user's collected contents in a list and restores purchases by re-downloading them. The
 * restore menu item asks for billing history; callbackJArray keeps the purchased, known and not
 * yet downloaded items in restoreContents. That list then works as a queue whose head is always
 * the item in progress. setupDownload sends buyItem for the head, serverConnectorOnFinished starts
 * the asset download, and assetLoader or downloadAsset ends in setDownloadedContent. That method
 * registers the content, drops the head and starts the next item, or refreshes the list and closes
 * the dialog when the queue is empty.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import jp.co.ixmevo.AhR.CRAssetLoader.CRAssetLoaderInterface;
import jp.co.ixmevo.AhR.CRDownloadFragment.CRJsonInfo;
import jp.co.ixmevo.AhR.CRLocalCache.CRContentCategory;
import jp.co.ixmevo.AhR.CRServerConnector.ServerConnectorInterface;

public class CRHistoryFragment extends CRBaseFragment 
				implements ServerConnectorInterface, CRAssetLoaderInterface {
	private ListView listView;
	private ArrayAdapter<CRContentCategory> adapter; 
	private List<CRContentCategory> list;
	/**
	 * Restore queue shared by every callback below; each of them works on element 0, so it must
	 * not be empty while a restore chain is running.
	 */
	private ArrayList<CRContentCategory> restoreContents;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		// フラグメント用のレイアウトをinflate
		View rootView = inflater.inflate(R.layout.flagment_history, container, false);
		return rootView;
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is built on this list, and it is refreshed in place after a restore through
		// clear and addAll.
		list = CRLocalCache.instance().contentListForCollection();
		adapter = new ArrayAdapterSample<CRContentCategory>(getActivity(), android.R.layout.simple_list_item_1, list,
				Color.BLACK,Color.WHITE);
		listView = (ListView)getView().findViewById(R.id.historyListView);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(
			new ListView.OnItemClickListener() {
				@Override  
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    
					final View clickedView = view;
					// Briefly highlights the tapped row; the Runnable posted below resets it to
					// white once the main thread's queue reaches it.
					clickedView.setBackgroundColor(Color.argb(128, 40, 80, 255));
					
					ListView lv = (ListView )parent;
					final CRContentCategory selectedContent = (CRContentCategory)lv.getItemAtPosition(position);

					Runnable renderer = new Runnable() {
						public void run() {
							clickedView.setBackgroundColor(Color.WHITE);
						}
					};
					// A Handler created here binds to the UI thread's looper, so the reset runs on
					// the UI thread after this click handler returns.
					Handler handler = new Handler();
					handler.post(renderer);
					
				}
			}
		);		
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.action_back){
    		backFragment();
    	} else if(item.getItemId() == R.id.action_restore) {
    		restore();
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    private void restore() {
    	AhR.instance.loadBillingHistory(this);
    }
    public void callbackJArray(ArrayList<String> array, int responseCode){
    	// Anything but a non-null list with the OK billing code ends with the retry dialog, and no
    	// queue is built.
    	if(array != null && AhR.BILLING_RESPONSE_RESULT_OK.intValue() == responseCode){
			try {
				restoreContents = new ArrayList<CRContentCategory>();
				CRLocalCache cachdb = CRLocalCache.instance();
				for(String jsonString: array){
					final JSONObject jsonObject = new JSONObject(jsonString);
					Logger.v("result", "productId = " + jsonObject.getString("productId"));
					Logger.v("result", "purchaseState = " + jsonObject.getString("purchaseState"));
					Logger.v("result", "purchaseToken = " + jsonObject.getString("purchaseToken"));

					// Only purchaseState "0" entries count; getString throws when a key is absent,
					// and the catch below then shows the exception text.
					if(jsonObject.getString("purchaseState").equalsIgnoreCase("0") && cachdb != null) {
						//	テーブルに存在してて
						//	ダウンロードされていないなら
						CRContentCategory cc = cachdb.assetIdWithProductId(jsonObject.getString("productId"));
						// Products unknown to the local cache, or already downloaded, are skipped,
						// so the queue holds only real work.
						if(cc!=null){
							if(!cachdb.isDownloadedWithAssetId(cc.AssetId)){
								//	配列に追加
								restoreContents.add(cc);
							}
						}
					}
				}
				if(restoreContents.size() > 0) {
					// The dialog stays open across the whole chain and is closed by endDialog or
					// endDialogT when the queue ends or fails.
					startDialog();
					//	最初のをセットアップ
					setupDownload(restoreContents.get(0));
				} else {
					showSimpleDialog(getString(R.string.util_no_restore));
				}
			} catch(Exception e) {
				Logger.d("restore.Exception = " + e);
				showSimpleDialog(e.toString());
			};
    	} else {
			showSimpleDialog(getString(R.string.util_please_retry));
    	}
	};		
	private void setupDownload(CRContentCategory content) {
		/*
		 * ダウンロードのセットアップ。
		 * 配列の先頭から実行する。
		 * ダウンロード済みなら、リストから削除。
		 */
		CRLocalCache cachdb = CRLocalCache.instance();
		// The download state is checked again here, so an item finished since the queue was built
		// is dropped without a server call, and the next item is tried.
		if (cachdb.isDownloadedWithAssetId(content.AssetId)){	//	ダウンロード済みだったら
			//	リストから削除
			restoreContents.remove(content);
			//	残りがあったら再帰、残り無ければダイアログクローズ
			if(restoreContents.size() > 0){
				setupDownload(restoreContents.get(0));
			} else {
				endDialogT();
			}
		} else {	//	ダウンロードされていなかったら
			CRServerConnector connector = new CRServerConnector(getActivity(), this);
			// The result arrives in serverConnectorOnFinished, which then downloads the current
			// head of restoreContents.
			connector.buyItem(content.Id); // ダウンロード情報を取得して、ダウンロードを開始する	
		}
	}	
	private void downloadAsset(CRContentCategory content) {
		CRAssetLoader loader = new CRAssetLoader();
		boolean isNeedDownload = false;
		// A true result from either call is taken to mean a download is running and assetLoader
		// will finish the item; when both are false the item is finalized right away.
		if (loader.downloadWithAssetId(content.ThumbnailAssetId, this)) {
			isNeedDownload = true;
		}
		if (loader.downloadWithAssetId(content.AssetId, this)) {
			isNeedDownload = true;
		}
		if (!isNeedDownload) {
			//	すでにダウンロード済みだったら
			setDownloadedContent(content);
		}
	}	
	
	public void setDownloadedContent(CRContentCategory content) {
		// Model content goes to the rack and its shelf, shelf content becomes a shelf, and any
		// other category is only removed from the queue.
		switch (content.CategoryId) {
			case CRContentListLoader.SHOP_CATEGORY_MODEL:
				CRModelRackFragment.addContent(content);
				CRLocalCache.instance().addFigureToShelfWithAssetId(content.AssetId);
				break;
			case CRContentListLoader.SHOP_CATEGORY_SHELF:
				CRLocalCache.instance().addShelfWithAssetId(content.AssetId);
				break;
		}
		//	ダウンロード済みリストから削除
		restoreContents.remove(content);
		//	残りがあったら再帰、なければダイアログクローズ
		if(restoreContents.size() > 0){
			setupDownload(restoreContents.get(0));
		} else {	
			//	リストを更新
			list = CRLocalCache.instance().contentListForCollection();
			adapter.clear();
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
			
			//ダイアログクローズ
			endDialog();
		}
	}
	@Override
	public void serverConnectorOnConnected(int method, String url) {
		
	}
	@Override
	public void serverConnectorOnFinished(int method, int statusCode,
			String json, String xdate) {
		try {
			if(200 <= statusCode && statusCode < 300) {
				
				// ダウンロード情報の取得が完了したらダウンロードを開始
				if(CRServerConnector.ServerConnectorMethodBuyItem == method) {
					// Downloads the queue head, which is the item whose buyItem request just
					// finished.
					downloadAsset(restoreContents.get(0));
				} 
			} else {
				// compatible server error code
				try {
					// An error body is read as CRJsonInfo for its Message; if that parse fails,
					// the toast shows the status code. Either way the dialog closes and the
					// restore chain stops at this item.
					Gson gson = new Gson();
					CRJsonInfo info = gson.fromJson(json, CRJsonInfo.class);
					showToast(info.Message);
				} catch(Exception ex) {
					showToast("unkown error, status code: "+statusCode);
				}
				endDialog();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void serverConnectorOnFail(int method, Exception e) {
		endDialog();
		showSimpleDialog(getString(R.string.util_please_retry));
	}
	
	@Override
	public void assetLoader(CRAssetLoader sender, int assetId, int state) {
		// Only the last file of a loader batch counts; a finish moves the head on, and a failure
		// ends the chain with the retry dialog.
		if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFinished == state) {
			setDownloadedContent(restoreContents.get(0));
		} else if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFailed == state ) {
			endDialog();
			showSimpleDialog(getString(R.string.util_please_retry));
		}
	}
	
	/**
	 * Adapter that forces one text colour and one background colour on the text1 view of each row,
	 * whether the row is new or recycled.
	 */
	public class ArrayAdapterSample<T> extends ArrayAdapter<T> {
	    private int mTextColor, mBgColor;
	    public ArrayAdapterSample(Context context, int textViewResourceId,
	            List<T> objects,int textColor,int bgColor) {
	        super(context, textViewResourceId, objects);
	        mTextColor=textColor;
	        mBgColor=bgColor;
	    }

	    public void setTextColor(int bg,int fg) {
	        mTextColor = fg;
	        mBgColor= bg;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = super.getView(position, convertView, parent);
	        TextView tv = (TextView) v.findViewById(android.R.id.text1);
	        tv.setTextColor(mTextColor);
	        tv.setBackgroundColor(mBgColor);
	        return v;
	    }
	}	
}
