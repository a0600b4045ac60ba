/*
 * Main activity that runs the app's startup and in-app billing. On a normal launch it first asks
 * for agreement once, then chains server calls: getSetting, registerDevice, an optional survey
 * post followed by the owned item list, and then content list downloads by category. After the
 * last category it queues any missing extra assets, lets the splash finish, and swaps in the model
 * rack fragment. Static fields such as instance, serverSetting, androidId and servey hold state
 * for other classes. After device registration it binds the billing service, and purchase results
 * come back through onActivityResult with request code 1001.
 */
package jp.co.ixmevo.AhR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AhR extends Activity implements CRServerConnector.ServerConnectorInterface, CRSplashFragment.Interface, CRRegisterFragment.Interface, CRContentListLoader.CRContentListLoaderInterface, CRAssetLoader.CRAssetLoaderInterface {
    /**
     * Fragment that gets the purchase result. buyItem sets it once the purchase screen has
     * started, and onActivityResult reports to it for request code 1001.
     */
    private CRBaseFragment callbackActivityResult;
    /**
     * Read from Settings.Secure in initLogin before getSetting starts, so it is set by the time
     * the registerDevice step sends it.
     */
    public static String androidId;
    /**
     * Parsed from the getSetting response in serverConnectorOnFinished. prepareExtraResource and
     * setCampaignImage read its IDs, so they must only run after that response has arrived.
     */
    public static CRLocalCache.CRServerSetting serverSetting;
    public static boolean isDevelop() {
        // Constant false, so every isDevelop branch in this class takes its release value.
        return false;
    }

    // パスワード
    public static String defaultPassword()
    {
        return CREncrypt.decode("");
    }

    // バージョン
    public static String versionSinceAvailable()
    {
        // Develop builds report a fixed high version. Otherwise the value comes from the local
        // cache.
        if (isDevelop()) {
            return "888.888.888.888";
        } else {
            return CRLocalCache.instance().VersionSinceAvailable();
        }
    }

    // 設定ファイル名
    public static String settingJsonName()
    {
        return "ahr_setting.json";
    }

    // ホスト名（サーバのURL）
    public static String hostName()
    {
        // 設定があればそのホスト（host:port）に接続する
        String host = System.getProperty("ahr.host");
        if (host != null) {
            return host;
        }
        if (isDevelop()) {
            return CREncrypt.decode("");
        } else {
            return CREncrypt.decode("");
        }
    }

    // コンテナ名
    public static String containerName()
    {
        return "assets";
    }

    // ユーザーアカウントの名前
    public static String accountName()
    {
        if (isDevelop()) {
            return "ahr";
        } else {
            return "ahrcontent";
        }
    }

    public static String accessKey()
    {
        if (isDevelop()) {
            return CREncrypt.decode("");
        } else {
            return CREncrypt.decode("");
        }
    }

    /**
     * Scales by the display density and truncates toward zero. At density 2.0, 10 dp gives 20 px;
     * at density 1.5, 3 dp gives 4.5, which becomes 4.
     */
    public static int dp2px(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    private CRSplashFragment splash;
    private CRRegisterFragment register;
    /**
     * Becomes true once the splash reports finished. After that, initLogin skips the whole server
     * chain and shows the model rack directly.
     */
    private boolean initSplashed = false;
    /**
     * Created on first use and reused for every category. didDownloadedContentList reads its
     * category field to decide which category comes next.
     */
    private CRContentListLoader loader = null;
    /**
     * One loader receives every download queued by prepareExtraResource, so the assetLoader
     * callback can ask it whether the reported asset was the last one still processing.
     */
    private CRAssetLoader assetLoader;
    private CRModelRackFragment modelRack = null;

    // モード
    public final static String EXTRA_LAUNCH_MODE = "launch_mode";

    /**
     * Set to the newest activity in onCreate so other classes can reach it statically.
     */
    public static AhR instance;

    // リクエストコード
    public static final int REQUEST_3DVIEW              = 0;
    /**
     * Each request code is one more than the previous. Billing uses the separate value 1001, which
     * buyItem and onActivityResult share.
     */
    public static final int REQUEST_RACK                = REQUEST_3DVIEW+1;

    /**
     * When this is non-null at the moment device registration completes, the answers are posted
     * and the owned item list is fetched before content loading starts.
     */
    public static CRRegisterFragment.CRServey servey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AhR.instance = this;

        // Without the extra the mode stays 0, which is the normal startup. Any other value opens
        // the shop fragment directly, with no agreement screen and no login chain.
        int launch_mode = 0;
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            launch_mode = extra.getInt(AhR.EXTRA_LAUNCH_MODE, 0);
        }

        LoaderManager.LoaderCallbacks<String> cb = new LoaderManager.LoaderCallbacks<String>() {
            @Override
            public Loader<String> onCreateLoader(int id, Bundle args) {
                return null;
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String data) {

            }

            @Override
            public void onLoaderReset(Loader<String> loader) {

            }

        };
        getLoaderManager().initLoader(0, null, cb);

        // The static context must be set before prepareExtraResource starts any asset download.
        CRAssetLoader.context = getApplicationContext();

        Logger.d("onCreate", "savedInstanceState=" + savedInstanceState);

        if (launch_mode == 0) {
            String verString = "ver." + CRLocalCache.getVersionName(getApplicationContext());
            Toast.makeText(this, verString, Toast.LENGTH_SHORT).show();
            CRModelRackFragment.initPupupBanner = false;

            // On first launch the agreement_v2 flag is absent, so the register fragment is shown.
            // Its done callback records the agreement and then continues into initLogin.
            if (isNeedAgreement()) {
                register = new CRRegisterFragment();
                register.delegate = this;
                setFragment(register);
            } else {
                initLogin();
            }
        } else {
            setFragment(new CRShopFragment());
        }
    }

    private void initLogin() {
        // The cache root and database are set up before the splash and the server chain start,
        // because the content loading that follows reads and writes CRLocalCache.
        if (!initSplashed) {
            CRServerConnector.clean();
            CRLocalCache.instance().setRootPath(getFilesDir().getPath());
            CRLocalCache.instance().createDB(getApplicationContext());

            splash = new CRSplashFragment();
            splash.delegate = this;
            setFragment(splash);

            AhR.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            CRServerConnector connector = new CRServerConnector(getApplicationContext(), this);
            showText(getString(R.string.util_now_login));
            connector.getSetting();
        } else {
            modelRack = new CRModelRackFragment();
            setFragment(modelRack);
        }
    }

    /**
     * commitAllowingStateLoss lets the swap go through even if the activity state was already
     * saved, for example when a server callback arrives while the app is in the background. In
     * that case the change can be lost on restore.
     */
    private void setFragment(CRBaseFragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    private boolean isNeedAgreement() {
        Context ctx = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key reads as false, so agreement is needed until setAgreemented has stored
        // true.
        boolean val = sp.getBoolean("agreement_v2", false);
        return !val;
    }

    private void setAgreemented() {
        Context ctx = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the flag is on disk before initLogin runs.
        sp.edit().putBoolean("agreement_v2", true).commit();
    }

    @Override
    public void serverConnectorOnConnected(int method, String uri) {
    }

    /**
     * Acts as the step machine for the login chain. Each successful method starts the next request
     * with a fresh connector. A status other than 200 or 201, a null setting, or a missing JSON
     * field throws, and the catch shows the retry dialog.
     */
    @Override
    public void serverConnectorOnFinished(int method, int statusCode, String content, String xmsdate) {
        try {
            if (statusCode != 200 && statusCode != 201) {
                throw new Exception("server error / status code=" + statusCode + "/ method = " + method) ;
            }
            if (CRServerConnector.ServerConnectorMethodGetSetting == method) {
                CRServerConnector connector = new CRServerConnector(getApplicationContext(), this);
                Gson gson=new Gson();
                // Gson yields null for empty content. That case is turned into an exception so the
                // user gets the retry dialog.
                CRLocalCache.CRServerSetting setting = gson.fromJson(content, CRLocalCache.CRServerSetting.class);
                if (setting != null) {
                    serverSetting = setting;
                } else {
                    Logger.d("CRServerSetting is null !!");
                    throw new Exception("server settings are empty");
                }

                connector.registerDevice(AhR.androidId);
            } else if (CRServerConnector.ServerConnectorMethodRegisterDevice == method) {
                // getString and getInt throw JSONException when Id, UserId, PublicUserId or
                // CurrentKey is missing. The outer catch then offers a retry.
                JSONObject j = new JSONObject(content);
                CRServerConnector.Server.defaultServer().deviceId = j.getString("Id");
                CRServerConnector.Server.defaultServer().userId = j.getInt("UserId");
                CRServerConnector.Server.defaultServer().publicId = j.getInt("PublicUserId");
                CRServerConnector.Server.setCurrentKey(j.getString("CurrentKey"));

                if (servey != null) {
                    CRServerConnector connector = new CRServerConnector(getApplicationContext(), this);
                    connector.postServey(servey.Gender, servey.Age, servey.Area);
                } else
                {
                    // Without survey answers, content loading starts at once with the asset set
                    // category.
                    setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_ASSET_SET);
                }
                // The billing binding is made here, after registration. billingService stays null
                // until onServiceConnected runs asynchronously, so the billing methods below only
                // work after that.
                initConnectToPaymentService();
            }
            else if(CRServerConnector.ServerConnectorMethodPostSurvey == method){
                CRServerConnector connector = new CRServerConnector(getApplicationContext(), this);
                // Passing null asks for the owned item list; its completion branch below starts
                // content loading.
                connector.getOwnedItemList(null);
            }
            else if(CRServerConnector.ServerConnectorMethodGetOwnedItemList == method){
                setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_ASSET_SET);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showTryAgainDialog();
        }
    }

    @Override
    public void serverConnectorOnFail(int method, Exception e) {
        Logger.d("AhR", "error & try again");
        e.printStackTrace();
        showTryAgainDialog();
    }

    private void showText(String s) {
        if (splash != null) {
            splash.setText(s);
        }
    }

    /**
     * The dialog has only a retry button. Retrying restarts from getSetting, so the whole chain
     * runs again, including registerDevice. Each new failure opens another dialog.
     */
    private void showTryAgainDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.util_please_retry))
                .setPositiveButton(getString(R.string.util_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CRServerConnector connector = new CRServerConnector(AhR.this, AhR.this);
                        connector.getSetting();
                        showText(getString(R.string.util_now_login));
                    }
                })
                .show();
    }

    private void setUpWithCategory(int category) {
        // Shows the loading text on the splash if one exists. The same loader is reused, so its
        // category field tracks the current step.
        showText(getString(R.string.util_now_loading));
        if (loader == null) {
            loader = new CRContentListLoader(this);
        }
        loader.startSetUpWithCategory(this, category, false);
    }

    private void setCampaignImage() {
        if (splash != null) {
            // The banner is read from the local cache by asset ID. This runs at the end of every
            // prepareExtraResource pass, so the banner appears once it has been downloaded.
            Bitmap bmp = CRLocalCache.instance().imageWithAssetId(getApplicationContext(), serverSetting.ID_SPLASH_BANNER, 1);
            splash.showCampaignImage(bmp);
        }
    }

    /**
     * Queues a download for each required asset that is not cached yet and returns true if
     * anything was queued. The assetLoader callback then runs this again, and a pass that queues
     * nothing returns false so the splash can finish. For example, pass one queues the banner and
     * popup and returns true; once the last of them finishes, pass two finds both cached and
     * returns false.
     */
    private boolean prepareExtraResource() {
        boolean needDownload = false;

        if (assetLoader == null) {
            assetLoader = new CRAssetLoader();
        }
        // スプラッシュの背景が必要
        if (serverSetting.ID_SPLASH_BANNER > 0 && CRLocalCache.instance().isDownloadedWithAssetId(serverSetting.ID_SPLASH_BANNER) == false) {
            assetLoader.downloadWithAssetId(serverSetting.ID_SPLASH_BANNER, 2, this);
            needDownload = true;
        }

        // ポップアップイメージが必要
        if (serverSetting.ID_POPUP_IMAGE > 0 && CRLocalCache.instance().isDownloadedWithAssetId(serverSetting.ID_POPUP_IMAGE) == false) {
            assetLoader.downloadWithAssetId(serverSetting.ID_POPUP_IMAGE, 2, this);
            needDownload = true;
        }

        // ショップセルの背景が必要
        if (serverSetting.ID_SHOP_CELLBG > 0 && CRLocalCache.instance().isDownloadedWithAssetId(serverSetting.ID_SHOP_CELLBG) == false) {
            assetLoader.downloadWithAssetId(serverSetting.ID_SHOP_CELLBG, 2, this);
            needDownload = true;
        }

        // プレビューモデルが必要
        if (serverSetting.ID_PREVIEW_MODEL > 0 && CRLocalCache.instance().isDownloadedWithAssetId(serverSetting.ID_PREVIEW_MODEL) == false) {
            assetLoader.downloadWithAssetId(serverSetting.ID_PREVIEW_MODEL, 2, this);
            needDownload = true;
        }

        // Every AR marker tagged "default" has to be on the device, not just the marker for the
        // launch tag.
        List<CRLocalCache.CRContentCategory> markers = CRLocalCache.instance().assetIdsWithTag("default", CRContentListLoader.SHOP_CATEGORY_ARMARKER);
        // 存在するマーカーをチェック
        for (CRLocalCache.CRContentCategory i : markers) {
            if (CRLocalCache.instance().isDownloadedWithAssetId(i.AssetId) == false) {
                assetLoader.downloadWithAssetId(i.AssetId, 2, this);
                needDownload = true;
            }
        }


        // デフォルトモデルと、対応するアセットが必要
        String tag = serverSetting.TAG_LAUNCH_INSTALL;
        CRLocalCache.CRContentCategory markerContent = CRLocalCache.instance().assetIdWithTag(tag, CRContentListLoader.SHOP_CATEGORY_ARMARKER);
        if (markerContent != null) {
            if (CRLocalCache.instance().isDownloadedWithAssetId(markerContent.AssetId) == false) {
                assetLoader.downloadWithAssetId(markerContent.AssetId, 2, this);
                needDownload = true;
            }
        }

        CRLocalCache.CRContentCategory content = CRLocalCache.instance().contentWithTag(tag);
        // If the tagged content exists but is not downloaded, only it is queued. If the content is
        // missing or already cached, the campaign info for the tag is checked instead, and its
        // model, motion, background and sound assets are queued one by one.
        if (content != null && CRLocalCache.instance().isDownloadedWithAssetId(content.AssetId) == false) {
            assetLoader.downloadWithAssetId(content.AssetId, 2, this);
            needDownload = true;
        } else {
            CRLocalCache.CRCampaignInfo info = CRLocalCache.instance().assetSetInfoWithTag(tag, getApplicationContext());
            if (info != null) {
                if (CRLocalCache.instance().isDownloadedWithAssetId(info.modelId) == false) {
                    assetLoader.downloadWithAssetId(info.modelId, 2, this);
                    needDownload = true;
                }

                if (CRLocalCache.instance().isDownloadedWithAssetId(info.motionId) == false) {
                    assetLoader.downloadWithAssetId(info.motionId, 2, this);
                    needDownload = true;
                }

                if (CRLocalCache.instance().isDownloadedWithAssetId(info.bgId) == false) {
                    assetLoader.downloadWithAssetId(info.bgId, 2, this);
                    needDownload = true;
                }

                if (CRLocalCache.instance().isDownloadedWithAssetId(info.soundId) == false) {
                    assetLoader.downloadWithAssetId(info.soundId, 2, this);
                    needDownload = true;
                }
            }
        }

        setCampaignImage();
        return needDownload;
    }

    @Override
    public void didDownloadedContentList(boolean dataChanged, boolean error) {
        // Categories load in a fixed chain: asset set, AR marker, shelf, model, motion, then BG.
        // Any other category, which after BG is BG itself, leads to prepareExtraResource.
        // dataChanged and error are not checked, so a failed list still moves the chain forward.
        if (loader.category == CRContentListLoader.SHOP_CATEGORY_ASSET_SET) {
            setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_ARMARKER);
        } else if (loader.category == CRContentListLoader.SHOP_CATEGORY_ARMARKER) {
            setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_SHELF);
        } else if (loader.category == CRContentListLoader.SHOP_CATEGORY_SHELF) {
            setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_MODEL);
        } else if (loader.category == CRContentListLoader.SHOP_CATEGORY_MODEL) {
            setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_MOTION);
        } else if (loader.category == CRContentListLoader.SHOP_CATEGORY_MOTION) {
            setUpWithCategory(CRContentListLoader.SHOP_CATEGORY_BG);
        } else {
            if (prepareExtraResource() == false) {
                showText(getString(R.string.util_now_loaded));
                // Only reached when nothing new was queued. Otherwise the assetLoader callback
                // finishes the splash later.
                splash.canFinish();
            }
        }
    }

    @Override
    public void didDownloadedThumbnail(int thumnailId, boolean error) {
    }

    @Override
    public void assetLoader(CRAssetLoader sender, int assetId, int state) {
        // Only the report for the last processing asset counts. On success, prepareExtraResource
        // runs again to pick up anything still missing; on failure, the splash finishes with the
        // error text and nothing is retried.
        if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFinished == state) {
            if (prepareExtraResource() == false) {
                showText(getString(R.string.util_now_loaded));
                splash.canFinish();
            }
        } else if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFailed == state) {
            showText(getString(R.string.util_now_loaded_with_error));
            splash.canFinish();
        }
    }

    @Override
    public void finished(CRSplashFragment sender) {
        // Marked before the swap so that later calls to initLogin go straight to the model rack.
        this.initSplashed = true;
        modelRack = new CRModelRackFragment();
        setFragment(modelRack);
        showText(null);
    }

    @Override
    public void done(CRRegisterFragment sender) {
        // The agreement is stored before login starts, so later launches skip the register
        // fragment.
        setAgreemented();
        initLogin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v("result", "requestCode = " + requestCode + ", resultCode = " + resultCode);

        // 1001 is the request code buyItem uses. A missing RESPONSE_CODE extra reads as 0, which
        // equals BILLING_RESPONSE_RESULT_OK.
        if (requestCode == 1001)
        {
            int bill_response_result = data.getIntExtra("RESPONSE_CODE", 0);
            if (bill_response_result == BILLING_RESPONSE_RESULT_OK)
            {
                try {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                    // The callback receives null with the response code when the intent has no
                    // purchase data or when that data fails to parse.
                    if(purchaseData == null){
                        callbackActivityResult.callbackJ(null,bill_response_result);
                    }
                    else{
                        JSONObject jo = new JSONObject(purchaseData);
                        Logger.v("result", "orderId = " + jo.getString("orderId"));
                        Logger.v("result", "packageName = " + jo.getString("packageName"));
                        Logger.v("result", "productId = " + jo.getString("productId"));
                        Logger.v("result", "purchaseTime = " + jo.getString("purchaseTime"));
                        Logger.v("result", "purchaseState = " + jo.getString("purchaseState"));
                        Logger.v("result", "developerPayload = " + jo.getString("developerPayload"));
                        Logger.v("result", "purchaseToken = " + jo.getString("purchaseToken"));
                        callbackActivityResult.callbackJ(jo, BILLING_RESPONSE_RESULT_OK);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackActivityResult.callbackJ(null,bill_response_result);
                }
            }
            else{
                callbackActivityResult.callbackJ(null,bill_response_result);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // serviceBound is only set by initConnectToPaymentService, so unbinding happens only if a
        // bind was requested.
        if (serviceConnection != null && serviceBound)
        {
            unbindService(serviceConnection);
        }
    }
    /* Payment関係----------- */
    private IInAppBillingService billingService = null;
    private boolean serviceBound = false;

    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Converts the binder into the billing interface. It is reset to null on disconnect,
            // and the billing methods call it directly inside their try blocks.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }
    };


    /**
     * Response codes compared with RESPONSE_CODE in the billing bundles. Only the OK value is
     * tested in this class.
     */
    public final static Integer BILLING_RESPONSE_RESULT_OK = 0;
    public final static Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public final static Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static Integer BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private void initConnectToPaymentService() {
        // The intent is limited to the package set on it, and BIND_AUTO_CREATE starts the service
        // if needed. Completion arrives later in serviceConnection.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * アプリ内課金で利用する、商品情報をサーバーから一括取得する（表示に利用する）
     */
    public void loadProductList(ArrayList<String> request_id_list, CRBaseFragment callback)
    {
        // Asks billing API version 3 for "inapp" details. Each row is logged and its price is
        // saved in the local cache under its productId, then the callback gets the full list. If
        // the response is not OK, the callback is not called. An exception sends null with the
        // last code read.
        int iReturnCode = BILLING_RESPONSE_RESULT_OK;
        try
        {
            Bundle query_bundle = new Bundle();
            query_bundle.putStringArrayList("ITEM_ID_LIST", request_id_list);

            Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", query_bundle);

            iReturnCode = skuDetails.getInt("RESPONSE_CODE");
            if (iReturnCode == BILLING_RESPONSE_RESULT_OK)
            {
                ArrayList<String> response_list = skuDetails.getStringArrayList("DETAILS_LIST");
                for(String row : response_list)
                {
                    try {
                        JSONObject jo = new JSONObject(row);
                        Logger.v("result", "productId = " + jo.getString("productId"));
                        Logger.v("result", "type = " + jo.getString("type"));
                        Logger.v("result", "price = " + jo.getString("price"));
                        Logger.v("result", "title = " + jo.getString("title"));
                        Logger.v("result", "description = " + jo.getString("description"));
                        // A JSON error in one row only skips that row's logging and price. The
                        // remaining rows are still processed.
                        CRLocalCache.instance().savePriceInContentCategory(jo.getString("price"), jo.getString("productId"));
                    } catch (JSONException ex) {
                        Logger.d("" + ex);
                    }
                }
                callback.callbackJArray(response_list, iReturnCode);
            }

        } catch(Exception e)
        {
            Logger.d("" + e);
            callback.callbackJArray(null, iReturnCode);
        }
    }

    /**
     * アイテムを購入する
     */
    public int buyItem(String productId, String developerPayload, CRBaseFragment callback)
    {
        // Stays -1 if an exception happens before the bundle's response code is read, so callers
        // can tell that case apart from real codes.
        int response_code = -1;
        try
        {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", developerPayload);
            response_code = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response_code == BILLING_RESPONSE_RESULT_OK)
            {
                // The purchase screen is launched with request code 1001. The callback is stored
                // right after; the result is delivered later through onActivityResult, by which
                // time the field is already set.
                PendingIntent pending_intent = buyIntentBundle.getParcelable("BUY_INTENT");

                // request_codeは任意の整数
                startIntentSenderForResult(pending_intent.getIntentSender(), 1001, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                callbackActivityResult = callback;
            }
        }
        catch(Exception e)
        {
            Logger.d("" + e);
        }
        return response_code;
    }

    /**
     * 課金API用のIDを作成する
     */
    public String createDeveloperPayload()
    {
        // 課金用のパラメーター。
        Random rand = new Random();
        // Joins a random number from 0 to 9999998 with the current milliseconds and Base64-encodes
        // the result without line breaks. For example, "42.1000" encodes to "NDIuMTAwMA==".
        String random = "" + rand.nextInt(9999999);
        // 発行したユニーク番号を、 現在時刻と組み合わせてbase64向けの文字列を生成。
        String str = random + "." + System.currentTimeMillis();
        byte[] buf = Base64.encode(str.getBytes(), Base64.NO_WRAP);
        return (new String(buf));
    }

    /**
     * 現在購入済のアイテムを取得し、コールバックに渡す
     */
    public void loadBillingHistory(CRBaseFragment callback)
    {
        try
        {
            // Lists owned "inapp" purchases, logs each one and passes the raw JSON strings to the
            // callback. A JSON error in any row leaves the loop, and the catch sends null with 0.
            // A response other than OK sends nothing.
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK )
            {
                ArrayList<String> data_list = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for(String row : data_list)
                {
                    JSONObject jo = new JSONObject(row);
                    Logger.v("result", "orderId = " + jo.getString("orderId"));
                    Logger.v("result", "packageName = " + jo.getString("packageName"));
                    Logger.v("result", "productId = " + jo.getString("productId"));
                    Logger.v("result", "purchaseTime = " + jo.getString("purchaseTime"));
                    Logger.v("result", "purchaseState = " + jo.getString("purchaseState"));
                    Logger.v("result", "developerPayload = " + jo.getString("developerPayload"));
                    Logger.v("result", "purchaseToken = " + jo.getString("purchaseToken"));
                }
                callback.callbackJArray(data_list, response);
            }

        }
        catch(Exception e)
        {
            Logger.d("" + e);
            callback.callbackJArray(null, 0);
        }
    }

    /**
     * 購入状態が0以外のアイテムを、サーバーとローカルキャッシュから削除する
     */
    private boolean removeCanceledItems()
    {
        try
        {
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK )
            {
                ArrayList<String> data_list = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Each row is logged and its purchaseState is checked. The same parse rules as
                // loadBillingHistory apply, so one bad row stops the loop.
                for(String row : data_list)
                {
                    JSONObject jo = new JSONObject(row);
                    Logger.v("result", "orderId = " + jo.getString("orderId"));
                    Logger.v("result", "packageName = " + jo.getString("packageName"));
                    Logger.v("result", "productId = " + jo.getString("productId"));
                    Logger.v("result", "purchaseTime = " + jo.getString("purchaseTime"));
                    Logger.v("result", "purchaseState = " + jo.getString("purchaseState"));
                    Logger.v("result", "developerPayload = " + jo.getString("developerPayload"));
                    Logger.v("result", "purchaseToken = " + jo.getString("purchaseToken"));
                    String purchaseState = jo.getString("purchaseState");
                    // Any state other than "0" counts as no longer owned; for example, a state of
                    // "1" is removed.
                    if(!purchaseState.equalsIgnoreCase("0")){
                        CRLocalCache.CRContentCategory content = CRLocalCache.instance().assetIdWithProductId(jo.getString("productId"));
                        if (content != null) {
                            CRLocalCache cachdb = CRLocalCache.instance();
                            // Removal happens only when the asset is cached locally. Then the item
                            // is removed on the server by content.Id, and the local asset by
                            // content.AssetId.
                            if (cachdb.isDownloadedWithAssetId(content.AssetId)) {
                                CRServerConnector connector = new CRServerConnector(getApplicationContext(), this);
                                connector.removeItem(content.Id);
                                CRLocalCache.instance().removeAssetId(content.AssetId);
                            }
                        }
                    }
                }
                return false;
            }

        }
        catch(Exception e)
        {
            Logger.d("" + e);
        }
        return false;
    }
}
