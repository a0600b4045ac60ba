/*
 * Shop screen with a campaign banner web view, five tab buttons and a grid of content cells. Tabs
 * 0–3 each get a CRContentListLoader, created on first use and kept in loaders. The first visit to
 * a tab shows a dialog and starts a category download; didDownloadedContentList then rebuilds the
 * grid from CRLocalCache and closes the dialog. setUpWithCategory reads the cached list, redraws
 * the grid and asks AhR.instance for product data, and callbackJArray re-reads and redraws once
 * that returns. Tab 4 swaps in the purchase history fragment, and tapping a cell clears its new
 * flag and opens an info fragment.
 */
package jp.co.ixmevo.AhR;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ixmevo.AhR.CRLocalCache.CRContentCategory;

public class CRShopFragment extends CRBaseFragment implements
		CRContentListLoader.CRContentListLoaderInterface {

	private Button shopModelButton;
	private Button shopMotionButton;
	private Button shopBGButton;
	private Button shopRackButton;
	private Button shopHistoryButton;
	private WebView webview;

	private CRContentListLoader loader;
	/**
	 * One slot per tab index 0–4; slot 4 is also filled when history is pressed, though nothing is
	 * downloaded there.
	 */
	private CRContentListLoader[] loaders = new CRContentListLoader[5];
	private IconAdapter iconAdapter;
	private GridView gridView;
	private List<CRContentCategory> contentList;
	/**
	 * Static, so the chosen tab survives new fragment instances. Index 4 is never stored, so
	 * coming back restores the last shop tab.
	 */
	private static int selectedPageIndex = 0;

	public CRShopFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_shop, container,
				false);
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are wired here because getView() returns the root inflated in onCreateView.
		View rootView = this.getView();

		// WebView
		webview = (WebView) rootView.findViewById(R.id.shopWebView);
		WebSettings settings = webview.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // ワンカラム
		settings.setLoadWithOverviewMode(true);// ページ全体をwebviewに収まるように調整
		settings.setUseWideViewPort(true);// webviewを広げる

		// WebViewClient
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isProcessed;
				// Links outside CRServerConnector.HOST_ROOT open in another app through
				// ACTION_VIEW, and returning true stops the web view from loading them. Links on
				// the host go to the default handling, which lets the web view load them.
				if (!url.startsWith(CRServerConnector.HOST_ROOT)) {
					// 外部URLはブラウザで開く
					Intent browseIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						startActivity(browseIntent);
					} catch (ActivityNotFoundException e) {
						// no app handles the link
						e.printStackTrace();
					}
					isProcessed = true;

				} else {
					isProcessed = super.shouldOverrideUrlLoading(view, url);
				}
				return isProcessed;

			}
		});
		// The banner loads only once server settings with a banner URL exist.
		if (AhR.serverSetting != null
				&& AhR.serverSetting.URL_CAMPAIGN_BANNER != null) {
			webview.loadUrl(AhR.serverSetting.URL_CAMPAIGN_BANNER);

		}

		// GridView
		this.gridView = (GridView) rootView.findViewById(R.id.shopGridView);
		this.iconAdapter = new IconAdapter(getActivity()
				.getApplicationContext());
		this.gridView.setAdapter(iconAdapter);
		this.gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Reads contentList directly because getItem returns null.
						CRContentCategory content = contentList.get(position);
						showInfoView(content);
					}
				});

		// Buttons
		this.shopModelButton = (Button) rootView
				.findViewById(R.id.shopModelButton);
		this.shopModelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectShop(0);
			}
		});

		this.shopMotionButton = (Button) rootView
				.findViewById(R.id.shopMotionButton);
		this.shopMotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectShop(1);
			}
		});

		this.shopBGButton = (Button) rootView.findViewById(R.id.shopBGButton);
		this.shopBGButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectShop(2);
			}
		});

		this.shopRackButton = (Button) rootView
				.findViewById(R.id.shopRackButton);
		this.shopRackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectShop(3);
			}
		});

		this.shopHistoryButton = (Button) rootView
				.findViewById(R.id.shopHistoryButton);
		this.shopHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectShop(4);
			}
		});
		// Restores the last tab; on a first visit this also starts its download.
		selectShop(selectedPageIndex);

		// Preview Content
		CRLocalCache.instance().removePreviewContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the menu so it reflects the server settings now loaded.
		getFragmentManager().invalidateOptionsMenu();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// A guidance URL adds the present item to the menu.
		if (AhR.serverSetting != null
				&& AhR.serverSetting.URL_GUIDANCE != null) {
			inflater.inflate(R.menu.menu_rack_and_present, menu);
		} else {
			inflater.inflate(R.menu.menu_rack_only, menu);

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_rack) {
			backModelRackFragment();

		} else if (item.getItemId() == R.id.action_present) {
			CRPresentGuidanceFragment presentFragment = new CRPresentGuidanceFragment();
			replaceFragment(presentFragment);
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectShop(int index) {
		if (index != 4) {
			selectedPageIndex = index;
		}
		boolean isNeedRequest = false;
		// isNeedRequest is true only the first time an index is used. Later presses reuse cached
		// data with no dialog and no download.
		if (loaders[index] == null) {
			loaders[index] = new CRContentListLoader(this);
			isNeedRequest = true;
		}
		loader = loaders[index];
		// ボタンの背景色を替える
		this.shopModelButton.setBackgroundColor(0xFFE5F5F5);
		this.shopModelButton.setTextColor(0xFF336666);
		this.shopMotionButton.setBackgroundColor(0xFFE5F5F5);
		this.shopMotionButton.setTextColor(0xFF336666);
		this.shopBGButton.setBackgroundColor(0xFFE5F5F5);
		this.shopBGButton.setTextColor(0xFF336666);
		this.shopRackButton.setBackgroundColor(0xFFE5F5F5);
		this.shopRackButton.setTextColor(0xFF336666);
		this.shopHistoryButton.setBackgroundColor(0xFFE5F5F5);
		this.shopHistoryButton.setTextColor(0xFF336666);

		switch (index) {
		case 0:
			this.shopModelButton.setBackgroundColor(0xFF66CCCC);
			this.shopModelButton.setTextColor(0xFFFFFFFF);
			// contents load
			if (isNeedRequest) {
				startDialog();
				loader.startSetUpWithCategory(getActivity(), CRContentListLoader.SHOP_CATEGORY_MODEL, true);
			}
			break;
		case 1:
			this.shopMotionButton.setBackgroundColor(0xFF66CCCC);
			this.shopMotionButton.setTextColor(0xFFFFFFFF);
			// contents load
			if (isNeedRequest) {
				startDialog();
				loader.startSetUpWithCategory(getActivity(), CRContentListLoader.SHOP_CATEGORY_MOTION, true);
			}
			break;
		case 2:
			this.shopBGButton.setBackgroundColor(0xFF66CCCC);
			this.shopBGButton.setTextColor(0xFFFFFFFF);
			// contents load
			if (isNeedRequest) {
				startDialog();
				loader.startSetUpWithCategory(getActivity(), CRContentListLoader.SHOP_CATEGORY_BG, true);
			}
			break;
		case 3:
			this.shopRackButton.setBackgroundColor(0xFF66CCCC);
			this.shopRackButton.setTextColor(0xFFFFFFFF);
			// contents load
			if (isNeedRequest) {
				startDialog();
				loader.startSetUpWithCategory(getActivity(), CRContentListLoader.SHOP_CATEGORY_SHELF, true);
			}
			break;
		case 4:
			// 購入履歴
			this.shopHistoryButton.setBackgroundColor(0xFF66CCCC);
			this.shopHistoryButton.setTextColor(0xFFFFFFFF);

			// History replaces the fragment, but setUpWithCategory below still runs with this
			// loader's category.
			CRHistoryFragment history = new CRHistoryFragment();
			replaceFragment(history);
			break;

		}
		// A tab already downloaded shows at once. A new tab shows whatever the cache holds until
		// its download finishes.
		setUpWithCategory(loader.category);
	}

	private void setUpWithCategory(int categoryId) {
		this.contentList = CRLocalCache.instance().contentCategory(categoryId);

		this.iconAdapter.notifyDataSetChanged();
		this.gridView.invalidateViews();
		// Setting the adapter again rebinds every visible cell.
		this.gridView.setAdapter(iconAdapter);

		// productID抽出
		ArrayList<String> request_id_list = new ArrayList<String>();

		for (CRContentCategory content : contentList) {
			String product_id = content.ProductId;
			// Skips null IDs, empty IDs and the literal text "null"; from "A1", "null" and null,
			// only "A1" is requested.
			if (product_id != null && product_id.length() > 0
					&& !product_id.equals("null")) {
				request_id_list.add(product_id);
			}
		}
		if (request_id_list.size() > 0) {
			AhR.instance.loadProductList(request_id_list, this);
		}

	}

	public void callbackJArray(ArrayList<String> product_ids, int result) {
		// The IDs and result are not read; the grid is simply rebuilt from the cache for the
		// current tab.
		this.contentList = CRLocalCache.instance().contentCategory(
				loader.category);

		this.iconAdapter.notifyDataSetChanged();
		this.gridView.invalidateViews();
		this.gridView.setAdapter(iconAdapter);
	}

	// -----Cell Adapter ----------------

	private static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
		public TextView priceView;
		public ImageView bgView;
		public ImageView newView;
	}

	public class IconAdapter extends BaseAdapter {

		private Context context;

		private LayoutInflater inflater;

		public IconAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		public int getCount() {
			return contentList == null ? 0 : contentList.size();
		}

		public Object getItem(int position) {
			// getItem and getItemId are not used for lookups; clicks and binding index
			// contentList.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder = null;

			if (view == null) {

				view = inflater.inflate(R.layout.gridview_shop_item_cell, null);

				holder = new ViewHolder();

				holder.textView = (TextView) view
						.findViewById(R.id.gridview_shop_item_cell_textview);
				holder.imageView = (ImageView) view
						.findViewById(R.id.gridview_shop_item_cell_imageview);
				holder.priceView = (TextView) view
						.findViewById(R.id.gridview_shop_item_cell_price);
				holder.bgView = (ImageView) view
						.findViewById(R.id.gridview_shop_item_cell_bg);
				holder.newView = (ImageView) view
						.findViewById(R.id.gridview_shop_item_cell_new);
				view.setTag(holder);

			} else {
				// A recycled cell reuses its holder, so every field below is set again to clear
				// the old cell's content.
				holder = (ViewHolder) view.getTag();
			}

			if (contentList != null) {
				try {
					if (position < contentList.size()) {
						CRContentCategory content = contentList.get(position);
						if (content.Name != null) {
							holder.textView.setText(content.Name);
						} else {
							holder.textView.setText("");
						}
						if (content.Price != null) {
							holder.priceView.setText(content.Price);
						} else {
							holder.priceView.setText("");
						}
						Bitmap bmp = CRLocalCache.instance().imageWithAssetId(
								getActivity(), content.ThumbnailAssetId);
						// INVISIBLE keeps the image's layout space, so cells stay aligned when a
						// thumbnail is missing.
						if (bmp != null) {
							holder.imageView.setImageBitmap(bmp);
							holder.imageView.setVisibility(View.VISIBLE);
						} else {
							holder.imageView.setVisibility(View.INVISIBLE);
						}
						// キャンペーンの有無
						if (hasCampaignBg(content)) {
							// The campaign background is shown only if its bitmap loads.
							// Otherwise, and for non-campaign cells, the view keeps its earlier
							// visibility.
							Bitmap bg = CRLocalCache.instance()
									.imageWithAssetId(
											getActivity()
													.getApplicationContext(),
											AhR.serverSetting.ID_SHOP_CELLBG);
							if (bg != null) {
								holder.bgView.setImageBitmap(bg);
								holder.bgView.setVisibility(View.VISIBLE);
							}
						} else {
							holder.bgView.setImageBitmap(null);
						}
						// new
						if (isNewItem(content)) {
							holder.newView.setVisibility(View.VISIBLE);
						} else {
							holder.newView.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					// Any failure while filling is logged, and the cell keeps what the reused view
					// already showed.
					e.printStackTrace();
				}
			}
			return view;
		}
	}

	private void showInfoView(CRContentCategory content) {
		// The flag is cleared first so the new badge is gone when the grid is shown again.
		CRLocalCache.instance().updateNewFlag(false, content.AssetId);
		CRShopInfoFragment fragment = new CRShopInfoFragment();
		fragment.content = content;
		replaceFragment(fragment);
	}

	@Override
	public void didDownloadedContentList(boolean reload, boolean error) {
		// Rebuilds with the current tab's category and closes the dialog; the reload and error
		// flags are not read.
		setUpWithCategory(loader.category);
		endDialog();
	}

	@Override
	public void didDownloadedThumbnail(int assetId, boolean error) {
		Logger.d("didDownloadedThumbnail", "Id=" + assetId);
		// cell update
		if (contentList != null && assetId > 0 && this.gridView != null) {
			// Children are the visible cells only, so the adapter position is taken relative to
			// the first visible one. If no thumbnail matches, or its cell is not shown, getChildAt
			// returns null, so nothing is redrawn.
			int pos = 0;
			for (CRContentCategory content : contentList) {
				if (content.ThumbnailAssetId == assetId) {
					break;
				}
				pos++;
			}
			// If the first visible position is 6 and the match is at 8, child index 2 is rebound.
			View v = this.gridView.getChildAt(pos - this.gridView.getFirstVisiblePosition());
			if (v != null) {
				// Rebinds that one cell in place instead of refreshing the whole grid.
				this.gridView.getAdapter().getView(pos, v, this.gridView);
			}
		}
	}

	private boolean isNewItem(CRContentCategory content) {
		boolean isNew = false;
		// An item counts as new for 30 days after LastUpdate: 1000*60*60*24*30 = 2,592,000,000 ms.
		// The long literals keep this from overflowing int, whose maximum is 2,147,483,647.
		if (content.NewFlag > 0 && content.LastUpdate != null) {
			try {
				Date lastUpdate = CRServerConnector
						.dateFromString(content.LastUpdate);
				Date expiryDate = new Date(lastUpdate.getTime()
						+ (1000l * 60l * 60l * 24l * 30l));
				Date nowDate = new Date();
				if (expiryDate.compareTo(nowDate) > 0) {
					isNew = true;
				}
			} catch (Exception e) {
				// A date that fails to parse is logged, and the item is treated as not new.
				e.printStackTrace();
			}
		}
		return isNew;
	}

	private boolean hasCampaignBg(CRContentCategory content) {

		if (content != null && content.Tag != null) {
			// Settings not loaded yet mean no campaign background.
			if (AhR.serverSetting != null && AhR.serverSetting.ID_SHOP_CELLBG > 0
					&& AhR.serverSetting.TAG_LAUNCH_INSTALL != null) {
				// Tag is read as a query string; the prefix turns it into a parseable URI. A Tag
				// of "c=X&d=1" gives c="X", which returns true if it equals TAG_LAUNCH_INSTALL.
				Uri launch = Uri.parse("ahr://?" + content.Tag);

				String c = launch.getQueryParameter("c");
				if (c != null && c.equals(AhR.serverSetting.TAG_LAUNCH_INSTALL)) {
					return true;
				}

			}
		}

		return false;
	}

}
