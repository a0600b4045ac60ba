package jp.co.ixmevo.AhR;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import jp.co.ixmevo.AhR.CRLocalCache.CRContentCategory;

public class CRPresentGuidanceFragment extends CRBaseFragment implements CRDownloadFragment.CRDownloadInterface, CRQRFragment.Interface{
	
	/**
	 * Assigned in onActivityCreated, after the layout exists.
	 */
	private WebView webview;
	
	// (lifecycle) 生成
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
		// メニューの設定(actionbar)
		setHasOptionsMenu(true);
		
		View rootView = inflater.inflate(R.layout.fragment_present_guidance, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// 利用ガイド画面
		webview = (WebView)getView().findViewById(R.id.presentguidanceWebView);
		// Without server settings or a guidance URL no page is loaded and the WebView stays blank.
		if ((AhR.serverSetting != null) && (AhR.serverSetting.URL_GUIDANCE != null)) {
			webview.loadUrl(AhR.serverSetting.URL_GUIDANCE);
		}
		webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView vies, String url) {
					Logger.d("shouldOverrideUrlLoading", url);
					
					if (url.startsWith("launch://qr")) {
						CRQRFragment qr = new CRQRFragment();
						qr.delegate = CRPresentGuidanceFragment.this;
						replaceFragment(qr);
					} else if (url.startsWith("launch://serial")) {
						showInputDialog();
					} else {
						// Pages under HOST_ROOT stay in the WebView through super; any other URL
						// goes to ACTION_VIEW and true is returned so the WebView does not load
						// it.
						if (!url.startsWith(CRServerConnector.HOST_ROOT)) {
							// 外部のURLはブラウザで開く
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								startActivity(i);
							} catch (ActivityNotFoundException e) {
								// no app handles the link
								e.printStackTrace();
							}

							return true;
						}
						
						return super.shouldOverrideUrlLoading(vies, url);
					}
					
					return true;
				}
			});
		
	}	
	
	// ----------------------------

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// backボタンを表示する
		inflater.inflate(R.menu.menu_back_only, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	//選択されたメニューごとの処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // 前の画面に戻る
        if (item.getItemId() == R.id.action_back) {
		backFragment();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	// -----------
	// シリアル番号の入力ダイアログを表示する
	private void showInputDialog() {
		// The EditText's text is read only when OK is pressed; an empty field gives "" rather than
		// null, so setSerial still runs its lookups.
		final EditText editView = new EditText(getActivity().getApplicationContext());
		new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getString(R.string.shopinfo_please_input_serial))
		.setView(editView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									setSerial(editView.getText().toString());
								}
							}
			)
		.setNegativeButton(getString(R.string.util_cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// 何もしない
								}
							}
			)
		.show();
	}
	
	private String queryWithTag(String src, String key) {
		String value = null;
		
		try {
			if (src != null) {
				Uri uri = null;
				if (src.startsWith("http")) {
					uri = Uri.parse(src);
				} else {
					uri = Uri.parse("ahr://?" + src); // クエリ文字列としてパースするためにスキームを付ける
				}
				
				value = uri.getQueryParameter(key);
				if (value != null && value.length() <= 0) {
					value = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}	
	
	private void setSerial(String _src) {
		if (_src!=null) {
			// A non-null result with AssetId 0 means the code matched the fixed tag table but has
			// no asset registered.
			CRContentCategory content = CRLocalCache.instance().assetIdWithSerialFixedTag(_src); // fixed tag
			if (content!=null) {
				// ルックアップテーブルでの処理
				if (content.AssetId == 0) {
					// ルックアップテーブルに登録されていないアイテムの処理
					showToast(getString(R.string.util_qr_error));
				
					// 前の画面に戻る
					backFragment();
				} else {
					Boolean is_downloaded = CRLocalCache.instance().isDownloadedWithAssetId(content.AssetId);
					if (is_downloaded) {
						//ダウンロード済みのアイテムの場合
						showToast(getString(R.string.shopinfo_input_downloaded));
                        
						// 前の画面に戻る
						backFragment();
					} else{
						// はじめてダウンロードするとき → CRDownloadFragmentへ
					
						CRDownloadFragment downloadFragment = new CRDownloadFragment();
						// Passes the matched content along, with this fragment as the download
						// delegate.
						downloadFragment.content = content; // 中身を持っていく
						downloadFragment.delegate = this;
						replaceFragment(downloadFragment);
					}
				}
			} else {
				// Reached only when the fixed tag lookup finds nothing; a null decode result is
				// reported as a malformed serial.
				String tag = CREncrypt.decode(_src); // decoded tag
				if (tag != null) {
					String uid = queryWithTag(tag, "k");
					String sid = queryWithTag(tag, "c");
					
					// Rebuilds the tag in k-then-c order; a missing value is joined as the text
					// "null", e.g. uid "12" and sid null give "k=12&c=null".
					tag = "k="+uid+"&c="+sid;
					// No match from the cache is reported as a server error.
					if ((content = CRLocalCache.instance().assetIdWithSerialTag(tag)) != null) {
						Boolean is_downloaded = CRLocalCache.instance().isDownloadedWithAssetId(content.AssetId);
						if (is_downloaded) {
							//ダウンロード済みのアイテムの場合
							showToast(getString(R.string.shopinfo_input_downloaded));
                            
							// 前の画面に戻る
							backFragment();
						} else {
							// はじめてダウンロードするとき → CRDownloadFragmentへ
							CRDownloadFragment downloadFragment = new CRDownloadFragment();
							// Same hand-off as the fixed tag branch, for a serial found through
							// its decoded k/c tag.
							downloadFragment.content = content; // 中身を持っていく
                            downloadFragment.delegate = this;
							replaceFragment(downloadFragment);
						}
					} else {
						// サーバーエラー
						showToast(getString(R.string.util_serial_server_error));
						
						// 前の画面に戻る
						backFragment();
					}
				} else {
					// シリアル番号の形式が違います
					showToast(getString(R.string.util_serial_error));
					
					// 前の画面に戻る
					backFragment();
				}
			}
		}
	}	
	
    /**
     * Both delegate callbacks are empty, so a finished or closed download does nothing on this
     * screen.
     */
    @Override
    public void didDownloaded(CRContentCategory _content) {
    }
    @Override
    public void willClose() {
    }   
    
    // QR読み取り後の delegate
    @Override
    public void read(CRQRFragment sender, String _uri_string) {		
		// A scanned code goes through the same lookup as a typed serial.
		setSerial(_uri_string);
	}	
	
}
