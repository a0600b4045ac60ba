/*
 * Shows the background-category contents that have local files as a list. Depending on how it was
 * opened, it either hands the chosen file to the 3D view or just shows the file's name.
 * onCreateView reads from3dView from the arguments, and that flag then decides the menu in
 * onCreateOptionsMenu, the item click set up in onActivityCreated and the menu action in
 * onOptionsItemSelected. The list is fetched once from CRLocalCache in onActivityCreated and bound
 * through the inner ArrayAdapterSample, which draws each row's name and thumbnail. Any wait dialog
 * left open by CRBaseFragment is closed on start and after an activity result.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class CRBGListFragment extends CRBaseFragment {
	/**
	 * Filled once in onActivityCreated and handed to the adapter; it is not refreshed while the
	 * fragment lives.
	 */
	private List<CRLocalCache.CRContentCategory> list;
	public static final String EXTRA_FROM_3DVIEW = "from 3dview";
	/**
	 * True only when the arguments carry EXTRA_FROM_3DVIEW set to true; absent arguments or key
	 * leave it false, and every branch below switches on it.
	 */
	boolean from3dView = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle extras = getArguments();
		if (extras != null) {
            if (extras.containsKey(EXTRA_FROM_3DVIEW)) {
            	from3dView = extras.getBoolean(EXTRA_FROM_3DVIEW);
            }
		}
		if (from3dView) {
			// Asks the activity to rebuild its options menu, so onCreateOptionsMenu runs again
			// with the flag already set.
			this.getActivity().invalidateOptionsMenu();
		}
		setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_bglist, container, false);
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    list = this.contents();
	    // Text is drawn in black on a white row, matching the constructor's text-then-background
	    // order.
	    ArrayAdapter<CRLocalCache.CRContentCategory> adapter = new ArrayAdapterSample<CRLocalCache.CRContentCategory>(getActivity().getApplicationContext(),
	    		list,
	    		Color.BLACK, 
	    		Color.WHITE);
	    ListView listView = (ListView) getView().findViewById(R.id.bgListView);
	    listView.setAdapter(adapter);
	    
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked item is cast back to CRContentCategory, and s is its asset's
				// filename, used below as a path relative to the app's files directory.
				CRLocalCache.CRContentCategory item = (CRLocalCache.CRContentCategory) ((ListView) parent).getItemAtPosition(position);
				String s = CRLocalCache.instance().filenameWithAssetId(item.AssetId);

                if (from3dView) {
                	// In 3D-view mode the list is popped first and the file goes to the host
                	// activity, which must be a FigureViewActivity or the cast below throws
                	// ClassCastException.
                	backFragment();

    				Bundle bundle = new Bundle();
    				bundle.putSerializable("file", new File(
    						CRBGListFragment.this.getActivity().getFilesDir().getPath() + "/" + s
    				));
    				bundle.putBoolean("sjis", false);

    				FigureViewActivity activity = (FigureViewActivity) CRBGListFragment.this.getActivity();
    				activity.loadAsset(bundle);

                } else {
                	// Opened from anywhere else, a tap only shows the filename in a long, centered
                	// toast.
                	showToast(s);
                }
			}
	    });
	}
	
	
    @Override
    public void onStart() {
    	super.onStart();
		endDialog();
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// From the 3D view the menu is cleared first, so only the bglist_clear items remain;
		// otherwise the rack and shop items are added to whatever the activity already has.
		if (from3dView) {
			menu.clear();
			inflater.inflate(R.menu.bglist_clear, menu);
		} else {
			inflater.inflate(R.menu.menu_rack_and_shop, menu);
		}
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In 3D-view mode every item, whatever its id, pops this list and clears the figure view's
		// background.
		if (from3dView) {
			backFragment();
			((FigureViewActivity) getActivity()).clearBackground();

		} else {
			Toast.makeText(getActivity(), "Selected Item: " + item.getTitle(), Toast.LENGTH_SHORT).show();
			// Outside 3D view, rack clears the whole back stack through backModelRackFragment and
			// shop pushes a new CRShopFragment; any other id only shows the toast.
			if (item.getItemId() == R.id.action_rack) {
				backModelRackFragment();
			} else if (item.getItemId() == R.id.action_shop) {
				replaceFragment(new CRShopFragment());
			}
		}
		
	    // The base Fragment method returns false, so the selection is never reported as consumed
	    // here.
	    return super.onOptionsItemSelected(item);
	}

	private List<CRLocalCache.CRContentCategory> contents() {
		// Only entries of SHOP_CATEGORY_BG that have files on the device, as decided by
		// contentCategoryHasFiles.
		return CRLocalCache.instance().contentCategoryHasFiles(CRContentListLoader.SHOP_CATEGORY_BG);
	}

	/**
	 * Row adapter that binds each item's name and thumbnail. Although it is generic, getView casts
	 * every element to CRContentCategory, so T must be that type.
	 */
	public class ArrayAdapterSample<T> extends ArrayAdapter<T> {
		private Context context;
		private int resId;                      // list_bglist_row.xmlのレイアウトID
		private int iconViewResourceId;
		private int textViewResourceId;         // list_bglist_row.xml内のTextView
		private List<T> objects;                // Adapterのコンストラクタに渡される選択肢データ
		private LayoutInflater inflater;
		private int mTextColor; 
		private int mBgColor; 
	 
		/**
		 * color1 is the text color and color2 the row background.
		 */
		public ArrayAdapterSample(
				Context context,
				List<T> objects,
				int color1,
				int color2) {
	 
			super(context, R.layout.list_bglist_row, objects);
	 
			this.context = context;
			this.resId = R.layout.list_bglist_row;
			this.iconViewResourceId = R.id.list_bglist_row_icon;
			this.textViewResourceId = R.id.list_bglist_row_text1;
			this.objects = objects;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTextColor = color1;
			mBgColor = color2;
		}
	 	/**
	 	 * Takes the background first and the text color second, the reverse of the constructor;
	 	 * rows show the new colors only when getView next binds them.
	 	 */
	 	public void setTextColor(int colorBg, int colorFg) {
	 		mTextColor = colorFg; 
	 		mBgColor = colorBg; 
	 	}
	 	
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			// Recycled rows are reused as they are; only a null convertView inflates a new row,
			// with no parent attached.
			if (v == null) {
			    v = inflater.inflate(resId, null);
			}
			
			// 表示位置のデータを取り出す
			CRLocalCache.CRContentCategory item = (CRLocalCache.CRContentCategory) objects.get(position);
			
			TextView tv = (TextView) v.findViewById(textViewResourceId);
			tv.setTextColor(mTextColor);
			// Colors are set on every bind, so recycled rows follow any later setTextColor call.
			v.setBackgroundColor(mBgColor);
			
			// 名前をTextViewにセット
			tv.setText(item.Name);
			
			// 画像ファイル用
			ImageView icon = (ImageView) v.findViewById(iconViewResourceId);
			
			// The thumbnail is loaded on each bind. With no bitmap the icon becomes INVISIBLE
			// rather than GONE, which keeps its space so the row text stays aligned.
			Bitmap bm = CRLocalCache.instance().imageWithAssetId(context, item.ThumbnailAssetId);
			if(bm!= null){
				icon.setImageBitmap(bm);
				icon.setVisibility(View.VISIBLE);
			}else{
				icon.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((AhR)getActivity()).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		endDialog();
	}
}
