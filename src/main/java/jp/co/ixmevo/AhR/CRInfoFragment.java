/*
 * Shows the campaign page in a WebView and turns its special links into app actions: the AR link
 * opens the AR viewer for a marker, after the marker asset is downloaded if it is missing, and the
 * QR and shop links switch fragments. Other links leave for an outside browser unless they are
 * under the app's host root. A QR code read arrives through read and goes to setSerial. setSerial
 * first looks the code up as a fixed serial, then decodes it into k and c query values and looks
 * those up. The matching content is either already downloaded or handed to a CRDownloadFragment.
 * launchMarkerName is kept between a click and the asset loader callback, so the AR launch after a
 * download uses the marker that was clicked.
 */
package jp.co.ixmevo.AhR;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import jp.co.ixmevo.AhR.CRAssetLoader.CRAssetLoaderInterface;
import jp.co.ixmevo.AhR.CRDownloadFragment.CRDownloadInterface;
import jp.co.ixmevo.AhR.CRLocalCache.CRAsset;
import jp.co.ixmevo.AhR.CRLocalCache.CRAssetZipFile;
import jp.co.ixmevo.AhR.CRLocalCache.CRCampaignInfo;
import jp.co.ixmevo.AhR.CRLocalCache.CRContentCategory;
import jp.co.ixmevo.AhR.CRQRFragment.Interface;

public class CRInfoFragment extends CRBaseFragment 
			implements CRAssetLoaderInterface, CRDownloadInterface, Interface {

	private WebView webview;
	private String launchMarkerName = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// フラグメント用のレイアウトをinflate
		View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		return rootView;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The view exists only after onCreateView, so the WebView is looked up and set up here.
		this.webview = (WebView)getView().findViewById(R.id.infoWebView);
		
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);

		// With no server setting or campaign URL the WebView stays blank; the link handler below
		// is still installed.
		if (AhR.serverSetting != null && AhR.serverSetting.URL_CAMPAIGN_INFO != null) {
			webview.loadUrl(AhR.serverSetting.URL_CAMPAIGN_INFO);
		}
		webview.setWebViewClient(new WebViewClient() {	
            // ページ内のリンクをタップした場合に動作する
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True tells the WebView not to load the URL itself; it is returned for every
                // custom scheme and for outside links.
                boolean isclick = true;
                if(url.startsWith("launch://ar")) {		// ARボタンが押された時
            		launchMarkerName = null;
                	Uri uri = Uri.parse(url);
                	// The marker query value is kept in the field so that assetLoader can start AR
                	// with it once the download ends; it is null when the link has no marker
                	// parameter.
                	launchMarkerName = uri.getQueryParameter("marker");

            		CRContentCategory dic = CRLocalCache.instance().assetIdWithName(launchMarkerName, CRContentListLoader.SHOP_CATEGORY_ARMARKER);
            		// AR starts at once when the marker is unknown or already downloaded;
            		// otherwise the download finishes first, and assetLoader then calls
            		// launchARMode.
            		if (dic != null
            			&& !CRLocalCache.instance().isDownloadedWithAssetId(dic.AssetId)) {
                		CRAssetLoader loader = new CRAssetLoader();
                		loader.downloadWithAssetId(dic.AssetId, 2, CRInfoFragment.this);
            		} else {
                		launchARMode(launchMarkerName);
            		}
                } else if(url.startsWith("launch://qr")) {	//	QRボタンが押された時
                	CRQRFragment qr = new CRQRFragment();
                	// The QR fragment reports its scan result back through read on this fragment.
                	qr.delegate = CRInfoFragment.this;
                	replaceFragment(qr);
            		
            	} else if(url.startsWith("launch://shop")) {	//	Shopボタンが押された時
                	replaceFragment(new CRShopFragment());
            		
            	} else if(!url.startsWith(CRServerConnector.HOST_ROOT)){
	                // 他サイトなら外部ブラウザを起動
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));                
	                try {
	                	startActivity(i);
	                } catch (ActivityNotFoundException e) {
	                	// no app handles the link
	                	e.printStackTrace();
	                }
                } else {
                	// Links under the host root are left to the default WebViewClient behaviour.
                	isclick = super.shouldOverrideUrlLoading(view, url);
                }
                return isclick;
            }
        });
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_rack_and_shop, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.action_rack) {
    		backModelRackFragment();
    	} else if(item.getItemId() == R.id.action_shop) {
    		replaceFragment(new CRShopFragment());
    	} 
    	return super.onOptionsItemSelected(item);
    }
    
	@SuppressWarnings("deprecation")
	private boolean launchARMode(String markerName) {
		
		//ARモード起動
		startDialog();
		CRContentCategory armarkerinfo = CRLocalCache.instance().assetIdWithName(markerName, CRContentListLoader.SHOP_CATEGORY_ARMARKER);
		CRCampaignInfo info = CRLocalCache.instance().assetSetInfoWithTag(
			AhR.serverSetting.TAG_LAUNCH_INSTALL, getActivity().getApplicationContext());
		
		Intent intent = new Intent(getActivity(), FigureViewActivity.class);
		// An AssetSet is built only when campaign info exists and the marker's Tag equals the
		// launch install tag; otherwise the intent carries only the AR flags and the marker name.
		if(info != null && AhR.serverSetting.TAG_LAUNCH_INSTALL != null	//	エラーチェック
			&& null != armarkerinfo && armarkerinfo.Tag.equals(AhR.serverSetting.TAG_LAUNCH_INSTALL)) {
			
			

			//	Launchボタンについてくるデータを特別処理
			// AssetSet
			AssetSet assetSet = new AssetSet();
			
			CRContentCategory assetsetInfo = CRLocalCache.instance().assetIdWithTag(AhR.serverSetting.TAG_LAUNCH_INSTALL,CRContentListLoader.SHOP_CATEGORY_ASSET_SET);
			// The asset set, model, motion and BGM paths all sit under the app's files directory,
			// named by each asset's file name.
			String assetsetname = CRLocalCache.instance().filenameWithAssetId(assetsetInfo.AssetId);
			intent.putExtra("assetsetname",assetsetname);
			
			// Model
			AssetSet.Model model = new AssetSet.Model(); 
			String modelName = CRLocalCache.instance().filenameWithAssetId(info.modelId);
			List<CRAssetZipFile> list = CRLocalCache.instance().assetZipFileWithAssetId(info.modelId);
			if (list == null) {
				showToast("model id error");
				endDialog();
				return false;
			}
			
			// modelIndex picks an entry in the model's zip file list; a model path is e.g. files
			// dir + "/" + model name + "/" + that entry's Filename.
			CRAssetZipFile zipInfo = list.get(info.modelIndex);
			CRAsset asset = CRLocalCache.instance().assetWithId(info.modelId);
			
			model.path = getActivity().getFilesDir().getPath() + "/"+ modelName +"/"+zipInfo.Filename;
			Logger.d("model.path", model.path);
			// The sjis flag is true for any encoding other than "utf8", compared without regard to
			// case.
			model.sjis = !asset.Encoding.equalsIgnoreCase("utf8");
			assetSet.models.add(model);
			
			// Motion
			AssetSet.Asset motion = new AssetSet.Asset();
			String motionName = CRLocalCache.instance().filenameWithAssetId(info.motionId);
			asset = CRLocalCache.instance().assetWithId(info.motionId);
			list = CRLocalCache.instance().assetZipFileWithAssetId(info.motionId);
			// A motion replaces the model's motions only when the motion asset has a zip list;
			// otherwise the model keeps its default motions.
			if (list != null) {
				CRAssetZipFile motionZipInfo = list.get(info.motionIndex);
				motion.path = getActivity().getFilesDir().getPath() + "/"+motionName +"/"+motionZipInfo.Filename;
				motion.sjis = !asset.Encoding.equalsIgnoreCase("utf8");
				model.motions.clear();
				model.motions.add(motion);
			}

			// BGM
			String soundName = CRLocalCache.instance().filenameWithAssetId(info.soundId);
			assetSet.bgm = getActivity().getFilesDir().getPath() + "/"+ soundName;
			
			//	パック化
			intent.putExtra("assetset", assetSet);
			
		} 	
		
		intent.putExtra("armode", true);	//	AhR MODEを指定
		intent.putExtra("armarker", markerName);
		
		intent.putExtra("launch_mode", 1);
		
		startActivityForResult( intent, AhR.REQUEST_3DVIEW);
		return true;
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		endDialog();

		// Only an OK result from the 3D view is used: the returned asset set and pivot unlock a
		// figure on the rack.
		if (requestCode == AhR.REQUEST_3DVIEW && Activity.RESULT_OK == resultCode) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				//	ARから戻ったらコンテンツの一覧に遷移
				AssetSet assetSet = (AssetSet)bundle.getSerializable("assetset");
				float [] pivot = (float[])bundle.getSerializable("pivot");
				CRModelRackFragment.unlockFigure(assetSet, pivot);
			}
		}
	}
	@Override
	public void didDownloaded(CRContentCategory content) {
		
	}
	@Override
	public void willClose() {
		
	}
	@Override
	public void assetLoader(CRAssetLoader sender, int assetId, int state) {
		// Only the last file of the batch triggers the AR launch; failures are ignored, and the
		// dialog is not opened yet.
		if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFinished == state) {
			launchARMode(launchMarkerName);
		} else if (sender.isLastProcessing()) {
		}
	}
	//	QRカメラから読み取ったデータを読み込む
	@Override
	public void read(CRQRFragment sender, String code) {
		setSerial(code);
	}	
	//	URLパラメータを計算してる
	private String queryWithTag(String tag, String k) {
		try {
			if (tag != null) {
				final Uri mUri = tag.startsWith("http") ? Uri.parse(tag) : Uri.parse("ahr://?" + tag); 
						
				String ret = mUri.getQueryParameter(k);
				// An empty value such as "k=" comes back as null, so it is handled the same as a
				// missing key.
				return (ret != null && ret.length() <= 0) ? null : ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	//	QRコードで読み取った文字列からアセットを取ってきてダウンロードしに行くよ
	private void setSerial(String serial) {
		if (serial != null) {
			// A fixed serial match is tried first, before any decoding.
			CRContentCategory assetInfo = CRLocalCache.instance().assetIdWithSerialFixedTag(serial);
			if (null != assetInfo) {
				//	ダウンロードして、すでに存在しているなら、2回目のダウンロードを行わない。
				if(CRLocalCache.instance().isDownloadedWithAssetId(assetInfo.AssetId)){
					//	"すでにダウンロードされているコンテンツをダウンロードしました"
					showToast(getString(R.string.shopinfo_input_downloaded));
					backFragment();
				} else {
					//ダウンロードにいく
					CRDownloadFragment content = new CRDownloadFragment();
					content.content = assetInfo;
					content.delegate = this;
					replaceFragment(content);
				}
			} else {
				// A decoded tag is reduced to its k and c values, then rebuilt as "k=…&c=…" and
				// looked up as a serial tag.
				String tag = CREncrypt.decode(serial);
				
				if (null != tag) {
					String k = queryWithTag(tag, "k")
							, c = queryWithTag(tag, "c");
					
					String qrTag = "k=" + k + "&c=" + c;
					assetInfo = CRLocalCache.instance().assetIdWithSerialTag(qrTag);
					
					if (null != assetInfo) {
						
						//	ダウンロードして、すでに存在しているなら、2回目のダウンロードを行わない。
						if(CRLocalCache.instance().isDownloadedWithAssetId(assetInfo.AssetId)){
							//	"すでにダウンロードされているコンテンツをダウンロードしました"
							showToast(getString(R.string.shopinfo_input_downloaded));
							backFragment();
						} else {
							//ダウンロードにいく
							CRDownloadFragment content = new CRDownloadFragment();
							content.content = assetInfo;
							content.delegate = this;
							replaceFragment(content);
						}
						
						
					} else {
						showToast(getString(R.string.util_serial_server_error));
						backFragment();
					}
				} else {
					// A code that neither matches nor decodes shows the serial error and returns
					// to the previous fragment.
					showToast(getString(R.string.util_serial_error));
					backFragment();
				}
			}
		}
	}

}
