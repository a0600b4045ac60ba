/*
 * Lists MP3 audio from the device's media store and lets the user pick a track. Its behavior
 * depends on the EXTRA_FROM_3DVIEW argument read in onCreateView. When that flag is set, the menu
 * holds only a clear entry, any menu item goes back and clears the motion, and tapping a track
 * goes back and hands its file to FigureViewActivity.loadAsset. Otherwise the menu offers rack and
 * shop, and tapping a track does nothing. contents builds the list once in onActivityCreated, and
 * ArrayAdapterSample shows each entry's title in black on white.
 */
package jp.co.ixmevo.AhR;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class CRAudioListFragment extends CRBaseFragment {

	public static final String EXTRA_FROM_3DVIEW = "from 3dview";

	boolean from3dView = false;
	private List<CRAudioFile> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if(bundle != null){
			if(bundle.containsKey(EXTRA_FROM_3DVIEW))
				from3dView = bundle.getBoolean(EXTRA_FROM_3DVIEW);
		}

		// Asks the activity to rebuild its options menu, so onCreateOptionsMenu runs again with
		// the flag just read.
		if(from3dView == true){
			getActivity().invalidateOptionsMenu();
		}
		
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.fragment_audiolist, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.list = contents();
		ArrayAdapter<CRAudioFile> adapter = new ArrayAdapterSample<CRAudioFile>(getActivity(),
				android.R.layout.simple_list_item_1,
				this.list, Color.BLACK, Color.WHITE); 

		ListView listView = (ListView)this.getView().findViewById(R.id.audioListView);
		listView.setAdapter(adapter); 
		listView.setOnItemClickListener(mMessageClickedHandler); 
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();

		endDialog();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(from3dView == true){
			menu.clear();
			inflater.inflate(R.menu.motionlist_clear, menu);
		}
		else{
			inflater.inflate(R.menu.menu_rack_and_shop, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// In 3D-view mode every item, whatever its id, leaves the list and clears the current
		// motion.
		if(from3dView == true){
			backFragment();
			((FigureViewActivity)getActivity()).clearMotion();
		}
		else{
			if (item.getItemId() == R.id.action_rack) { 
				backModelRackFragment();
			}else
				if (item.getItemId() == R.id.action_shop) { 
					replaceFragment(new CRShopFragment());
				}
		}
		return super.onOptionsItemSelected(item); 
	}

	/**
	 * Forwards the result to the host activity before the fragment's own handling. The host must
	 * be an AhR, or the cast throws.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((AhR)getActivity()).onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);

		endDialog();
	}

	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() { 

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
			ListView listView = (ListView) parent; 
			CRAudioFile audioFile = (CRAudioFile) listView.getItemAtPosition(position); 

			if(from3dView == true){
				backFragment();

				Bundle bundle = new Bundle();
				// The track goes to the activity under the "file" key, as a File built from the
				// row's DATA path. The host must be a FigureViewActivity, or the cast throws.
				bundle.putSerializable("file", new File(audioFile.path()));

				FigureViewActivity activity = (FigureViewActivity) getActivity();
				activity.loadAsset(bundle);

			}
		} 
	}; 

	/**
	 * Queries the internal volume first and then the external one for rows whose MIME type is
	 * audio/mpeg, so internal tracks come first in the list. A null cursor yields no rows from
	 * that volume. A row whose CRAudioFile constructor throws is skipped without notice.
	 */
	private List<CRAudioFile> contents() {
		List<CRAudioFile> list = new ArrayList<CRAudioFile>();

		ContentResolver resolver= getActivity().getApplicationContext().getContentResolver(); 
		Cursor cursor= resolver.query( 
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 
				new String[]{ 
						MediaStore.Audio.Media._ID, 
						MediaStore.Audio.Media.ALBUM, 
						MediaStore.Audio.Media.ARTIST, 
						MediaStore.Audio.Media.TITLE, 
						MediaStore.Audio.Media.MIME_TYPE, 
						MediaStore.Audio.Media.DATA, 
				}, 
				MediaStore.Audio.Media.MIME_TYPE+"=?", 
				new String[]{"audio/mpeg"}, 
				null); 

		while(cursor != null && cursor.moveToNext()){ 
			try{
				CRAudioFile audio = new CRAudioFile(cursor); 
				list.add(audio); 
			}
			catch(Exception e){

			}
		} 
		if(cursor != null){
			cursor.close();
		}

		resolver= getActivity().getApplicationContext().getContentResolver(); 
		cursor= resolver.query( 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[]{
						MediaStore.Audio.Media._ID, 
						MediaStore.Audio.Media.ALBUM, 
						MediaStore.Audio.Media.ARTIST, 
						MediaStore.Audio.Media.TITLE, 
						MediaStore.Audio.Media.MIME_TYPE, 
						MediaStore.Audio.Media.DATA, 
				}, 
				MediaStore.Audio.Media.MIME_TYPE + "=?", 
				new String[]{"audio/mpeg"}, 
				null); 

		while(cursor != null && cursor.moveToNext()){ 
			try{
				CRAudioFile audio = new CRAudioFile(cursor); 
				list.add(audio); 
			}
			catch(Exception e){

			}
		} 
		if(cursor != null){
			cursor.close();
		}

		return list;
	}


	public class CRAudioFile{
		public String _ID; 
		public String ALBUM; 
		public String ARTIST; 
		public String TITLE; 
		public String MIME_TYPE; 
		public String DATA; 

		/**
		 * The first five columns use getColumnIndex, which returns -1 for a missing column. DATA
		 * uses getColumnIndexOrThrow instead, so a cursor without DATA throws and contents drops
		 * that row.
		 */
		public CRAudioFile(Cursor cursor){
			this._ID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)); 
			this.ALBUM = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)); 
			this.ARTIST = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)); 
			this.TITLE = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)); 
			this.MIME_TYPE= cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)); 
			int ColumnData = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA); 
			this.DATA = cursor.getString(ColumnData); 
		} 

		public CRAudioFile() { 
		}

		/**
		 * ArrayAdapter displays each item's toString, so the text shown in the list is TITLE.
		 */
		@Override
		public String toString() { 
			return this.TITLE; 
		} 

		public String path() { 
			return this.DATA; 
		} 
	}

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
		 * Takes the background color first and the text color second. The new colors appear when
		 * rows are next drawn.
		 */
		public void setTextColor(int bg, int fg) { 
			mTextColor = fg; 
			mBgColor = bg; 
		} 

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			// Colors are set on every call, so a recycled convertView always gets this adapter's
			// current colors. The row layout must contain android.R.id.text1.
			View v = super.getView(position, convertView, parent); 
			TextView tv = (TextView)v.findViewById(android.R.id.text1); 
			tv.setTextColor(mTextColor); 
			tv.setBackgroundColor(mBgColor); 
			return(v); 
		} 
	}
}
