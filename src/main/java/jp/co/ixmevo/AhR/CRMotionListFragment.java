/*
 * Lists the vmd and vpd motion entries from the local cache and, when one is picked, either loads
 * it straight into the hosting 3D view or starts FigureViewActivity with the most recently opened
 * model plus that motion. onCreateView reads the two mode flags from the arguments.
 * onActivityCreated then uses them to choose preview or normal entries and to wire the click
 * handler. The click and menu handlers branch on from3dView. launchMotion starts the 3D view for a
 * result, and onActivityResult writes the returned pivot back through
 * CRModelRackFragment.updatePivot for the latest opened model.
 */
package jp.co.ixmevo.AhR;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.ixmevo.AhR.CRLocalCache.CRAsset;
import jp.co.ixmevo.AhR.CRLocalCache.CRAssetZipFile;
import jp.co.ixmevo.AhR.CRLocalCache.CRFigureInfo;

// モーションリストの表示
public class CRMotionListFragment extends CRBaseFragment {
    
	/**
	 * Entries shown by the adapter, filled in onActivityCreated; the 3D view click path later
	 * reassigns it to the zip entries of the picked asset.
	 */
	private List<CRAssetZipFile> list;
	
	// 3dview / 3dpreviewから呼ばれたかどうかのフラグのキー
	public static final String EXTRA_FROM_3DVIEW = "from 3dview";
	public static final String EXTRA_FROM_3DPREVIEW = "from 3dpreview";
	
	/**
	 * Both flags stay false when there are no arguments or a key is absent, which selects the
	 * normal entries, the rack/shop menu and launch-on-click.
	 */
	boolean from3dView = false;
	boolean from3dPreview = false;
	
	// (constructor)
	public CRMotionListFragment() {
	}
	
	/**
	 * Gives every row one fixed text and background color by recoloring the text1 view after the
	 * base class has bound the row.
	 */
	public class ArrayAdapterSample<T> extends ArrayAdapter<T> {

		private int mTextColor;
		private int mBgColor;

		public ArrayAdapterSample(Context context, int textViewResourceId,
                                  List<T> objects, int textColor, int bgColor) {
			super(context, textViewResourceId, objects);
			mTextColor = textColor;
			mBgColor = bgColor;
		}

		/**
		 * Takes the background first and the foreground second, the opposite order to the
		 * constructor; new colors show as rows are next bound in getView.
		 */
		public void setTextColor(int bg, int fg) {
			mTextColor = fg;
			mBgColor = bg;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// simple_list_item_1 is itself the text1 TextView, so recoloring on every bind also
			// resets recycled rows that still carry the click highlight.
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setTextColor(mTextColor);
			tv.setBackgroundColor(mBgColor);
			return v;
		}
	}
	
	// (lifecycle) 生成
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
		// FigureViewActivityからのみフラグが来るようにする。
		Bundle extra = getArguments();
		// The containsKey check keeps the field's default instead of overwriting it when the key
		// is missing.
		if (extra!=null && extra.containsKey(EXTRA_FROM_3DVIEW)) {
			from3dView = extra.getBoolean(EXTRA_FROM_3DVIEW);			
		}
		if (extra!=null && extra.containsKey(EXTRA_FROM_3DPREVIEW)) {
			from3dPreview = extra.getBoolean(EXTRA_FROM_3DPREVIEW);			
		}		
		
		// メニューの設定(actionbar)
		if (true == from3dView) {
			// Makes the activity rebuild its menu so that onCreateOptionsMenu runs again, now with
			// the flag set.
			getActivity().invalidateOptionsMenu();
		}

		setHasOptionsMenu(true);
		
		View rootView = inflater.inflate(R.layout.fragment_motionlist, container, false);
		return rootView;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
               super.onActivityCreated(savedInstanceState);

        // Preview mode asks the cache for entries with preview flag 1, normal mode for flag 0 (see
        // contents(int)).
        if (from3dPreview) {
            list = preview();
        } else {
            list = contents();
        }
        
        ArrayAdapter<CRAssetZipFile> adapter = 
        		new ArrayAdapterSample<CRAssetZipFile>(getActivity(),
        											   android.R.layout.simple_list_item_1, 
                                                       list, 
                                                       Color.BLACK, 
                                                       Color.WHITE);
        
        // getView() is available here because onActivityCreated runs after onCreateView has
        // returned rootView.
        ListView listView = (ListView) getView().findViewById(R.id.motionListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (true == from3dView) { // 3dviewから呼ばれたかどうかで処理が変わる
                        // The fragment is popped first, then the hosting activity loads the chosen
                        // file directly, without a new activity.
                        backFragment();

                        Bundle param = new Bundle();

                        ListView listView = (ListView) parent;
                        CRAssetZipFile item = (CRAssetZipFile) listView.getItemAtPosition(position);

                        String zip_dir = CRLocalCache.instance().filenameWithAssetId(item.AssetId);
                        CRAsset asset = CRLocalCache.instance().assetWithId(item.AssetId);
                        list = CRLocalCache.instance().assetZipFileWithAssetId(item.AssetId);
                        // item.Number indexes the asset's zip entries, e.g. Number 2 picks the
                        // third file; the path becomes filesDir/zip_dir/Filename.
                        CRAssetZipFile info = list.get(item.Number);

                        File f = new File(getActivity().getFilesDir().getPath() +
                                          "/" + zip_dir + "/" + info.Filename);
                        param.putSerializable("file", f);
                        // Only an encoding equal to "utf8", ignoring case, clears the Shift-JIS
                        // flag; "UTF8" gives false, any other value gives true.
                        param.putBoolean("sjis", !asset.Encoding.equalsIgnoreCase("utf8"));
                        FigureViewActivity fva = (FigureViewActivity)getActivity();
                        fva.loadAsset(param);
                    } else {
                        // クリックされたアイテムをハイライトする
                        final View v  = view; // onClickの中ではviewを変更できないのでfinalを使う 
                        // Semi-transparent blue highlight marks the tapped row until the posted
                        // launch has run.
                        v.setBackgroundColor(Color.argb(128,40,80,255));
						
                        ListView listView = (ListView) parent;
                        final CRAssetZipFile item = (CRAssetZipFile) listView.getItemAtPosition(position);

                        Runnable r = new Runnable() {
                                
                                @Override
                                public void run() {
                                    launchMotion(item);
                                    
                                    // 色を元に戻す
                                    v.setBackgroundColor(Color.WHITE);
                                }
                            };
                        // The Handler is bound to the UI thread's looper, so the launch runs after
                        // this click event finishes and the highlight can draw first; white is
                        // restored once launchMotion returns.
                        Handler h = new Handler();
                        h.post(r);

                    }
                }
            });
	}  
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// ローディングダイアログを閉じる
		endDialog();
	}
	
	// ----------------------------

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if( true == from3dView){ // FigureViewActivityからのみフラグが来るようにする 
			// Removes the items the activity added, so only the motion-list menu shows in 3D view
			// mode.
			menu.clear();
			
			inflater.inflate(R.menu.motionlist_clear, menu);
		} else {
			inflater.inflate(R.menu.menu_rack_and_shop, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	//選択されたメニューごとの処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(true == from3dView){
			// In 3D view mode, only the shop item opens AhR. Every other item, including back,
			// returns and clears the motion. REQUEST_RACK is not handled in onActivityResult.
			if(item.getItemId() == R.id.action_shop){
				// 3dviewから呼び出した場合
				Intent intent = new Intent(getActivity(),AhR.class);
				intent.putExtra("launch_mode",1);
				startActivityForResult(intent,AhR.REQUEST_RACK);
			} else {
				backFragment();
				// モーションを削除する
				FigureViewActivity fva = (FigureViewActivity)getActivity();
				fva.clearMotion();				
			}
		} else {
            // In normal mode the rack item returns to the model rack and the shop item opens the
            // shop; other ids only reach super.
            if (item.getItemId() == R.id.action_rack) {
                backModelRackFragment();
            } else if (item.getItemId() == R.id.action_shop) {
                replaceFragment(new CRShopFragment());
            }
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void launchMotion(CRAssetZipFile info) {
    	startDialog(); // ローディングダイヤログを表示する
    	
    	// The motion is attached to the latest opened model, so a model must have been opened
    	// before a motion is launched.
    	CRFigureInfo modelInfo = CRLocalCache.instance().latestOpened();
    	
    	
    	// インテントを作ってActivityを起動する
    	Intent i = new Intent(getActivity(), FigureViewActivity.class);

    	AssetSet assetSet = new AssetSet();
    	AssetSet.Model model = new AssetSet.Model();
    		
    	// Model 
    	String dir = CRLocalCache.instance().filenameWithAssetId(modelInfo.modelId);

    	// The model always uses the first zip entry of its asset, while the motion uses the entry
    	// at info.Number.
    	CRAssetZipFile modelZipInfo = CRLocalCache.instance().assetZipFileWithAssetId(modelInfo.modelId).get(0);
    	String filename = modelZipInfo.Filename;
    	CRAsset asset = CRLocalCache.instance().assetWithId(modelInfo.modelId);
    	String encode = asset.Encoding;
    		
    	model.path = getActivity().getFilesDir().getPath() + "/" + dir + "/" + filename;
    	Logger.d("model.path", model.path);

    	model.sjis = ! encode.equalsIgnoreCase("utf8");
    	assetSet.models.add(model);
		
    	// Motion
    	AssetSet.Asset motion = new AssetSet.Asset();

    	dir = CRLocalCache.instance().filenameWithAssetId(info.AssetId);
    	asset = CRLocalCache.instance().assetWithId(info.AssetId);
    	List<CRAssetZipFile> zipFiles = CRLocalCache.instance().assetZipFileWithAssetId(info.AssetId);
    	CRAssetZipFile zipInfo = zipFiles.get(info.Number);	    	

    	motion.path = getActivity().getFilesDir().getPath() + "/" + dir + "/" + zipInfo.Filename;
    	motion.sjis = ! asset.Encoding.equalsIgnoreCase("utf8");

    	// Clearing first leaves exactly one motion on the model.
    	model.motions.clear();
    	model.motions.add(motion);
    		
    	// REQUEST_3DVIEW makes onActivityResult apply the returned pivot.
    	i.putExtra("assetset", assetSet);


    	i.putExtra("armode",false);
    	startActivityForResult(i,AhR.REQUEST_3DVIEW);
	}	
	
	private List<CRAssetZipFile> contents() {
		return contents(0); // not preview flag
	}	
	
	private List<CRAssetZipFile> preview() {
		return contents(1); // preview flag
	}
	
	/**
	 * vmd entries come first, then vpd; a null list from the cache counts as none, so 3 vmd
	 * entries and null vpd give 3 rows.
	 */
	private List<CRAssetZipFile> contents(int preview_flag) {
		List<CRAssetZipFile> return_list = new ArrayList<CRAssetZipFile>();

		// vmdファイルと、vpdファイルだけをリストとして渡す
		List<CRAssetZipFile> list_vmd = CRLocalCache.instance().assetZipFileWithExt("vmd",preview_flag);
		List<CRAssetZipFile> list_vpd = CRLocalCache.instance().assetZipFileWithExt("vpd",preview_flag);
		
		if (list_vmd != null) {
			return_list.addAll(list_vmd);
		}
		
		if (list_vpd != null) {
			return_list.addAll(list_vpd);
		}

		return return_list; // アイテムがないときは空のリストが返る。
	}
	
	// -----------

	//  pivot情報の受け取り
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// ローディングダイアログのクローズ
		endDialog();
        
		// Only launchMotion uses REQUEST_3DVIEW. data is dereferenced without a null check on
		// RESULT_OK.
		if (requestCode == AhR.REQUEST_3DVIEW && Activity.RESULT_OK == resultCode) {		
			Bundle result = data.getExtras();
			// With no extras nothing is updated.
			if (result != null) {
				// response
				AssetSet assetSet = (AssetSet)result.getSerializable("assetset");
				float[] pivot = (float[])result.getSerializable("pivot");
				
				// 変更情報の反映
				CRFigureInfo info = CRLocalCache.instance().latestOpened();
				// latestOpened is read again here, which matches the model launchMotion sent as
				// long as no other model was opened in between.
				CRModelRackFragment.updatePivot(assetSet, info, pivot);
			}
		}
	}	
}
