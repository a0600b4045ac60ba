/*
 * Keeps a local SQLite cache of the shop's item list, downloaded asset files and their zip
 * contents, and the user's figure and shelf layouts, and loads images and JSON side files for
 * them. One shared instance holds the database handle. setRootPath and then createDB must run
 * before the other methods, since nearly every method queries db directly and createDB itself
 * reads a zip under rootFilepath. Server JSON enters through saveContentCategory, saveAsset and
 * saveAssetFile, while a zip asset's info.csv is parsed into mst_asset_zipfile rows. Query methods
 * build the inner row classes from cursor rows by column name, and the list writers each run in
 * one transaction that rolls back as a whole on an exception.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.sf.orangesignal.csv.Csv;
import jp.sf.orangesignal.csv.CsvConfig;
import jp.sf.orangesignal.csv.handlers.ColumnNameMapListHandler;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class CRLocalCache {
	
	/**
	 * Directory prefix for the zip opened by saveAssetZipFileListWithAssetId and for files deleted
	 * by removeAssetId; set it through setRootPath before createDB.
	 */
	public String rootFilepath;
	/**
	 * Created on the first instance() call; the static new* factories read this field directly.
	 */
	private	static	CRLocalCache	instance	= null;	
	/**
	 * Null until createDB opens it; closeDB closes it.
	 */
	public	SQLiteDatabase db = null;
	/**
	 * Holds this default until createDB replaces it with the installed package's version name.
	 */
	private String VersionSinceAvailable = "1.0.0.0";
	
	/**
	 * Creates the shared cache on the first call and returns that same object on later calls.
	 */
	public static CRLocalCache instance() {
		if(instance == null)
			instance = new CRLocalCache();
		return instance;
	}
	
	public void setRootPath(String path) {
		this.rootFilepath = path;
	}
	
	/**
	 * Opens the writable database through CRDBOpenHelper, records the version name, then indexes
	 * the info.csv of one fixed asset. That last step builds its path from rootFilepath, so
	 * setRootPath must come first. If the asset has no file row, the step only logs and returns.
	 */
	public void createDB(Context context) {
		CRDBOpenHelper h = new CRDBOpenHelper(context);
		db = h.getWritableDatabase();
		VersionSinceAvailable = getVersionName(context);
		// Rows get option 0, so removePreviewContent, which selects option 1, leaves this asset
		// alone. "sjis" makes entry names read as Shift_JIS.
		saveAssetZipFileListWithAssetId(3071, 0, "sjis");
	}
	
	public String VersionSinceAvailable() {
		return VersionSinceAvailable;
	}
	
	/**
	 * Closes the handle but leaves db pointing at it, so later queries fail until createDB runs
	 * again.
	 */
	public void closeDB() {
        db.close();
	}
	
	/**
	 * If the package manager cannot find this app's own package, the trace is logged and 0 is
	 * returned.
	 */
	public static int getVersionCode(Context context){
		 PackageManager pm = context.getPackageManager();
		 int versionCode = 0;
		 try {
		  PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		  versionCode = packageInfo.versionCode;
		 } catch (NameNotFoundException e) {
		  e.printStackTrace();
		 }
		 return versionCode;
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVersionName(Context context){
		 PackageManager pm = context.getPackageManager();
		 String versionName = "";
		 try {
		  PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		  versionName = packageInfo.versionName;
		 } catch (NameNotFoundException e) {
		  e.printStackTrace();
		 }
		 return versionName;
	}
	
	/**
	 * Any id of 0 or below counts as present without a query, so 0 or -1 gives true. A positive id
	 * counts only when mst_asset_file has a row for it.
	 */
	public boolean isDownloadedWithAssetId(int assetId) {
		if( assetId > 0 ) {
			String filename = filenameWithAssetId(assetId);
			return filename != null;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns null when no row matches; if several matched, the loop leaves the last row's value.
	 */
	public String filenameWithAssetId(int assetId) {
		String filename = null;
		String sql;
		sql = "select Filename from mst_asset_file where Id = " + assetId + ";";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (true) {
				filename = c.getString(c.getColumnIndex("Filename"));
				if (!c.moveToNext())
					break;
			}
		}
		c.close();
		
		return filename;
	}
	
	/**
	 * Both getFileStreamPath and openFileInput resolve the bare name in the app's private files
	 * directory. samplesize becomes inSampleSize, so 2 halves both sides (1000x800 decodes to
	 * 500x400) and 1 keeps full size. A null name or context, a missing file or an IOException
	 * gives null, and BitmapFactory also returns null for data it cannot decode.
	 */
	public Bitmap imageWithFilename(String filename, int samplesize, Context context) {
		Bitmap bmp = null;
		if (filename != null && context != null) {
			File f = context.getFileStreamPath(filename);
			if (f != null && f.exists()) {
				try {
					InputStream in = context.openFileInput(filename);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = samplesize;
					bmp = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Full-size variant, samplesize 1.
	 */
	public Bitmap imageWithAssetId(Context context, int assetId) {
		return imageWithAssetId(context, assetId, 1);
	}
	
	/**
	 * An unknown id yields a null file name, which imageWithFilename turns into a null bitmap.
	 */
	public Bitmap imageWithAssetId(Context context, int assetId, int samplesize) {
		String filename = filenameWithAssetId(assetId);
		return imageWithFilename(filename, samplesize, context);
	}
	
	/**
	 * Matches the lowercased column against productId as given, so the argument must already be
	 * lowercase: a stored "Item.A" matches "item.a" but not "Item.A". Errors are only logged.
	 */
	public void savePriceInContentCategory(String price, String productId) {
		try {
			String sql = "update mst_asset_item_list set Price = ?" + 
					" where lower(ProductId) = ?;";
			db.execSQL(sql, new Object[] { String.valueOf(price), String.valueOf(productId) });
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a JSON array of items and upserts each one inside one transaction, returning the
	 * parsed list whether or not the writes committed. A null or empty string parses to null, so
	 * the loop throws, nothing is written and null is returned. An element without a Provider
	 * throws inside the loop and rolls back every row of the batch.
	 */
	public List<CRContentCategory> saveContentCategory(String strJSON) {
		Gson gson = new Gson();
		Type type = new TypeToken<List<CRContentCategory>>(){}.getType();
		List<CRContentCategory> array = gson.fromJson(strJSON, type);
		try {
			db.beginTransaction();
			for(CRContentCategory c : array) {
				String sql;
				
				// Items with a ProductId get the "---" placeholder until
				// savePriceInContentCategory writes a price; items without one get a fixed label
				// instead.
				String price = "---";
				if(c.ProductId == null)
					price = "無料";
				
	            // When a row with a conflicting key exists, insert or replace deletes it first.
	            // Columns not listed here, such as NewFlag and the picture columns, therefore do
	            // not carry over from the old row, and the updates below refill the provider names
	            // and pictures. String.valueOf writes a null field as the text "null", so a
	            // missing ProductId is stored as that text, not as SQL NULL.
	            sql = "insert or replace into mst_asset_item_list (Id, CategoryId, AssetId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable) values ("
	            		+ c.Id + ", "
	            		+ c.CategoryId + ", "
	            		+ c.AssetId + ", ?, ?, ?, ?, "
	            		+ c.ProviderId + ", ?, ?, "
	            		+ c.ThumbnailAssetId + ", ?, ?);";
	            db.execSQL(sql, new Object[] {
	            		String.valueOf(c.LastUpdate),
	            		String.valueOf(c.Name),
	            		String.valueOf(c.ProductId),
	            		String.valueOf(c.Description),
	            		String.valueOf(c.Since),
	            		String.valueOf(c.Tag),
	            		price,
	            		String.valueOf(c.VersionSinceAvailable) });
	            
	            sql = "update mst_asset_item_list set ProviderName = ?, ContactProviderName = ? where Id = " + c.Id + ";";
	            db.execSQL(sql, new Object[] {
	            		String.valueOf(c.Provider.Name),
	            		String.valueOf(c.Provider.ContactName) });
	            
	            // At most four picture ids are kept, one per column: index 0 goes to
	            // ProductPicture01 and index 3 to ProductPicture04, so a list of six drops the
	            // last two.
	            if(c.ProductPictures != null) {
		            for(int i = 0; i < c.ProductPictures.size(); i++) {
		            	if( i >= 4 )
		            		break;
		            	sql = "update mst_asset_item_list set ProductPicture0" + (i+1) + 
		            			" = " + c.ProductPictures.get(i)
		            			+ " where Id = " + c.Id + ";";
		                db.execSQL(sql);
		            }
	            }
	            
	            Logger.d("saveContentCategory=", c.Id + ", AssetId=" + c.AssetId);
			}
			// Success is marked only after every element is written; endTransaction in finally
			// then commits, or rolls back if an exception skipped this line.
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return array;
	}
	
	public List<CRContentCategory> contentCategory(int CategoryId) {
		List<CRContentCategory> array = new ArrayList<CRContentCategory>();
		
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where CategoryId = "
					+ CategoryId + " and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "' order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, null);
			
			if (c.moveToFirst()) {
				while (true) {
					CRContentCategory ci = new CRContentCategory(c);
					array.add(ci);
					if (!c.moveToNext())
						break;
				}
			}
			c.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Same as contentCategory, but keeps only items whose AssetId has a mst_asset_file row, which
	 * is the test isDownloadedWithAssetId applies to positive ids.
	 */
	public List<CRContentCategory> contentCategoryHasFiles(int CategoryId) {
		List<CRContentCategory> array = new ArrayList<CRContentCategory>();
		
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where CategoryId = "
					+ CategoryId + " and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "' and AssetId in (select Id from mst_asset_file) order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, null);
			
			if (c.moveToFirst()) {
				while (true) {
					CRContentCategory ci = new CRContentCategory(c);
					array.add(ci);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * ProductId must be lowercase to match the lower(ProductId) test, and a null argument becomes
	 * the text "null". With several matches, the loop ends on the last row of the descending
	 * order, the one with the earliest LastUpdate. Returns null when nothing matches.
	 */
	public CRContentCategory assetIdWithProductId(String ProductId) {
		CRContentCategory ret = null;
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where lower(ProductId) = ? and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "' order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ProductId) });
			
			if (c.moveToFirst()) {
				while (true) {
					ret = new CRContentCategory(c);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public CRContentCategory assetIdWithSerialTag(String tag) {
		CRContentCategory ret = null;
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where Tag like ? and VersionSinceAvailable <= '9.0.0.0' order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, new String[] { "%%" + tag + "%%" });
			
			if (c.moveToFirst()) {
				while (true) {
					ret = new CRContentCategory(c);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Exact-match counterpart of assetIdWithSerialTag with the same fixed version bound; Tag = ?
	 * compares with case.
	 */
	public CRContentCategory assetIdWithSerialFixedTag(String tag) {
		CRContentCategory ret = null;
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where Tag = ? and VersionSinceAvailable <= '9.0.0.0' order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(tag) });
			
			if (c.moveToFirst()) {
				while (true) {
					ret = new CRContentCategory(c);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * A null tag returns null without a query, because rawQuery rejects a null selection argument.
	 * Otherwise it finds an item in the category with exactly this Tag; among several, the last in
	 * descending LastUpdate order is kept.
	 */
	public CRContentCategory assetIdWithTag(String tag, int CategoryId) {
		CRContentCategory ret = null;
		if(tag != null) {
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where CategoryId = "
					+ CategoryId + " and Tag = ? and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "' order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, new String[] { tag });
			
			if (c.moveToFirst()) {
				while (true) {
					ret = new CRContentCategory(c);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		}
		return ret;
	}
	
	/**
	 * Matches an exact Name within a category; with no ORDER BY, the row kept when several match
	 * depends on SQLite's scan order.
	 */
	public CRContentCategory assetIdWithName(String name, int CategoryId) {
		CRContentCategory ret = null;
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where CategoryId = "
					+ CategoryId + " and Name = ? and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "'";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(name) });
			
			if (c.moveToFirst()) {
				while (true) {
					ret = new CRContentCategory(c);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns every item in the category with this exact Tag, newest first, or an empty list.
	 */
	public List<CRContentCategory> assetIdsWithTag(String tag, int CategoryId) {
		List<CRContentCategory> array = new ArrayList<CRContentCategory>();
		try {
			String sql;
			sql = "select Id, AssetId, CategoryId, LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list where CategoryId = "
					+ CategoryId + " and Tag = ? and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "' order by LastUpdate desc";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(tag) });
			if (c.moveToFirst()) {
				while (true) {
					CRContentCategory ci = new CRContentCategory(c);
					array.add(ci);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Sets NewFlag to 1 or 0 on every item row with this AssetId. Returns false only when execSQL
	 * throws, so an id that matches no row still gives true.
	 */
	public boolean updateNewFlag(boolean fl, int assetId) {
	    boolean result = true;
	    int flag = 0;
	    if(fl) {
	    	flag = 1;
	    }
	    try {
	        String sql = "update mst_asset_item_list set NewFlag = " + flag
	                + " where AssetId = " + assetId;
	        db.execSQL(sql);
	    } catch (Exception e) {
	        e.printStackTrace();
	        result = false;
	    }
	    return result;
	}
	
	/**
	 * Row of mst_asset_file as Gson fills it in saveAssetFile.
	 */
	public class CRAssetFile {
		public int Id;
		public String Filename;
		public String LastUpdate;
		public String LocalUpdate;
	}
	
	/**
	 * Row of mst_asset. The cursor constructor reads by name, so a query must select Id, Encoding,
	 * Ext, Hash, Size and Status under those names.
	 */
	public class CRAsset {
		public int Id;
		public String Encoding;
		public String Ext;
		public String Hash;
		public int Size;
		public int Status;
		
		public CRAsset(Cursor c) {
			Id = c.getInt(c.getColumnIndex("Id"));
			Encoding = c.getString(c.getColumnIndex("Encoding"));
			Ext = c.getString(c.getColumnIndex("Ext"));
			Hash = c.getString(c.getColumnIndex("Hash"));
			Size = c.getInt(c.getColumnIndex("Size"));
			Status = c.getInt(c.getColumnIndex("Status"));
		}
		
		public CRAsset() { }
	}
	
	/**
	 * Parses one JSON object and upserts it keyed by Id. This method has no try block, unlike the
	 * list savers, so parse or SQL failures reach the caller. A null or empty string yields a null
	 * object and a NullPointerException, and null text fields are stored as the text "null".
	 */
	public CRAssetFile saveAssetFile(String strJSON) {
		Gson gson = new Gson();
		CRAssetFile ci = gson.fromJson(strJSON, CRAssetFile.class);
		String sql = "insert or replace into mst_asset_file (Id, Filename, LastUpdate, LocalUpdate) values ("
				+ ci.Id + ", ?, ?, ?);";
		db.execSQL(sql, new Object[] {
				String.valueOf(ci.Filename),
				String.valueOf(ci.LastUpdate),
				String.valueOf(ci.LocalUpdate) });
		
		return ci;
	}
	
	/**
	 * Follows the same pattern for mst_asset: Id, Size and Status are concatenated as numbers, and
	 * the three text fields are bound.
	 */
	public CRAsset saveAsset(String strJSON) {
		Gson gson = new Gson();
		CRAsset c = gson.fromJson(strJSON, CRAsset.class);
		String sql = "insert or replace into mst_asset (Id, Encoding, Ext, Hash, Size, Status) values ("
				+ c.Id + ", ?, ?, ?, "
				+ c.Size + ", "
				+ c.Status + ");";
        db.execSQL(sql, new Object[] {
        		String.valueOf(c.Encoding),
        		String.valueOf(c.Ext),
        		String.valueOf(c.Hash) });
        
        return c;
	}
	
	/**
	 * Returns null when no row exists or the query fails.
	 */
	public CRAsset assetWithId(int Id) {
		CRAsset ret = null;
		try {
			String sql;
			sql = "select Id, Encoding, Ext, Hash, Size, Status from mst_asset where Id = " + Id + ";";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				while (true) {
					ret = new CRAsset(c);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * One entry listed in a zip asset's info.csv. toString gives Name, so the object shows that
	 * name wherever it is turned into text.
	 */
	public class CRAssetZipFile {
		public int Id = 0;
		public int AssetId = 0;
		public String Localize;
		public int Number;
		public String Name;
		public String Description;
		public String Filename;
		public String Ext;
		public int MainFrame;
		public String Thumbnail;
		public int Repeat;
		public int Next;
		public double Camera0;
		public double Camera1;
		public double Camera2;
		public double Camera3;
		public double Camera4;
		public double Camera5;
		public int option = 0;
		
		public CRAssetZipFile(Cursor c) {
			Id = c.getInt(c.getColumnIndex("Id"));
			AssetId = c.getInt(c.getColumnIndex("AssetId"));
			Localize = c.getString(c.getColumnIndex("Localize"));
			Number = c.getInt(c.getColumnIndex("Number"));
			Name = c.getString(c.getColumnIndex("Name"));
			Description = c.getString(c.getColumnIndex("Description"));
			Filename = c.getString(c.getColumnIndex("Filename"));
			Ext = c.getString(c.getColumnIndex("Ext"));
			MainFrame = c.getInt(c.getColumnIndex("MainFrame"));
			Thumbnail = c.getString(c.getColumnIndex("Thumbnail"));
			Repeat = c.getInt(c.getColumnIndex("Repeat"));
			Next = c.getInt(c.getColumnIndex("Next"));
			Camera0 = c.getDouble(c.getColumnIndex("Camera0"));
			Camera1 = c.getDouble(c.getColumnIndex("Camera1"));
			Camera2 = c.getDouble(c.getColumnIndex("Camera2"));
			Camera3 = c.getDouble(c.getColumnIndex("Camera3"));
			Camera4 = c.getDouble(c.getColumnIndex("Camera4"));
			Camera5 = c.getDouble(c.getColumnIndex("Camera5"));
			option = c.getInt(c.getColumnIndex("option"));
		}
		
		public CRAssetZipFile() { }
		
		@Override
		public String toString() {
			return Name;
		}
	};
	
	/**
	 * Drains the stream into memory in 1024-byte chunks. read returns -1 at the end, so a
	 * zero-length read keeps looping. The stream is left at its end and is not closed here.
	 */
	private byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		
		while((len = is.read(buf)) >= 0) {
			out.write(buf, 0, len);
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Round-trips the bytes through a UTF-8 decode and encode. Valid UTF-8 comes back unchanged,
	 * but an invalid byte is replaced while decoding and changes the output; a lone 0x82, for
	 * example, comes back as EF BF BD. Empty input counts as UTF-8.
	 */
	public boolean isUTF8(byte[] src) {
		boolean result = false;
		try {
			byte temp[] = new String(src, "UTF8").getBytes("UTF8");
			if (Arrays.equals(temp, src)) {
				result = true;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	
	/**
	 * Reads the whole stream, so the caller must reopen it to read the content again. Plain ASCII
	 * passes the UTF-8 test.
	 */
	private String encoding(InputStream is) throws IOException {
		byte[] bytes = this.readAll(is);
		return (isUTF8(bytes) ? "UTF-8" : "Shift_JIS");
	}
	
	/**
	 * Indexes the info.csv inside an asset's zip into mst_asset_zipfile. Only a file name ending
	 * in .zip is read; any other returns with no change. charcode "utf8" reads entry names as
	 * UTF-8 and any other value as Shift_JIS, while the CSV text encoding is detected separately
	 * from its bytes. Each CSV row becomes one row tagged with AssetId and option in a single
	 * transaction, and exceptions are logged rather than thrown.
	 */
	public void saveAssetZipFileListWithAssetId(int AssetId, int option, String charcode) {
		try {
			ZipFile zipFile = null;
			String filename = filenameWithAssetId(AssetId);
			if(filename == null) {
				Logger.d("saveAssetZipFileListWithAssetId=", "Invalid AssetId");
				return;
			}
			
			if (filename.endsWith(".zip") == true) {
				try {
					zipFile = new ZipFile(rootFilepath + "/" + filename);
					if(charcode.equals("utf8")) {
						zipFile.setFileNameCharset("UTF-8");
					} else {
						zipFile.setFileNameCharset("Shift_JIS");
					}
					// Encrypted archives are opened with the password from AhR.defaultPassword().
					if (zipFile.isEncrypted()) {
						zipFile.setPassword(AhR.defaultPassword());
					}
		        } catch (ZipException e) {
		        	Logger.d("saveAssetZipFileListWithAssetId", "zip error Id=" + AssetId);
		        	e.printStackTrace();
		        }
				
		        FileHeader fileHeader = null;
		        // The entry must be named exactly info.csv at the archive root; without it the
		        // method returns and writes nothing.
		        String filePath = "info.csv";
		        fileHeader = zipFile.getFileHeader(filePath);
		        if(fileHeader == null) {
		        	Logger.d("saveAssetZipFileListWithAssetId=", "info.csv is not found");
		        	return;
		        }
				InputStream in = zipFile.getInputStream(fileHeader);
	        	// Uses a comma separator and a double quote as both quote and escape, so a doubled
	        	// quote inside a quoted field stands for one quote; blank lines are skipped.
	        	CsvConfig cfg = new CsvConfig(',', '"', '"');
	        	cfg.setIgnoreEmptyLines(true);
	        	// The first pass only detects the encoding; the entry is reopened for parsing
	        	String enc = encoding(in);
	        	in.close();
	        	in = zipFile.getInputStream(fileHeader);
	        	// ColumnNameMapListHandler takes the header row as keys, so each later line
	        	// becomes a map from names such as Name or Camera0 to that line's text.
	        	List<Map<String, String>> list = Csv.load(in, enc, cfg, new ColumnNameMapListHandler());
	        	
	        	try {
	        		db.beginTransaction();
	        		for(Map<String, String> state : list) {
	        			String sql;
	        			Logger.d("saveAssetZipFileListWithAssetId=", "Name:" + state.get("Name"));
	        			sql = "insert or replace into mst_asset_zipfile (AssetId, Localize, Number, Name, Description, Filename, Ext, MainFrame, Thumbnail, Repeat, Next, Camera0, Camera1, Camera2, Camera3, Camera4, Camera5, option) values ("
	        					+ AssetId + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
	        					+ option + ");";
	        		// Text columns pass through String.valueOf, so an absent column is stored as
	        		// the text "null". Numeric ones are bound as raw strings, so an absent column
	        		// binds SQL NULL instead.
	        		db.execSQL(sql, new Object[] {
	        				String.valueOf(state.get("Localize")),
	        				state.get("Number"),
	        				String.valueOf(state.get("Name")),
	        				String.valueOf(state.get("Description")),
	        				String.valueOf(state.get("Filename")),
	        				String.valueOf(state.get("Ext")),
	        				state.get("MainFrame"),
	        				String.valueOf(state.get("Thumbnail")),
	        				state.get("Repeat"),
	        				state.get("Next"),
	        				state.get("Camera0"),
	        				state.get("Camera1"),
	        				state.get("Camera2"),
	        				state.get("Camera3"),
	        				state.get("Camera4"),
	        				state.get("Camera5") });
	        		}
	        		db.setTransactionSuccessful();
	            } catch(Exception e) {
	            	e.printStackTrace();
	            } finally {
	                db.endTransaction();
	            }
	            in.close();
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets option on every zip-entry row of one asset; 1 makes the asset a target of
	 * removePreviewContent.
	 */
	public void updateAssetZipFileWithAssetId(int AssetId, int option) {
		String sql;
		sql = "update mst_asset_zipfile set option = " + option + " where AssetId = " + AssetId;
		db.execSQL(sql);
	}
	
	/**
	 * Returns the asset's entries for the fixed locale "jp", highest Number first. When nothing
	 * matches or the query fails, it returns null, not an empty list.
	 */
	public List<CRAssetZipFile> assetZipFileWithAssetId(int AssetId) {
		List<CRAssetZipFile> array = null;
		String locale = "jp";
		try {
			String sql;
			sql = "select Id, AssetId, Localize, Number, Name, Description, Filename, Ext, MainFrame, Thumbnail, Repeat, Next, Camera0, Camera1, Camera2, Camera3, Camera4, Camera5, option from mst_asset_zipfile where AssetId = "
					+ AssetId + " and Localize ='" + locale + "' order by Number desc";
			Cursor c = db.rawQuery(sql, null);
			
			if (c.moveToFirst()) {
				array = new ArrayList<CRAssetZipFile>();
				while (true) {
					CRAssetZipFile ci = new CRAssetZipFile(c);
					array.add(ci);
					if (!c.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * -1 turns off the option filter, so entries with any option are returned.
	 */
	public List<CRAssetZipFile> assetZipFileWithExt(String ext) {
		int normal = -1;
		return assetZipFileWithExt(ext, normal);
	}
	
	/**
	 * A negative option leaves the filter out; 0 or more adds it, so option 1 appends " and option
	 * = 1". No match gives null.
	 */
	public List<CRAssetZipFile> assetZipFileWithExt(String ext, int option) {
		List<CRAssetZipFile> array = null;
		String locale = "jp";
		try {
			String sql;
			String optionStr = "";
			if(option >= 0) {
				optionStr = " and option = " + option;
			}
			sql = "select Id, AssetId, Localize, Number, Name, Description, Filename, Ext, MainFrame, Thumbnail, Repeat, Next, Camera0, Camera1, Camera2, Camera3, Camera4, Camera5, option from mst_asset_zipfile where Ext = ?"
					+ " and Localize ='" + locale + "'" + optionStr + " order by Number desc";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ext) });
			
			if (c.moveToFirst()) {
				array = new ArrayList<CRAssetZipFile>();
				while (true) {
					CRAssetZipFile ci = new CRAssetZipFile(c);
					array.add(ci);
					if (!c.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	// Figure
	public class CRFigureInfo {
		public int _id = 0;
		public int modelId = 0;
		public int position = 0;
		public int motionId = 0;
		public int motionIndex = 0;
		public int motionNumber = 0;
		public double pivotX = 0.0;
		public double pivotY = 0.0;
		/**
		 * Not loaded from the row; starts at 0.
		 */
		public int moving_position = 0;
		public String bg;
		public String bgm;
		public double cameraState0;
		public double cameraState1;
		public double cameraState2;
		public double cameraState3;
		public double cameraState4;
		public double cameraState5;
		
		public CRFigureInfo(Cursor c) {
			_id = c.getInt(c.getColumnIndex("_id"));
			modelId = c.getInt(c.getColumnIndex("modelId"));
			position = c.getInt(c.getColumnIndex("position"));
			motionId = c.getInt(c.getColumnIndex("motionId"));
			motionIndex = c.getInt(c.getColumnIndex("motionIndex"));
			motionNumber = c.getInt(c.getColumnIndex("motionNumber"));
			pivotX = c.getDouble(c.getColumnIndex("pivotX"));
			pivotY = c.getDouble(c.getColumnIndex("pivotY"));
			bg = c.getString(c.getColumnIndex("bg"));
			bgm = c.getString(c.getColumnIndex("bgm"));
			cameraState0 = c.getDouble(c.getColumnIndex("cameraState0"));
			cameraState1 = c.getDouble(c.getColumnIndex("cameraState1"));
			cameraState2 = c.getDouble(c.getColumnIndex("cameraState2"));
			cameraState3 = c.getDouble(c.getColumnIndex("cameraState3"));
			cameraState4 = c.getDouble(c.getColumnIndex("cameraState4"));
			cameraState5 = c.getDouble(c.getColumnIndex("cameraState5"));
			// Writers store bg and bgm through String.valueOf, which writes the text "null" for a
			// null field. This maps that text, in any case, back to a real null so a round trip
			// keeps null.
			if( bg != null && bg.equalsIgnoreCase("null") )
				bg = null;
			if( bgm != null && bgm.equalsIgnoreCase("null") )
				bgm = null;
		}
		
		public CRFigureInfo() { }
	}
	
	/**
	 * Returns all placed figures in ascending position, or null when the table is empty.
	 */
	public List<CRFigureInfo> figuresFromDB() {
		List<CRFigureInfo> list = null;
		String sql = "select _id, modelId, position, motionId, motionIndex, motionNumber, pivotX, pivotY, bg, bgm, cameraState0, cameraState1, cameraState2, cameraState3, cameraState4, cameraState5 from tbl_figure_list order by position asc";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			list = new ArrayList<CRFigureInfo>();
			while (true) {
				CRFigureInfo ci = new CRFigureInfo(c);
				list.add(ci);
				if (!c.moveToNext())
					break;
			}
		}
		return list;
	}
	
	/**
	 * Returns the figure with this row id, or null.
	 */
	public CRFigureInfo figureInfoWithId(int _id) {
		CRFigureInfo info = null;
		String sql = "select _id, modelId, position, motionId, motionIndex, motionNumber, pivotX, pivotY, bg, bgm, cameraState0, cameraState1, cameraState2, cameraState3, cameraState4, cameraState5 from tbl_figure_list where _id = " + _id + " limit 1";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (true) {
				info = new CRFigureInfo(c);
				if (!c.moveToNext())
					break;
			}
		}
		return info;
	}
	
	/**
	 * Returns a figure using this model, or null.
	 */
	public CRFigureInfo figureInfoWithModelId(int modelId) {
		CRFigureInfo info = null;
		String sql = "select _id, modelId, position, motionId, motionIndex, motionNumber, pivotX, pivotY, bg, bgm, cameraState0, cameraState1, cameraState2, cameraState3, cameraState4, cameraState5 from tbl_figure_list where modelId = " + modelId + " limit 1";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (true) {
				info = new CRFigureInfo(c);
				if (!c.moveToNext())
					break;
			}
		}
		return info;
	}
	/**
	 * updateFigureInfo stamps LastUpdate while setFiguresToShelfWithArray leaves it alone, so
	 * reordering does not change which figure this returns.
	 */
	public CRFigureInfo latestOpened() {
		CRFigureInfo info = null;
		String sql = "select _id, modelId, position, motionId, motionIndex, motionNumber, pivotX, pivotY, bg, bgm, cameraState0, cameraState1, cameraState2, cameraState3, cameraState4, cameraState5 from tbl_figure_list order by LastUpdate desc limit 1";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (true) {
				info = new CRFigureInfo(c);
				if (!c.moveToNext())
					break;
			}
		}
		return info;
	}
	
	/**
	 * Returns the highest stored position, or -1 when there are no figures.
	 */
	public int lastPositionOfFigure() {
    	int position = -1;
    	String sql = "select position from tbl_figure_list order by position desc limit 1";
    	Cursor c = db.rawQuery(sql, null);
    	if (c.moveToFirst()) {
    		while (true) {
    			position = c.getInt(c.getColumnIndex("position"));
    			if (!c.moveToNext())
    				break;
    		}
    	}
    	return position;
    }
	
	/**
	 * True when at least one figure row uses this modelId.
	 */
	public boolean hasFigureWithModelId(int modelId) {
    	String sql = "select _id from tbl_figure_list where modelId = " + modelId;
    	Cursor c = db.rawQuery(sql, null);
    	if (c.moveToFirst()) {
    		c.close();
    		return true;
    	}
    	c.close();
    	return false;
    }
	
	/**
	 * Appends after the current last position, so positions 0, 1 and 4 give 5 and an empty table
	 * gives 0. The new row id comes from last_insert_rowid on the same connection, so no other
	 * insert may run in between; it is narrowed from long to int.
	 */
	public int addFigureToShelfWithAssetId(int modelId) {
		int position = lastPositionOfFigure();
		if( position < 0 ) {
			position = 0;
		} else {
			position = position + 1;
		}
		String sql = "insert into tbl_figure_list (modelId, position) values ("
    			+ modelId + ", "
    			+ position + ");";
        db.execSQL(sql);
        
        int last_id = 0;
        Cursor c = db.rawQuery("select last_insert_rowid()", null);
        if (c != null && c.moveToFirst()) {
        	last_id = (int) c.getLong(0);
        }
        if (c != null) {
        	c.close();
        }
        
        return last_id;
	}
	
	/**
	 * Writes each view's info to its row by _id in one transaction; a failure on any row rolls
	 * back the whole list. LastUpdate is untouched, and a null list does nothing.
	 */
	public void setFiguresToShelfWithArray(List<CRFigureView> list) {
		if(list != null) {
			try {
				db.beginTransaction();
				for(CRFigureView fv : list) {
					String sql = "update tbl_figure_list set modelId = "
							+ fv.info.modelId + ", position = "
							+ fv.info.position + ", motionId = "
							+ fv.info.motionId + ", motionIndex = "
							+ fv.info.motionIndex + ", motionNumber = "
							+ fv.info.motionNumber + ", pivotX = "
							+ fv.info.pivotX + ", pivotY = "
							+ fv.info.pivotY + ", bg = ?, bgm = ?, cameraState0 = "
							+ fv.info.cameraState0 + ", cameraState1 = "
							+ fv.info.cameraState1 + ", cameraState2 = "
							+ fv.info.cameraState2 + ", cameraState3 = "
							+ fv.info.cameraState3 + ", cameraState4 = "
							+ fv.info.cameraState4 + ", cameraState5 = "
							+ fv.info.cameraState5 + " where _id = "
							+ fv.info._id;
					db.execSQL(sql, new Object[] {
							String.valueOf(fv.info.bg),
							String.valueOf(fv.info.bgm) });
					Logger.d("setFiguresToShelfWithArray=", "" + fv.info._id);
				}
				db.setTransactionSuccessful();
	        } catch(Exception e) {
	        	e.printStackTrace();
	        } finally {
	            db.endTransaction();
	        }
		}
	}
	
	/**
	 * Writes every field of one figure and stamps LastUpdate with the current time from
	 * CRServerConnector.stringFromDate, which makes it the figure latestOpened returns next.
	 * Doubles are concatenated as Java number text, and bg and bgm are bound.
	 */
	public void updateFigureInfo(CRFigureInfo info) {
		String sql = "update tbl_figure_list set modelId = "
				+ info.modelId + ", position = "
				+ info.position + ", motionId = "
				+ info.motionId + ", motionIndex = "
				+ info.motionIndex + ", motionNumber = "
				+ info.motionNumber + ", pivotX = "
				+ info.pivotX + ", pivotY = "
				+ info.pivotY + ", bg = ?, bgm = ?, cameraState0 = "
				+ info.cameraState0 + ", cameraState1 = "
				+ info.cameraState1 + ", cameraState2 = "
				+ info.cameraState2 + ", cameraState3 = "
				+ info.cameraState3 + ", cameraState4 = "
				+ info.cameraState4 + ", cameraState5 = "
				+ info.cameraState5
				+ ", LastUpdate = '"
				+ CRServerConnector.stringFromDate(new Date())
				+ "' where _id = "
				+ info._id;
		db.execSQL(sql, new Object[] {
				String.valueOf(info.bg),
				String.valueOf(info.bgm) });
	}
	
	//// Shelf
	public String thumbnailOfShelfPathWithId(int id) {
		// Builds the private file name, so id 7 gives imgshelf.7.png.
		return "imgshelf." + id + ".png";
	}
	
	/**
	 * Returns the item's ThumbnailAssetId, or -1 when no item has this AssetId.
	 */
	public int iconIdFromItemListWithAssetId(int AssetId) {
		int ThumbnailAssetId = -1;
		String sql = "select ThumbnailAssetId from mst_asset_item_list where AssetId = " + AssetId + ";";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (true) {
				ThumbnailAssetId = c.getInt(c.getColumnIndex("ThumbnailAssetId"));
				if (!c.moveToNext())
					break;
			}
		}
		return ThumbnailAssetId;
	}
	
	/**
	 * Prefers a file named after the model id under files/thumnails and sets isDynamic[0] true
	 * when it loads. Otherwise it sets the flag false and falls back to the item's thumbnail
	 * asset. isDynamic must have at least one element.
	 */
	public Bitmap imageOfFigureWithModelId(int ModelId, Boolean[] isDynamic, Context context) {
		Bitmap bmp;
		File file = new File(context.getFilesDir().getPath() + "/thumnails", String.valueOf(ModelId));
		if (file != null && file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				bmp = BitmapFactory.decodeStream(in);
				in.close();
				
				isDynamic[0] = true;
				return bmp;
			} catch(IOException e) {
				isDynamic[0] = false;
			}
		} else {
			isDynamic[0] = false;
		}
		int ThumbnailAssetId = this.iconIdFromItemListWithAssetId(ModelId);
		bmp = imageWithAssetId(context, ThumbnailAssetId);
		return bmp;
	}
	
	/**
	 * Returns all shelves in ascending position, or null when empty.
	 */
	public List<CRShelfInfo> shelvesFromDB() {
		List<CRShelfInfo> list = null;
		String sql = "select _id, shelfId, position from tbl_shelf_list order by position asc";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			list = new ArrayList<CRShelfInfo>();
			while (true) {
				CRShelfInfo ci = new CRShelfInfo(c);
				list.add(ci);
				if (!c.moveToNext())
					break;
			}
		}
		return list;
	}
	
	/**
	 * Loads the saved shelf image from its private file. On any IOException, including a missing
	 * file, it uses the thumbnail of the item whose AssetId equals the shelf's shelfId. An unknown
	 * _id leaves shelfId at -1 for that lookup.
	 */
	public Bitmap thumbnailOfShelfWithId(int id, Context context) {
		String path = this.thumbnailOfShelfPathWithId(id);
		Bitmap bmp;
		try {
			InputStream in = context.openFileInput(path);
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch(IOException e) {
	    	int shelfId = -1;
	    	String sql = "select shelfId from tbl_shelf_list where _id = " + id + " limit 1";
	    	Cursor c = db.rawQuery(sql, null);
	    	if (c.moveToFirst()) {
	    		while (true) {
	    			shelfId = c.getInt(c.getColumnIndex("shelfId"));
	    			if (!c.moveToNext())
	    				break;
	    		}
	    	}
	    	int ThumbnailAssetId = this.iconIdFromItemListWithAssetId(shelfId);
	    	bmp = imageWithAssetId(context, ThumbnailAssetId);
		}
		return bmp;
	}
	
	public CRShelfInfo shelfWithId(int id) {
    	CRShelfInfo info = null;
     	// position is selected twice; the constructor reads it by name, and both copies hold the
     	// same value.
     	String sql = "select _id, shelfId, position, position from tbl_shelf_list where _id = " + id + " limit 1";
    	Cursor c = db.rawQuery(sql, null);
    	if (c.moveToFirst()) {
    		while (true) {
    			info = new CRShelfInfo(c);
    			if (!c.moveToNext())
    				break;
    		}
    	}
     	return info;
	}
	
	/**
	 * Returns the shelfId stored at position page, or -1 when no shelf sits there.
	 */
	public int assetIdWithPage(int page) {
    	int shelfId = -1;
    	String sql = "select shelfId from tbl_shelf_list where position = " + page + " limit 1";
    	Cursor c = db.rawQuery(sql, null);
    	if (c.moveToFirst()) {
    		while (true) {
    			shelfId = c.getInt(c.getColumnIndex("shelfId"));
    			if (!c.moveToNext())
    				break;
    		}
    	}
    	return shelfId;
	}
	
	/**
	 * An aggregate without GROUP BY returns one row, so this gives the number of shelves holding
	 * the asset, 0 when there are none. The column is read under the expression's own text,
	 * count(shelfId).
	 */
	public int countWithAssetId(int shelfId) {
    	int count = -1;
    	String sql = "select count(shelfId) from tbl_shelf_list where shelfId = " + shelfId + " limit 1";
    	Cursor c = db.rawQuery(sql, null);
    	if (c.moveToFirst()) {
    		while (true) {
    			count = c.getInt(c.getColumnIndex("count(shelfId)"));
    			if (!c.moveToNext())
    				break;
    		}
    	}
    	return count;
	}
	
	/**
	 * Returns the highest shelf position, or -1 when empty; addShelfWithAssetId appends after it.
	 */
	public int lastPositionOfShelf() {
    	int position = -1;
    	String sql = "select position from tbl_shelf_list order by position desc limit 1";
    	Cursor c = db.rawQuery(sql, null);
    	if (c.moveToFirst()) {
    		while (true) {
    			position = c.getInt(c.getColumnIndex("position"));
    			if (!c.moveToNext())
    				break;
    		}
    	}
    	return position;
    }
	
	/**
	 * One shelf page from tbl_shelf_list; moving_position is not loaded and starts at 0.
	 */
	public class CRShelfInfo {
		public int _id = 0;
		public int shelfId = 0;
		public int position = 0;
		public int moving_position = 0;
		
		public CRShelfInfo(Cursor c) {
			_id = c.getInt(c.getColumnIndex("_id"));
			shelfId = c.getInt(c.getColumnIndex("shelfId"));
			position = c.getInt(c.getColumnIndex("position"));
		}
		
		public CRShelfInfo() { }
	}
	
	
	/**
	 * Filled by Gson from a campaign JSON file. changeAssetZipOptionWithTag treats modelId and
	 * motionId as asset ids.
	 */
	public class CRCampaignInfo {
		public int modelId = 0;
		public int modelIndex = 0;
		public int motionId = 0;
		public int motionIndex = 0;
		public int soundId = 0;
		public int bgId = 0;
	}
	
	/**
	 * Reads the preview model id from the server settings held by AhR.
	 */
	public int defaultModelAssetId() {
		return AhR.serverSetting.ID_PREVIEW_MODEL;
	}
	
	/**
	 * Removes every asset that has a zip entry with option 1. Ids are gathered first, so
	 * removeAssetId's deletes on mst_asset_zipfile do not run while this cursor walks that table.
	 * An asset with several such entries appears more than once; the repeat calls find no file row
	 * and return after logging.
	 */
	public void removePreviewContent() {
		List<Integer> list = new ArrayList<Integer>();
		String sql = "select AssetId from mst_asset_zipfile where option = 1";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (true) {
				Integer assetId = c.getInt(c.getColumnIndex("AssetId"));
				list.add(assetId);
				if (!c.moveToNext())
					break;
			}
		}
		for(Integer assetId : list) {
			removeAssetId(assetId);
		}
	}
	
	/**
	 * Deletes the asset's file under rootFilepath and its rows in five tables, including figures
	 * and shelves that use it. Nothing is deleted when mst_asset_file has no row for the id. Each
	 * statement commits on its own, with no enclosing transaction.
	 */
	public void removeAssetId(int assetId) {
		String filename = filenameWithAssetId(assetId);
		if(filename == null) {
			Logger.d("removeAssetId=", "Invalid AssetId");
			return;
		}
		
	    File file = new File(rootFilepath, filename);
	    if(file.exists()) {
	    	file.delete();
	    }
		
		String sql;
		sql = "delete from mst_asset_file where Id = " + assetId + ";";
		db.execSQL(sql);

		sql = "delete from mst_asset where Id = " + assetId + ";";
		db.execSQL(sql);

		sql = "delete from mst_asset_zipfile where AssetId = " + assetId + ";";
		db.execSQL(sql);
		
		sql = "delete from tbl_figure_list where modelId = " + assetId + ";";
		db.execSQL(sql);
		
		sql = "delete from tbl_shelf_list where shelfId = " + assetId + ";";
		db.execSQL(sql);
	}
	
	/**
	 * Uses the append rule of addFigureToShelfWithAssetId on tbl_shelf_list and returns the new
	 * row id.
	 */
	public int addShelfWithAssetId(int assetId) {
		int position = lastPositionOfShelf();
		if( position < 0 ) {
			position = 0;
		} else {
			position = position + 1;
		}
		String sql = "insert into tbl_shelf_list (shelfId, position) values ("
    			+ assetId + ", "
    			+ position + ");";
        db.execSQL(sql);
        
        int last_id = 0;
        Cursor c = db.rawQuery("select last_insert_rowid()", null);
        if (c != null && c.moveToFirst()) {
        	last_id = (int) c.getLong(0);
        }
        if (c != null) {
        	c.close();
        }
        
        return last_id;
	}
	
	/**
	 * Saves each view's shelfId and position by _id in one transaction; a null list does nothing.
	 */
	public void setShelfWithArray(List<CRShelfView> list) {
		if(list != null) {
			try {
				db.beginTransaction();
				for(CRShelfView sv : list) {
					String sql = "update tbl_shelf_list set shelfId = "
							+ sv.info.shelfId + ", position = "
							+ sv.info.position + " where _id = "
							+ sv.info._id;
					db.execSQL(sql);
					Logger.d("setShelfWithArray=", "" + sv.info._id);
				}
				db.setTransactionSuccessful();
	        } catch(Exception e) {
	        	e.printStackTrace();
	        } finally {
	            db.endTransaction();
	        }
		}
	}
	
	/**
	 * Reads a private file as text and parses it into CRCampaignInfo, joining lines without
	 * newline characters. A null name returns null at once, and a read or parse error also gives
	 * null.
	 */
	private CRCampaignInfo campaignInfo(String filename, Context context) {
		if(filename == null)
			return null;
		
		CRCampaignInfo ret = null;
		try {
		 	InputStream in = context.openFileInput(filename);
		 	BufferedReader br = new BufferedReader(new InputStreamReader(in));
		 	StringBuilder sb = new StringBuilder();
		 	String line;
		 	while ((line = br.readLine()) != null) {
		 	    sb.append(line);
		 	}
		 	br.close();
		 	
		 	String strJSON = sb.toString();
			Gson gson = new Gson();
			ret = gson.fromJson(strJSON, CRCampaignInfo.class);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Finds the item with exactly this Tag in the shop's asset-set category, through the shared
	 * instance.
	 */
	public CRContentCategory contentWithTag(String tag) {
		return CRLocalCache.instance().assetIdWithTag(tag, CRContentListLoader.SHOP_CATEGORY_ASSET_SET);
	}
	
	/**
	 * Follows tag to item, then the item's AssetId to its cached file name, then parses that file
	 * as campaign JSON. A null at any step returns null.
	 */
	public CRCampaignInfo assetSetInfoWithTag(String tag, Context context) {
		CRCampaignInfo assetSetInfo = null;
		CRContentCategory assetInfo = contentWithTag(tag);
		if(assetInfo == null)
			return null;
		
		String filename = filenameWithAssetId(assetInfo.AssetId);
		if(filename == null)
			return null;
		
		assetSetInfo = campaignInfo(filename, context);
		if(assetSetInfo == null)
			return null;
		
		return assetSetInfo;
	}
	
	/**
	 * Lists downloaded items from four fixed categories, most recent LocalUpdate of their file
	 * first. The outer join plus the "is not null" test keeps only items with a file row. Id and
	 * LastUpdate are qualified because both tables have them, and the result columns keep the bare
	 * names the CRContentCategory constructor reads.
	 */
	public List<CRContentCategory> contentListForCollection() {
		List<CRContentCategory> array = new ArrayList<CRContentCategory>();
		
		try {
			String sql;
			sql = "select mst_asset_item_list.Id, AssetId, CategoryId, mst_asset_item_list.LastUpdate, Name, ProductId, Description, ProviderId, Since, Tag, ThumbnailAssetId, Price, VersionSinceAvailable, NewFlag, ProviderName, ContactProviderName, ProductPicture01, ProductPicture02, ProductPicture03, ProductPicture04 from mst_asset_item_list left outer join mst_asset_file on mst_asset_item_list.AssetId = mst_asset_file.Id where CategoryId in (1, 2, 3, 1009)  and mst_asset_file.Id is not null and VersionSinceAvailable <= '" + AhR.versionSinceAvailable() + "' order by mst_asset_file.LocalUpdate desc";
			
			Cursor c = db.rawQuery(sql, null);
			
			if (c.moveToFirst()) {
				while (true) {
					CRContentCategory ci = new CRContentCategory(c);
					array.add(ci);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Upserts the timestamp text as given, keyed by name and skip count.
	 */
	public void saveLastUpdate(String name, int skip, String updateStr) {
		String sql = "insert or replace into tbl_timestamps (Name, SkipCount, Date) values (?, "
        		+ skip + ", ?);";
        db.execSQL(sql, new Object[] { String.valueOf(name), String.valueOf(updateStr) });
	}
	
	/**
	 * Returns the Date parsed by CRServerConnector.dateFromString, or null when nothing is stored
	 * or an error is logged.
	 */
	public Date lastUpdate(String name, int skip) {
		Date date = null;
		try {
			String sql;
			sql = "select Date from tbl_timestamps where Name = ? and SkipCount = " + skip;
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(name) });
			
			String str;
			
			if (c.moveToFirst()) {
				while (true) {
					str = c.getString(c.getColumnIndex("Date"));
					date = CRServerConnector.dateFromString(str);
					if (!c.moveToNext())
						break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Sets option on the zip entries of the model and motion assets named in the tag's campaign
	 * file and returns the model id. Returns 0 when the chain from tag to campaign info breaks.
	 */
	public int changeAssetZipOptionWithTag(String tag, int option, Context context) {
		CRCampaignInfo assetSetInfo = assetSetInfoWithTag(tag, context);
		if (assetSetInfo != null) {
			updateAssetZipFileWithAssetId(assetSetInfo.modelId, option);
			updateAssetZipFileWithAssetId(assetSetInfo.motionId, option);
			return assetSetInfo.modelId;
		}
		return 0;
	}
	
	/**
	 * Inner classes need an enclosing object, so these factories use the static instance field,
	 * which is null until instance() has run.
	 */
	public static CRShelfInfo newCRShelfInfo() {
		return instance.new CRShelfInfo();
	}
	
	public static CRFigureInfo newCRFigureInfo() {
		return instance.new CRFigureInfo();
	}
	
	public static CRAsset newCRAsset() {
		return instance.new CRAsset();
	}
	
	public static CRAssetFile newCRAssetFile() {
		return instance.new CRAssetFile();
	}
	
	/**
	 * Server-provided asset ids, a launch tag and page URLs, grouped by the headings below.
	 */
	public class CRServerSetting {
		// Banners
		public int ID_SPLASH_BANNER;
		public int ID_POPUP_IMAGE;
		public int ID_SHOP_CELLBG;
		// Contents
		public int ID_PREVIEW_MODEL;
		public String TAG_LAUNCH_INSTALL;
		// URLs
		public String URL_CAMPAIGN_BANNER;
		public String URL_CAMPAIGN_INFO;
		public String URL_GUIDANCE;
		public String URL_HELP;
		public String URL_HELP_ANDROID;
		public String URL_INFO;
		public String URL_TUTORIAL;
	}
	
	/**
	 * One shop item, filled by Gson from server JSON or from a cursor row. The cursor constructor
	 * needs every column the item queries select, including ProviderName, ContactProviderName and
	 * the four picture columns.
	 */
	public class CRContentCategory implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public int Id;
		public int AssetId;
		public int CategoryId;
		public String LastUpdate;
		public String Name;
		public String ProductId;
		public String Description;
		public int ProviderId;
		public String Since;
		public String Tag;
		public int ThumbnailAssetId;
		public String Price;
		public String VersionSinceAvailable;
		public int NewFlag;
		/**
		 * Gson replaces this list from JSON; saveContentCategory still checks it for null.
		 */
		public ArrayList<Integer> ProductPictures = new ArrayList<Integer>();
		
		/**
		 * saveContentCategory reads both names from every parsed item, so each item needs a
		 * Provider.
		 */
		public class Provider {
			public String Name;
			public String ContactName;
		}
		public Provider Provider;
		
		public CRContentCategory() {
			
		}
		
		public CRContentCategory(Cursor c) {
			Id = c.getInt(c.getColumnIndex("Id"));
			AssetId = c.getInt(c.getColumnIndex("AssetId"));
			CategoryId = c.getInt(c.getColumnIndex("CategoryId"));
			LastUpdate = c.getString(c.getColumnIndex("LastUpdate"));
			Name = c.getString(c.getColumnIndex("Name"));
			// Lowercased to match the lower(ProductId) comparisons. A SQL NULL here would throw,
			// but the text "null" written by saveContentCategory does not.
			ProductId = c.getString(c.getColumnIndex("ProductId")).toLowerCase();
			Description = c.getString(c.getColumnIndex("Description"));
			ProviderId = c.getInt(c.getColumnIndex("ProviderId"));
			Since = c.getString(c.getColumnIndex("Since"));
			Tag = c.getString(c.getColumnIndex("Tag"));
			ThumbnailAssetId = c.getInt(c.getColumnIndex("ThumbnailAssetId"));
			Price = c.getString(c.getColumnIndex("Price"));
			VersionSinceAvailable = c.getString(c.getColumnIndex("VersionSinceAvailable"));
			NewFlag = c.getInt(c.getColumnIndex("NewFlag"));
			
			Provider = new Provider();
			Provider.Name = c.getString(c.getColumnIndex("ProviderName"));
			Provider.ContactName = c.getString(c.getColumnIndex("ContactProviderName"));
			// A cursor row always yields exactly four picture ids, ProductPicture01 to
			// ProductPicture04.
			for(int i = 0; i < 4; i++) {
				int pic = c.getInt(c.getColumnIndex("ProductPicture0" + (i+1)));
				ProductPictures.add(pic);
			}
		}
		
		@Override
		public String toString() {
			return Name;
		}
	};
}
