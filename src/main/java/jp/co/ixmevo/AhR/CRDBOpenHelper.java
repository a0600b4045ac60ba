/*
 * Creates the app's SQLite schema in ahr.sqlite: asset and file masters, the content item list,
 * timestamps, recommendations, and the user's figure and shelf lists. SQLiteOpenHelper calls
 * onCreate once, when the database file is new. Every statement uses "if not exists", so running
 * it again leaves existing tables alone. onUpgrade is empty, so raising DB_VERSION changes nothing
 * in an existing database.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CRDBOpenHelper extends SQLiteOpenHelper {
	private final static String APP_DB_NAME = "ahr.sqlite";
	private final static int DB_VERSION = 1;


	public CRDBOpenHelper(Context context) {
		super(context, APP_DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "";

		sql = "create table if not exists mst_asset_file (Id integer primary key, Filename text, LastUpdate text, LocalUpdate text);";
		db.execSQL(sql);
		
		sql = "create table if not exists mst_asset (Id integer primary key, Encoding text, Ext text, Hash text, Size integer, Status integer);";
		db.execSQL(sql);
		sql = "create table if not exists mst_asset_zipfile (Id integer primary key, AssetId integer, Localize text, Number integer, Name text, Description text, Filename text, Ext text, MainFrame integer, Thumbnail text, Repeat integer, Next integer, Camera0 real, Camera1 real, Camera2 real, Camera3 real, Camera4 real, Camera5 real, option integer);";
		db.execSQL(sql);
		// One row per content item. NewFlag defaults to 1 for rows inserted without it, and up to
		// four product pictures are kept in separate columns.
		sql = "create table if not exists mst_asset_item_list (Id integer primary key, CategoryId integer, AssetId integer, LastUpdate text, Name text, ProductId text, Description text, ProviderId integer, Since text, Tag text, ThumbnailAssetId integer, Price text, VersionSinceAvailable text, NewFlag integer default 1, ProviderName text, ContactProviderName text, ProductPicture01 integer, ProductPicture02 integer, ProductPicture03 integer, ProductPicture04 integer);";
		db.execSQL(sql);
		// Has no primary key, so nothing stops two rows with the same Name.
		sql = "create table if not exists tbl_timestamps (Name text, SkipCount integer, Date text);";
		db.execSQL(sql);
		// Holds up to nine content ids per row, in fixed columns.
		sql = "create table if not exists tbl_recommend_list (Id integer primary key, LastUpdate text, Since text, ContentCategoryId integer, ContentId1 integer, ContentId2 integer, ContentId3 integer, ContentId4 integer, ContentId5 integer, ContentId6 integer, ContentId7 integer, ContentId8 integer, ContentId9 integer);";
		db.execSQL(sql);
		
		// 所持フィギュア
		sql = "create table if not exists tbl_figure_list (_id integer primary key, modelId integer, position integer, motionId integer, motionIndex integer, motionNumber integer, pivotX real, pivotY real, bg text, bgm text, cameraState0 real,cameraState1 real, cameraState2 real, cameraState3 real, cameraState4 real, cameraState5 real, LastUpdate text);";
		db.execSQL(sql);

		// 所持棚
		sql = "create table if not exists tbl_shelf_list (_id integer primary key, shelfId integer, position integer);";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
