/*
 * Shows one shop item and handles getting it. onActivityCreated fills the texts from content and
 * starts picture downloads, and setUpPictures redraws the images each time one arrives. The buy
 * button opens a yes/no overlay, which either moves to CRDownloadFragment directly for a free item
 * or starts a purchase whose result comes back through callbackJ. For motions, preview() fetches
 * the default model and the motion through a separate loader, and assetLoader starts the 3D viewer
 * once that loader reports its last asset.
 */
package jp.co.ixmevo.AhR;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import jp.co.ixmevo.AhR.CRAssetLoader.CRAssetLoaderInterface;
import jp.co.ixmevo.AhR.CRDownloadFragment.CRDownloadInterface;
import jp.co.ixmevo.AhR.CRLocalCache.CRAssetZipFile;
import jp.co.ixmevo.AhR.CRLocalCache.CRContentCategory;

/**
 * Shop item detail: shows the item, asks yes or no, then downloads a free item or buys a paid
 * one. A motion item can be previewed on the preview model first.
 */
public class CRShopInfoFragment extends CRBaseFragment
			implements CRDownloadInterface, CRAssetLoaderInterface {

	/**
	 * Must be set by the caller before the fragment's view is created, because onActivityCreated
	 * reads it without a null check.
	 */
	public CRContentCategory content;

	/**
	 * Four thumbnail slots; product pictures beyond the fourth are never shown.
	 */
	private static final int[] pictureButtonIds = { R.id.shopInfoButton1,
			R.id.shopInfoButton2, R.id.shopInfoButton3, R.id.shopInfoButton4 };
	/**
	 * Kept so assetLoader can tell picture downloads apart from preview downloads by comparing the
	 * sender.
	 */
	private CRAssetLoader pictureLoader;
	private CRAssetLoader previewLoader;
	/**
	 * Chosen in preview() and read again in launchPreview once downloads finish.
	 */
	private int previewModelId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Adds the menu entry that leads back to the shop.
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.fragment_shopinfo, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View rootView = getView();

		TextView text = (TextView) rootView.findViewById(R.id.shopInfoTextView);
		text.setText(content.Name + "\n\n" + getString(R.string.shop_cell_description)
				+ "\n" + content.Description);
		((TextView) rootView.findViewById(R.id.shopInfoAuthor)).setText(content.Provider.Name
				+ "\n" + content.Provider.ContactName);
		((TextView) rootView.findViewById(R.id.shopInfoPrice)).setText(content.Price);

		// 商品画像（サムネイルをタップすると大きく表示）
		pictureLoader = new CRAssetLoader();
		// Pictures may not be cached yet; each finished download calls setUpPictures again through
		// assetLoader.
		pictureLoader.downloadWithAssetId(content.ThumbnailAssetId, this);
		for (int assetId : content.ProductPictures) {
			pictureLoader.downloadWithAssetId(assetId, this);
		}
		// Draws whatever is cached now, so the screen is filled before any download completes.
		setUpPictures();

		// 購入ボタン
		Button buyButton = (Button) rootView.findViewById(R.id.shopInfoBuyButton);
		// Items already in the local cache get a disabled button and no click handler.
		if (CRLocalCache.instance().isDownloadedWithAssetId(content.AssetId)) {
			buyButton.setText(getString(R.string.shopinfo_input_downloaded));
			buyButton.setEnabled(false);
		} else {
			buyButton.setText(getString(isFree() ? R.string.shopinfo_input_download
					: R.string.shopinfo_input_buy));
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showYesNo();
				}
			});
		}

		// モーションはプレビューモデルで試せる
		int visibility = content.CategoryId == CRContentListLoader.SHOP_CATEGORY_MOTION
				? View.VISIBLE : View.GONE;
		// Uses the same visibility for the explanatory text and the preview button, so both are
		// hidden for anything that is not a motion.
		rootView.findViewById(R.id.shopInfoTextViewMotionMes).setVisibility(visibility);
		View previewButton = rootView.findViewById(R.id.shopInfoPreviewButton);
		previewButton.setVisibility(visibility);
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preview();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_shop_only, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_shop) {
			backFragment();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Treats a missing product id as free; a null, an empty string or the literal text "null" all
	 * count, so a product id of "null" downloads without billing.
	 */
	private boolean isFree() {
		String productId = content.ProductId;
		return productId == null || productId.length() == 0 || productId.equals("null");
	}

	/**
	 * Runs once from onActivityCreated and again after every finished picture download, so it must
	 * tolerate images that are still missing.
	 */
	private void setUpPictures() {
		View rootView = getView();
		final ImageView imageView = (ImageView) rootView.findViewById(R.id.shopInfoImageView);
		// 選ばれた商品画像は、後から届いた画像で上書きしない
		if (imageView.getTag() == null) {
			// May set a null bitmap while the thumbnail is still downloading; a later call fills
			// it in.
			imageView.setImageBitmap(CRLocalCache.instance().imageWithAssetId(getActivity(),
					content.ThumbnailAssetId));
		}

		boolean hasPicture = false;
		for (int i = 0; i < pictureButtonIds.length; i++) {
			ImageView button = (ImageView) rootView.findViewById(pictureButtonIds[i]);
			// Slots past the end of ProductPictures get asset id 0, which is handled as an empty
			// slot.
			int assetId = i < content.ProductPictures.size() ? content.ProductPictures.get(i) : 0;
			// For example, with two product pictures, buttons 1 and 2 are shown and buttons 3 and
			// 4 are hidden.
			if (assetId > 0) {
				hasPicture = true;
				final Bitmap bmp = CRLocalCache.instance().imageWithAssetId(getActivity(), assetId);
				button.setImageBitmap(bmp);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A picture that was still missing when this listener was made stays
						// unselectable until a later call rebuilds the listener with the loaded
						// bitmap.
						if (bmp != null) {
							imageView.setImageBitmap(bmp);
							imageView.setTag(bmp);
						}
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}
		// Hides the whole thumbnail strip when no slot has a picture.
		rootView.findViewById(R.id.shopInfoThumbnailsLayout).setVisibility(
				hasPicture ? View.VISIBLE : View.GONE);
	}

	// はい・いいえの確認（詳細画面の上に重ねる）
	private void showYesNo() {
		// The overlay is added to shopInfoLayout and removed again by either button, so each tap
		// on buy adds a fresh copy.
		final ViewGroup layout = (ViewGroup) getView().findViewById(R.id.shopInfoLayout);
		final View yesno = getActivity().getLayoutInflater().inflate(R.layout.fragment_shopyesno,
				layout, false);
		((ImageView) yesno.findViewById(R.id.shopyesnoImageView)).setImageBitmap(
				CRLocalCache.instance().imageWithAssetId(getActivity(), content.ThumbnailAssetId));
		((TextView) yesno.findViewById(R.id.shopyesnoTextView)).setText(content.Name);
		((TextView) yesno.findViewById(R.id.shopQuestionTextView)).setText(getString(isFree()
				? R.string.shopyesno_ask_download : R.string.shopyesno_ask));
		yesno.findViewById(R.id.shopyesnoButtonYES).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.removeView(yesno);
				// isFree is checked again here, using the same rule that chose the question text.
				if (isFree()) {
					download();
				} else {
					// A non-OK return code means the billing screen never opened, so the error is
					// shown right away instead of waiting for callbackJ.
					int code = AhR.instance.buyItem(content.ProductId,
							AhR.instance.createDeveloperPayload(), CRShopInfoFragment.this);
					// OK の場合は課金画面の結果が callbackJ に来る
					if (code != AhR.BILLING_RESPONSE_RESULT_OK.intValue()) {
						showBillingMessage(code);
					}
				}
			}
		});
		yesno.findViewById(R.id.shopyesnoButtonNO).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.removeView(yesno);
			}
		});
		// Added last, so it draws above the detail views.
		layout.addView(yesno);
	}

	/**
	 * Opens the download screen for this item, which reports back through didDownloaded and
	 * willClose; both are empty here.
	 */
	private void download() {
		CRDownloadFragment fragment = new CRDownloadFragment();
		fragment.content = content;
		fragment.delegate = this;
		replaceFragment(fragment);
	}

	// 課金結果
	@Override
	public void callbackJ(JSONObject json, int code) {
		// An OK code with a null json counts as a failure; it falls through to the generic error
		// message, because no branch in showBillingMessage matches OK.
		if (code == AhR.BILLING_RESPONSE_RESULT_OK.intValue() && json != null) {
			download();
		} else {
			showBillingMessage(code);
		}
	}

	/**
	 * Maps billing codes to message strings; a user cancel shows nothing, and any unknown code
	 * gets the generic error.
	 */
	private void showBillingMessage(int code) {
		int messageId;
		if (code == AhR.BILLING_RESPONSE_RESULT_USER_CANCELED.intValue()) {
			return;
		} else if (code == AhR.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.intValue()) {
			messageId = R.string.billing_response_result_billing_unavailable;
		} else if (code == AhR.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.intValue()) {
			messageId = R.string.billing_response_result_item_unavailable;
		} else if (code == AhR.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.intValue()) {
			messageId = R.string.billing_response_result_developer_error;
		} else if (code == AhR.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.intValue()) {
			messageId = R.string.billing_response_result_item_already_owned;
		} else {
			messageId = R.string.billing_response_result_error;
		}
		showSimpleDialog(getString(messageId));
	}

	// プレビュー：プレビューモデルとモーションを落としてから3Dビューへ
	private void preview() {
		// The model comes from CRLocalCache's default, not from content, so a motion is always
		// previewed on that one model.
		previewModelId = CRLocalCache.instance().defaultModelAssetId();
		previewLoader = new CRAssetLoader();
		boolean needDownload = false;
		// A true return is taken to mean that an asset still has to be fetched; a loading dialog
		// is then shown and the preview waits for assetLoader.
		if (previewLoader.downloadWithAssetId(previewModelId, 2, this)) {
			needDownload = true;
		}
		// option 1 はショップを開き直すと removePreviewContent で消える
		if (previewLoader.downloadWithAssetId(content.AssetId, 1, this)) {
			needDownload = true;
		}
		// If both assets are already cached, the viewer opens at once without a dialog.
		if (needDownload) {
			startDialog();
		} else {
			launchPreview();
		}
	}

	/**
	 * Builds an AssetSet with one model and one motion from the cached zip entries, then starts
	 * FigureViewActivity in non-AR mode.
	 */
	private void launchPreview() {
		CRLocalCache cachdb = CRLocalCache.instance();
		String root = getActivity().getFilesDir().getPath() + "/";
		List<CRAssetZipFile> modelList = cachdb.assetZipFileWithAssetId(previewModelId);
		List<CRAssetZipFile> motionList = cachdb.assetZipFileWithAssetId(content.AssetId);
		// Either list is null when the cache has no zip entries for that asset, and the preview is
		// abandoned with a toast.
		if (modelList == null || motionList == null) {
			showToast("preview error");
			return;
		}

		AssetSet assetSet = new AssetSet();
		AssetSet.Model model = new AssetSet.Model();
		// Each path is the app files directory, then the asset's cache folder, then the first file
		// listed for that asset.
		model.path = root + cachdb.filenameWithAssetId(previewModelId) + "/" + modelList.get(0).Filename;
		// Any encoding other than "utf8" (ignoring case) is read as Shift_JIS, for example "UTF8"
		// gives false and "sjis" gives true.
		model.sjis = !cachdb.assetWithId(previewModelId).Encoding.equalsIgnoreCase("utf8");
		AssetSet.Asset motion = new AssetSet.Asset();
		motion.path = root + cachdb.filenameWithAssetId(content.AssetId) + "/" + motionList.get(0).Filename;
		motion.sjis = !cachdb.assetWithId(content.AssetId).Encoding.equalsIgnoreCase("utf8");
		model.motions.add(motion);
		assetSet.models.add(model);

		Intent intent = new Intent(getActivity(), FigureViewActivity.class);
		intent.putExtra(FigureViewActivity.EXTRA_ASSETSET, assetSet);
		intent.putExtra(FigureViewActivity.EXTRA_ARMODE, false);
		intent.putExtra(FigureViewActivity.EXTRA_LAUNCH_MODE, 2);
		startActivity(intent);
	}

	@Override
	public void assetLoader(CRAssetLoader sender, int assetId, int state) {
		// Download callbacks can arrive after the view is gone; without this check, setUpPictures
		// would fail on getView().
		if (getView() == null) {
			return;
		}
		// Only finished picture downloads trigger a redraw; failed ones leave their slot as it is.
		if (sender == pictureLoader && CRAssetLoader.eElueAssetLoaderStateFinished == state) {
			setUpPictures();
		} else if (sender == previewLoader && sender.isLastProcessing()) {
			// The preview loader is acted on only at its last asset, so the dialog closes once and
			// the viewer starts once, even though two assets were requested.
			endDialog();
			// The final state decides the outcome; any state that is neither finished nor failed
			// closes the dialog and does nothing more.
			if (CRAssetLoader.eElueAssetLoaderStateFinished == state) {
				launchPreview();
			} else if (CRAssetLoader.eElueAssetLoaderStateFailed == state) {
				showToast("asset loading error");
			}
		}
	}

	@Override
	public void didDownloaded(CRContentCategory content) {
	}

	@Override
	public void willClose() {
	}
}
