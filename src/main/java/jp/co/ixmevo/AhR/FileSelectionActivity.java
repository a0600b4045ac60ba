/*
 * Lets the user browse folders and zip archives and returns the chosen file as the activity
 * result. `onCreate` reads a starting folder from the intent, falling back to the root separator,
 * builds a list view and calls `fill()`. `fill()` lists either a folder's entries or a zip
 * archive's entries into a new adapter. Clicking a folder or zip calls `fill()` again; clicking
 * anything else puts the file, its parent path and, for zip entries, a charset flag into the
 * result and finishes. `mUpDirectory`, set by each `fill()` of a path that has a parent, is where
 * the action bar's up button leads.
 */
package jp.co.ixmevo.AhR;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class FileSelectionActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Intent extra key for the folder shown first.
	 */
	public static final String INITIAL_DIR="initialdir";
	private ListView mListView;
	private ItemArrayAdapter mItemArrayAdapter;
	private File mUpDirectory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//インテントから初期ディレクトリを取得
		String strInitialDir=null;
		// The result is cancelled by default, so leaving without a choice reports
		// `RESULT_CANCELED`; only `onItemClick` replaces it.
		setResult(RESULT_CANCELED);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null) {
			strInitialDir=bundle.getString(INITIAL_DIR);
		}
		// A missing or non-directory path falls back to the file-system root.
		if((strInitialDir==null)||!(new File(strInitialDir)).isDirectory()) {
			strInitialDir=File.separator;
		}
		
		//画面構築
		LinearLayout mainlayout = new LinearLayout(this);
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(mainlayout);
		
		mListView = new ListView(this);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(this);
		// Zero height with weight 1 lets the list fill the space left in the vertical layout.
		LinearLayout.LayoutParams listparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
		listparams.weight=1.0f;
		mListView.setLayoutParams(listparams);
		mainlayout.addView(mListView);
		
		//初期ディレクトリを表示
		fill(new File(strInitialDir));
	}
	
	// ディレクトリ内のファイルリストを表示する
	private void fill(File fileDirectory) {
		setTitle(fileDirectory.getAbsolutePath());
		// A file arrives here only when `onItemClick` opened a zip, so any non-directory is read
		// as an archive.
		if(fileDirectory.isFile()==true) {
			//圧縮ファイル
			try {
				List<Item>list = new ArrayList<Item>();
				//一覧に表示するファイルを解析
				boolean utf8=FigureViewActivity.IsUTF8Zip(fileDirectory.getAbsolutePath());
				ZipFile zipFile = new ZipFile(fileDirectory.getAbsolutePath());
				//ファイル名文字コード設定
				if(utf8==true) {
					zipFile.setFileNameCharset("UTF8");
				}
				else {
					zipFile.setFileNameCharset("csWindows31J");
				}
				zipFile.isEncrypted();
				//ファイル名一覧
				@SuppressWarnings("unchecked")
				List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
				// Only entries whose last path component does not start with a dot and whose
				// extension is in `supportedAssetExtSet` are listed. Unlike the folder case,
				// nested zips and audio files are left out and the archive's entry order is kept
				// unsorted.
				for (int i=0; i < fileHeaderList.size();i++) {
					FileHeader fileHeader = fileHeaderList.get(i);
					String wName = fileHeader.getFileName();
					//ドットファイルは無視
					if(FigureViewActivity.getLastPathComponent(wName).startsWith(".")==false) {
							//対応した拡張子ならリストに追加
							String ext = FigureViewActivity.getExtension(wName);
							if(FigureViewActivity.supportedAssetExtSet.contains(ext)) {
								// Each entry item shares the one open `ZipFile`; a null `mFile` is
								// what marks an item as an archive entry elsewhere.
								list.add(new Item(wName,zipFile,fileHeader,!utf8));
							}
					}
				}
				//一つ上のディレクトリへのナビゲート
				if(fileDirectory.getParent() != null) {
					mUpDirectory = new File(fileDirectory.getParent());
					getActionBar().setDisplayHomeAsUpEnabled(true);
					// Inserted at index 0 after listing so ".." stays first; it leads to the
					// folder holding the archive.
					list.add(0,new Item("..",new File(fileDirectory.getParent())));
				}
				else {
					getActionBar().setDisplayHomeAsUpEnabled(false);
				}
				
				//更新
				mItemArrayAdapter = new ItemArrayAdapter(this,list);

			} catch (ZipException e) {
				e.printStackTrace();
			}
		}
		else {
			//フォルダ
			File[] aFile = fileDirectory.listFiles();
			List<Item>listFileInfo = new ArrayList<Item>();
			
			//一覧に表示するファイルを解析
			if(aFile != null) {
				for(File fileTemp : aFile) {
					String strName = fileTemp.getName();
					//ドットファイルは無視
					if(strName.startsWith(".")==false) {
						String ext=FigureViewActivity.getExtension(strName);
						//対応した拡張子ならリストに追加
						if(fileTemp.isDirectory()||ext.equals("zip")||
							FigureViewActivity.supportedAssetExtSet.contains(ext)||
							FigureViewActivity.supportedAudioFileExtSet.contains(ext)) {
							listFileInfo.add(new Item(strName,fileTemp));
						}
					}
				}
			
				//比較、整列
				Collections.sort(listFileInfo);
			}
			//一つ上のディレクトリへのナビゲート
			if(fileDirectory.getParent() != null) {
				mUpDirectory = new File(fileDirectory.getParent());
				getActionBar().setDisplayHomeAsUpEnabled(true);
				listFileInfo.add(0,new Item("..",new File(fileDirectory.getParent())));
			}
			else {
				//ルートなので上へのナビゲートを無効にする
				getActionBar().setDisplayHomeAsUpEnabled(false);
			}
			
			//更新
			mItemArrayAdapter = new ItemArrayAdapter(this, listFileInfo);
		}
		mListView.setAdapter(mItemArrayAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Item fileinfo = mItemArrayAdapter.getItem(position);
		// Folders and files with extension "zip" are opened in place; everything else, including
		// archive entries (null file), ends the selection.
		if((fileinfo.getFile() != null) &&	//フォルダまたは圧縮ファイルを開く場合
		   (fileinfo.getFile().isDirectory()||
			FigureViewActivity.getExtension(fileinfo.getFile().getName()).equals("zip"))) {
			//すすむ
			fill(fileinfo.getFile());
		}
		else {
			//決定された
			Intent intent=new Intent();
			
	        if(fileinfo.getFile() != null) {
	        	//ファイル
	        	intent.putExtra("file",fileinfo.getFile());
	        	intent.putExtra("parentpath", fileinfo.getFile().getParent());
	        }
	        else {
	        	//圧縮ファイル内のエントリのパスを返す
	        	intent.putExtra("file",new File(fileinfo.getZipFile().getFile().getAbsolutePath()+"/"+fileinfo.getZipFileHeader().getFileName()));
	        	// True when the archive's names were not detected as UTF-8.
	        	intent.putExtra("sjis",fileinfo.getZipFileSjis());
	        	intent.putExtra("parentpath",fileinfo.getZipFile().getFile().getParent());

	        }
	        
	        //アクティビティ終了
			setResult(RESULT_OK,intent);
			finish();
		}
	}
	
	@Override
	public boolean onNavigateUp() {
		//さかのぼる
		fill(mUpDirectory);
		return true;
	}
	
	//リストのアイテム定義
	private class Item implements Comparable<Item>{
		/**
		 * An item holds either `mFile` (folder entries and "..") or the zip fields (archive
		 * entries), never both.
		 */
		private String mName;
		private File mFile;
		private ZipFile mZipFile;
		private FileHeader mZipFileHender;
		private boolean mZipFileSjis;
		
        public Item(String strName ,File file) {
            mName = strName;
            mFile = file;
        }
        public Item(String strName ,ZipFile zipfile,FileHeader zipfileheader,boolean sjis) {
            mName = strName;
            mZipFile = zipfile;
            mZipFileHender = zipfileheader;
            mZipFileSjis=sjis;
        }
        
        public String getName() {return mName;}
        public File getFile() {return mFile;}
        public ZipFile getZipFile() {return mZipFile;}
        public FileHeader getZipFileHeader() {return mZipFileHender;}
        public boolean getZipFileSjis() {return mZipFileSjis;}
        /**
         * Case-insensitive sort key using the default locale, taken from the file name or the
         * entry name.
         */
        public String getCaselessFileName() {
        	return (mFile != null)?
        		mFile.getName().toLowerCase(Locale.getDefault()):
        		mZipFileHender.getFileName().toLowerCase(Locale.getDefault());
        }
        
        /**
         * Folders come before files, then names compare case-insensitively. For example, a folder
         * "Data" precedes "a.png", and "a.png" precedes "B.png". Only folder listings are sorted,
         * where every item has a file.
         */
        @Override
        public int compareTo(Item another) {
        	//	フォルダがファイルよりも前に来るようにする。
        	if(mFile != null) {
        		if(mFile.isDirectory() && !another.getFile().isDirectory()) {
        			return -1;
        		}
        		else if(!mFile.isDirectory() && another.getFile().isDirectory()) {
        			return 1;
        		}
        	}
        	//ファイル名の大小文字を無視
        	return this.getCaselessFileName().compareTo(another.getCaselessFileName());
        }
    }
	
    //リスト表示用アダプタ
    private class ItemArrayAdapter extends ArrayAdapter<Item>
    {
        private List<Item> mItemList;
        
        public ItemArrayAdapter(Context context, List<Item> objects)
        {
            // The resource id is unused (-1) because `getView` builds every row itself.
            super(context, -1, objects);
            
            mItemList = objects;
        }
        @Override
        public Item getItem(int position)
        {
            return mItemList.get(position);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // New rows are built only when there is no recycled view; the "text" tag locates the
            // `TextView` in both new and recycled rows.
            if (convertView == null)
            {
                LinearLayout l = new LinearLayout(getContext());
                l.setPadding(10,10,10,10);
                l.setBackgroundColor(Color.WHITE);
                
                TextView tv = new TextView(getContext());
                tv.setTag("text");
                tv.setTextColor(Color.BLACK);
                tv.setPadding(10,10,10,10);
                l.addView(tv);
                
                convertView = l;
            }
            
            Item fileinfo = mItemList.get(position);
            TextView tv = (TextView) convertView.findViewWithTag("text");
            
            // Folders are shown with a trailing "/" to tell them from files.
            if(fileinfo.getFile() != null) {
            	if(fileinfo.getFile().isDirectory()) {
            		//フォルダ
            		tv.setText(fileinfo.getName()+"/");
            	}
            	else {
            		//ファイル
            		tv.setText(fileinfo.getName());
            	}
            }
            else {
            	//圧縮ファイルからの選択なので、エントリ名を表示
            	tv.setText(fileinfo.getZipFileHeader().getFileName());
            }

            return convertView;
        }
        
    }

}
