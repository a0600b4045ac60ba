/*
 * Shows the help page in a WebView, preferring the Android-specific help URL from the server
 * settings and falling back to the common one. If neither is set, nothing loads. Links that do not
 * start with the server's root address open in an external app, and other links load in place. The
 * options menu offers a way back to the model rack.
 */
package jp.co.ixmevo.AhR;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CRHelpFragment extends CRBaseFragment {
	private WebView webview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//セットアップ
		webview = (WebView)getView().findViewById(R.id.helpWebView);
		
		// The null check is repeated in each branch, so a missing serverSetting skips both URLs.
		if (AhR.serverSetting != null && AhR.serverSetting.URL_HELP_ANDROID != null) {				//Android用ヘルプURLがあれば優先して表示
			webview.loadUrl(AhR.serverSetting.URL_HELP_ANDROID);
		}else
		if (AhR.serverSetting != null && AhR.serverSetting.URL_HELP != null) {				//なければ共通のヘルプURLを表示
			webview.loadUrl(AhR.serverSetting.URL_HELP);
		}

		webview.setWebViewClient(new WebViewClient(){
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.d("shouldOverrideUrlLoading", url);
				Logger.d("host", CRServerConnector.HOST_ROOT);
				boolean hostContainsUrl= false;
				// This is a plain prefix test on the URL string against HOST_ROOT.
				if(! url.startsWith(CRServerConnector.HOST_ROOT)){
					//外部アプリ使うよ
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// no app handles the link
						e.printStackTrace();
					}
					// Returning true stops the WebView from loading the link, even when no app
					// could open it.
					hostContainsUrl = true;
				}else{
					// The base WebViewClient returns false, so links on the host load inside the
					// WebView.
					hostContainsUrl =  super.shouldOverrideUrlLoading(view, url);
				}
				return hostContainsUrl;
			}
		});
		
		
	}
		
	//オプションメニュー構成
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_rack_only, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	//オプションメニューのアクション
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		// Any item, handled here or not, is also passed to the superclass.
		if (item.getItemId() == R.id.action_rack) {									//ラックに戻る
			backModelRackFragment();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
