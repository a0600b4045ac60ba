/*
 * Sends HTTP requests to one API host on a loader's background thread and reports each request's
 * progress to a delegate through a static Handler. Each public request method stores which
 * operation is running in serverMethod, builds a URL and an optional form body, then creates an
 * ActiveServerWorker and calls forceLoad. The worker picks POST, DELETE or GET (with or without
 * If-Modified-Since) and signs requests through the shared Server singleton. It posts a
 * "connected" message before executing, then either a "finished" message with status, body and
 * X-ELUE-Date header, or a "fail" message carrying the exception. The worker reads serverMethod
 * from its connector when it builds each message, so every message carries the method most
 * recently set on that connector.
 */
package jp.co.ixmevo.AhR;

import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("SimpleDateFormat")
public class CRServerConnector {
	/**
	 * Milliseconds, used as both the connection timeout and the socket read timeout for every
	 * request kind.
	 */
	private static final int TIME_OUT = 30000;
	/**
	 * Operation codes stored in serverMethod and passed back as the method argument of every
	 * callback, so one delegate can tell replies apart.
	 */
	public static final int ServerConnectorMethodRegisterDevice = 1;
	public static final int ServerConnectorMethodRequestContentList = 2;
	public static final int ServerConnectorMethodGetOwnedItemList = 3;
	public static final int ServerConnectorMethodGetAsset = 4;
	public static final int ServerConnectorMethodBuyItem=5;
	public static final int ServerConnectorMethodRemoveItem=6;
	public static final int ServerConnectorMethodGetSetting=7;
	public static final int ServerConnectorMethodPostSurvey=8;
	
	/**
	 * Read once when the class initialises; HOST_ROOT is also the prefix that relativePath strips
	 * before signing.
	 */
	private static String HOST=AhR.hostName();
	public static String HOST_ROOT="https://"+HOST;
	private static String APIROOT="https://"+HOST+"/api/";
	private Context context;
	/**
	 * Created without a Looper, so it delivers on the thread that initialised this class. msg.what
	 * -1 means fail, 0 means connected and 1 means finished; any other value is ignored. Each
	 * message carries its own delegate in NetData, so one handler serves every connector.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			synchronized(this){
				NetData netData=(NetData)msg.obj;
				switch(msg.what){
				case -1:
					netData.delegate.serverConnectorOnFail(netData.method, netData.e);
					break;
				case 0:
					netData.delegate.serverConnectorOnConnected(netData.method, netData.url);
					break;
				case 1:
					netData.delegate.serverConnectorOnFinished(netData.method, netData.statusCode, netData.json,netData.xdate);
					break;
				}
			}

		}

	};
	/**
	 * Replaced on each request call; only the latest worker stays referenced.
	 */
	private ActiveServerWorker asyncWorker;
	private ServerConnectorInterface delegate;
	private int serverMethod;
	
	/**
	 * For each request the delegate gets serverConnectorOnConnected first, then exactly one of
	 * onFinished or onFail, unless the request throws before the first message is built.
	 */
	public interface ServerConnectorInterface {
		void serverConnectorOnFinished(int method,int statusCode,String json,String xdate);
		void serverConnectorOnFail(int method,Exception e);
		void serverConnectorOnConnected(int method,String url);
	}
	public CRServerConnector(Context c,ServerConnectorInterface d){
		super();
		context=c;
		delegate=d;
	}
	
	public String relativePath(String url){
		
		String res=null;
		try {
			res=url.replace(HOST_ROOT, "");
			int i=res.indexOf("?");
			if(i>0){
				res=res.substring(0,i);
			}
		
			Logger.d("relativePath=", res);
		} catch (Exception e) {
			e.printStackTrace();
			res=null;
		}
		return res;
	}
	
	/**
	 * Each constructor fills only the fields for one message kind; the rest keep their defaults,
	 * such as statusCode 0 and json null on a failure.
	 */
	public class NetData {
		public NetData(ServerConnectorInterface delegate,int code,int method,String json,String xdate){
			this.statusCode=code;
			this.method=method;
			this.json=json;
			this.delegate=delegate;
			this.xdate=xdate;
		}
		public NetData(ServerConnectorInterface delegate,int method,Exception e){
			this.method=method;
			this.e=e;
			this.delegate=delegate;
		}
		public NetData(ServerConnectorInterface delegate,int method,String url){
			this.method=method;
			this.url=url;
			this.delegate=delegate;
		}
		public int statusCode=0;
		public int method=0;
		public String json=null;
		public String url=null;
		public ServerConnectorInterface delegate=null;
		public String xdate=null;
		public Exception e;
	}

	/**
	 * The constructor picks the request kind: a String body means POST, a Date means GET with
	 * If-Modified-Since, and a boolean means GET with optional signing. DELETE is reached only by
	 * setting httpMethod after construction, as removeItem does.
	 */
	public class ActiveServerWorker extends AsyncTaskLoader<String>{
		private String url;
		private String body;
		private Date since;
		public int httpMethod;
		private boolean useAuth=true;
		public final static int POST_METHOD=1;
		public final static int GET_METHOD=2;
		public final static int DELETE_METHOD=3;
		
		public ActiveServerWorker(Context context, String url, String json) {
			super(context);
			this.url=url;
			this.body=json;
			this.httpMethod=POST_METHOD;
			this.since=null;
			this.useAuth=true;
		}
		/**
		 * With a null Date, loadInBackground falls back to a signed GET with no If-Modified-Since
		 * header.
		 */
		public ActiveServerWorker(Context context, String url, Date d) {
			super(context);
			this.url=url;
			this.httpMethod=GET_METHOD;
			this.since=d;
			this.useAuth=true;
		}
		public ActiveServerWorker(Context context, String url,boolean auth) {
			super(context);
			this.url=url;
			this.httpMethod=GET_METHOD;
			this.since=null;
			this.useAuth=auth;
		}
		/**
		 * POST is always signed, whatever useAuth holds. Returns the response body, or null after
		 * any exception.
		 */
		private String sendPostRequest(String url,String body) {
			String response = null;
			try {
				Logger.d("url=", url);
				HttpPost httpPost = new HttpPost(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
				// The signature covers only the path without host or query, plus the method name,
				// so query parameters do not change it.
				String relURI=relativePath(url);
				String auth=Server.authorizationHeader(relURI, "POST");
				
				httpPost.setHeader("Authorization", auth);
				httpPost.setHeader("content-type","application/x-www-form-urlencoded");
				
				Logger.d("body=", body);
				StringEntity se = new StringEntity(body);
				httpPost.setEntity(se);
				// Sent before execute, so the delegate sees "connected" even when the request then
				// fails and onFail follows.
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, url);
				msg2.what=0;
				handler.sendMessage(msg2);
				HttpResponse httpResponse = client.execute(httpPost);

				int status = httpResponse.getStatusLine().getStatusCode();
				Log.d("status=", status+"");
				String res = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				Log.d("response=", res);
				response=res;

				// Header names are compared case-sensitively; if the header repeats, the last
				// value wins, and xdate stays null when it is absent.
				Header[] headers=httpResponse.getAllHeaders();
				String xdate=null;
				for(int i=0;i<headers.length;i++){
					Header hd=headers[i];
					Log.d("Header", "name="+hd.getName()+":val="+hd.getValue());
					if("X-ELUE-Date".equals(hd.getName())){
						xdate=hd.getValue();

					}
				}
				// Sent for every HTTP status, 4xx and 5xx included, so the delegate must check
				// statusCode itself.
				msg2= Message.obtain();
				msg2.obj=new NetData(delegate, status, serverMethod, res,xdate);
				msg2.what=1;
				handler.sendMessage(msg2);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, e);
				msg2.what=-1;
				handler.sendMessage(msg2);
			}
			return response;
		}
		private String sendDeleteRequest(String url) {
			String response = null;
			try {
				Logger.d("url=", url);
				HttpDelete httpDel = new HttpDelete(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
				// Unlike POST, DELETE is signed only when useAuth is true.
				if(useAuth){
					String relURI=relativePath(url);
					String auth=Server.authorizationHeader(relURI, "DELETE");
					httpDel.setHeader("Authorization", auth);
				}
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, url);
				msg2.what=0;
				handler.sendMessage(msg2);
				HttpResponse httpResponse = client.execute(httpDel);

				int status = httpResponse.getStatusLine().getStatusCode();
				Log.d("status=", status+"");
				String res = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				Log.d("response=", res);
				response=res;

				Header[] headers=httpResponse.getAllHeaders();
				String xdate=null;
				for(int i=0;i<headers.length;i++){
					Header hd=headers[i];
					Log.d("Header", "name="+hd.getName()+":val="+hd.getValue());
					if("X-ELUE-Date".equals(hd.getName())){
						xdate=hd.getValue();

					}
				}
				msg2= Message.obtain();
				msg2.obj=new NetData(delegate, status, serverMethod, res,xdate);
				msg2.what=1;
				handler.sendMessage(msg2);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, e);
				msg2.what=-1;
				handler.sendMessage(msg2);
			}
			return response;
		}
		/**
		 * The boolean overload serves both signed requests and getSetting's unsigned one.
		 */
		private String sendGetRequest(String url,boolean auth) {
			String response = null;
			try {
				Logger.d("url=", url);
				HttpGet httpGet = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
				if(auth){
					String relURI=relativePath(url);
					String auth2=Server.authorizationHeader(relURI, "GET");
					httpGet.setHeader("Authorization", auth2);
				}
				
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, url);
				msg2.what=0;
				handler.sendMessage(msg2);
				HttpResponse httpResponse = client.execute(httpGet);

				int status = httpResponse.getStatusLine().getStatusCode();
				Log.d("status=", status+"");
				String res = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				Log.d("response=", res);
				response=res;
				
				Header[] headers=httpResponse.getAllHeaders();
				String xdate=null;
				for(int i=0;i<headers.length;i++){
					Header hd=headers[i];
					Log.d("Header", "name="+hd.getName()+":val="+hd.getValue());
					if("X-ELUE-Date".equals(hd.getName())){
						xdate=hd.getValue();
					}
				}
				msg2= Message.obtain();
				msg2.obj=new NetData(delegate, status, serverMethod, res,xdate);
				msg2.what=1;
				handler.sendMessage(msg2);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, e);
				msg2.what=-1;
				handler.sendMessage(msg2);
			}
			return response;
		}
		@SuppressLint("SimpleDateFormat")
		private String sendGetRequest(String url,Date since) {
			String response = null;
			try {
				Logger.d("url=", url);
				HttpGet httpGet = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
				String relURI=relativePath(url);

				
				String auth=Server.authorizationHeader(relURI, "GET"); 

				
				httpGet.setHeader("Authorization", auth);
				// Locale.US keeps weekday and month names in English whatever the device language;
				// " GMT" is appended as literal text after formatting.
				final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss",Locale.US) ;
				Logger.d("since=",DATE_FORMAT.format(since)+" GMT");
				httpGet.setHeader("If-Modified-Since", DATE_FORMAT.format(since)+" GMT");

				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, url);
				msg2.what=0;
				handler.sendMessage(msg2);
				HttpResponse httpResponse = client.execute(httpGet);

				int status = httpResponse.getStatusLine().getStatusCode();
				Log.d("status=", status+"");
				// A 304 Not Modified carries no entity; it reads as an empty body.
				String res = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				Log.d("response=", res);
				response=res;

				Header[] headers=httpResponse.getAllHeaders();
				String xdate=null;
				for(int i=0;i<headers.length;i++){
					Header hd=headers[i];
					Log.d("Header", "name="+hd.getName()+":val="+hd.getValue());
					if("X-ELUE-Date".equals(hd.getName())){
						xdate=hd.getValue();

					}
				}
				msg2= Message.obtain();
				msg2.obj=new NetData(delegate, status, serverMethod, res,xdate);
				msg2.what=1;
				handler.sendMessage(msg2);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg2= Message.obtain();
				msg2.obj=new NetData(delegate, serverMethod, e);
				msg2.what=-1;
				handler.sendMessage(msg2);
			}
			return response;
		}
		@Override
		public String loadInBackground() {
			Logger.d("loadInBackground", url);
			if(POST_METHOD==httpMethod){
				return sendPostRequest(url,body);
			}else if(DELETE_METHOD==httpMethod){
				return this.sendDeleteRequest(url);
			}else if(GET_METHOD==httpMethod){
				if(since==null){
					return sendGetRequest(url,useAuth);
				}else{
					return sendGetRequest(url,since);
				}
			}
			// An httpMethod outside 1 to 3 sends nothing, and no callback is made.
			return null;
		}

	}
	public static String stringFromDate(Date date)  {
		// The seven digits are a fraction of a second, as the server writes them, so 45 ms formats
		// as ".0450000". dateFromString reads it back to the same millisecond.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000'",Locale.US);
		return df.format(date);
	}

	public static Date dateFromString(String s)throws ParseException{
		// Only the first three digits of the fraction, the milliseconds, are read.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.US);
		// "...:30.1234567" becomes "...:30.123", that is 123 ms. A string without a fraction does
		// not match the pattern and throws ParseException to the caller.
		return df.parse(s.replaceFirst("(\\.\\d{3})\\d+$", "$1"));
	}
	/**
	 * The Name value is URL-encoded here; the androidId is inserted as given. If anything in the
	 * try throws, it is only logged, and no request or callback follows.
	 */
	public void registerDevice(String androidId) {
		try {
			serverMethod=ServerConnectorMethodRegisterDevice;
			Logger.d("androidId", androidId);
			String DeviceName="android";
			
			String urlString =APIROOT+"devices";
			String body="AndroidId="+androidId+"&Name="+URLEncoder.encode(DeviceName,"utf-8");
			asyncWorker=new ActiveServerWorker(context, urlString, body);
			asyncWorker.forceLoad();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * For example categoryId 3, start 0 and count 20 give "contents?cid=3&st=0&ct=20". A null
	 * since sends a signed GET with no If-Modified-Since.
	 */
	public void requestContentList(int categoryId, int start,int count,Date since) {
		serverMethod=ServerConnectorMethodRequestContentList;

		String url=APIROOT+"contents?cid="+categoryId+"&st="+start+"&ct="+count;

		asyncWorker=new ActiveServerWorker(context, url, since);
		asyncWorker.forceLoad();
	}
	public void getOwnedItemList(Date since){
		serverMethod=ServerConnectorMethodGetOwnedItemList;
		String url=APIROOT+"owneditem";
		asyncWorker=new ActiveServerWorker(context, url, since);
		asyncWorker.forceLoad();
	}
	public void getAsset(int aId,Date since){
		serverMethod=ServerConnectorMethodGetAsset;
		String url=APIROOT+"assets/"+aId;
		asyncWorker=new ActiveServerWorker(context, url, since);
		asyncWorker.forceLoad();
	}
	/**
	 * Both buyItem overloads POST to the same owneditem path and differ only in whether Serial is
	 * in the body.
	 */
	public void buyItem(int cId){
		serverMethod=ServerConnectorMethodBuyItem;
		String url=APIROOT+"owneditem";
		String body="ContentId="+cId;
		asyncWorker=new ActiveServerWorker(context, url, body);
		asyncWorker.forceLoad();
	}
	public void buyItem(int cId,String serial){
		serverMethod=ServerConnectorMethodBuyItem;
		String url=APIROOT+"owneditem";
		String body="ContentId="+cId+"&Serial="+serial;
		asyncWorker=new ActiveServerWorker(context, url, body);
		asyncWorker.forceLoad();
	}
	public void removeItem(int cId){
		serverMethod=ServerConnectorMethodRemoveItem;
		// UserId is read from the Server singleton at call time. The query is stripped before
		// signing, so the signature covers only "/api/owneditem".
		String url=APIROOT+"owneditem?UserId="+Server.defaultServer().userId+"&ContentId="+cId;
		asyncWorker=new ActiveServerWorker(context, url, true);
		// Must be set before forceLoad, because loadInBackground reads httpMethod to choose the
		// request.
		asyncWorker.httpMethod=ActiveServerWorker.DELETE_METHOD;
		asyncWorker.forceLoad();
	}
	/**
	 * Fetches a file under /Content/ rather than /api/, and it is sent unsigned.
	 */
	public void getSetting(){
		serverMethod=ServerConnectorMethodGetSetting;
		String url=HOST_ROOT+"/Content/"+AhR.settingJsonName();
		asyncWorker=new ActiveServerWorker(context, url, false);
		asyncWorker.forceLoad();

	} 
	/**
	 * The city is URL-encoded because it is free text; if encoding fails, the exception is only
	 * logged and no request is sent.
	 */
	public void postServey(int genderId,int ageId,String city){
		try {
			serverMethod=ServerConnectorMethodPostSurvey;
			String url=APIROOT+"survey";
			String body="Gender="+genderId+"&Age="+ageId+"&Area="+URLEncoder.encode(city,"utf-8");
			asyncWorker=new ActiveServerWorker(context, url, body);
			asyncWorker.forceLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Drops the singleton, so the next defaultServer() call builds a fresh one with no key, userId
	 * 0 and deviceId null.
	 */
	public static void clean(){
		Server.defaultServer=null;
	}
	
	/**
	 * Process-wide holder of the signing key and user id that every worker reads when building an
	 * Authorization header.
	 */
	public static class Server{
		private static Server defaultServer=null;
		private ArrayList<CRServerConnector> serverConnectorArray=null;
		private CAuth cauth=null;
		public int publicId;
		public int userId;
		public String deviceId;
		
		/**
		 * Lazily creates the singleton on first use, and again after clean.
		 */
		public static Server defaultServer(){
			if(defaultServer==null){
				defaultServer=new Server();
			}
			return defaultServer;
		}
		public Server(){
			super();
			serverConnectorArray=new ArrayList<CRServerConnector>();
		}
		public void addConnector(CRServerConnector c){
			synchronized(serverConnectorArray){
				serverConnectorArray.add(c);
			}
		}
		/**
		 * The key arrives as Base64 without line breaks; malformed input makes Base64.decode throw
		 * IllegalArgumentException, and in that case the previous CAuth stays in place.
		 */
		public static void setCurrentKey(String b64Key){
			byte [] key = Base64.decode(b64Key, Base64.NO_WRAP);
			defaultServer().cauth=new CAuth(key);
		}
		/**
		 * If no key was set, a CAuth is created with a null key on first use and then reused. The
		 * userId passed to it is the singleton's current value, which is 0 until assigned.
		 */
		public static String authorizationHeader(String request,String method){
			if(defaultServer().cauth==null){
				defaultServer().cauth=new CAuth(null);
			}
			return defaultServer().cauth.authorizationHeader(request,defaultServer().userId ,method);
		}
	}
}
