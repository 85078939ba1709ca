/*
 * Builds a product catalog from XML, either from files found by AssetLoader or from a remote
 * config request, and leaves account features to subclasses. queryProducts() gathers request
 * parameters and starts at most one ConfigInfoTask, against the normal URL or, in test mode, the
 * test URL. onGotConfigInfo() parses the reply into a ProductCfg tagged "server" and passes it to
 * the onProductCfg() hook. Setting the TestMode property cancels any pending request and queries
 * again. Account methods return logged-out, empty or false defaults, and reportEvent() forwards to
 * the activity's analytics extension.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velmenex.mobile.util.ConfigInfoListener;
import com.velmenex.mobile.util.ConfigInfoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseGameCenter extends GameCenterFactory.DefaultGameCenter
		implements ConfigInfoListener {
	private static String TAG = "BaseGameCenter";

	/**
	 * One purchasable item; the typed fields hold known attributes and extras holds every
	 * attribute of its XML element by name.
	 */
	static class ProductConfig {
		public ProductConfig(String id, float price, float amount,
				String description) {
			this.id = id;
			this.price = price;
			this.amount = amount;
			this.description = description;
			payCode = "";
			quantity = 1.0f;
		}

		/**
		 * Parses price and amount with Float.valueOf, which throws NumberFormatException on an
		 * empty or non-numeric string.
		 */
		public ProductConfig(String id, String price, String amount,
				String description, String currency) {
			this.id = id;
			this.price = Float.valueOf(price);
			this.amount = Float.valueOf(amount);
			this.description = description;
			this.currency = currency;
			payCode = "";
			quantity = 1.0f;
		}

		public void put(String key, String value) {
			extras.put(key, value);
		}

		/**
		 * Returns the fallback only when the key is absent.
		 */
		public String get(String key, String value) {
			return extras.containsKey(key) ? extras.get(key) : value;
		}
		
		public String id = "";
		public float price = 0;
		public float amount = 0;
		public float quantity = 0;
		public String description = "";
		public String currency = "";
		public String payCode = "";
		public int priority = 0;
		public String ext1 = "";
		public String ext2 = "";
		public String url = "";
		public String image = "";
		public String name = "";
		public int itemCount = 1;
		public Map<String, String> extras = new HashMap<String, String>();
	};

	/**
	 * Whole catalog: header attributes from the Products element, the items, and mSource naming
	 * where it came from.
	 */
	static public class ProductCfg {
		public String mSource = "";
		public String mProvider = "";
		public String mCustomerService = "";
		public String mAppName = "";
		public ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();
		public Map<String, String> mExtras = new HashMap<String, String>();

		public void put(String key, String value) {
			mExtras.put(key, value);
		}

		public String get(String key, String value) {
			return mExtras.containsKey(key) ? mExtras.get(key) : value;
		}
	};

	public BaseGameCenter(Context context) {
		mContext = context;
	}

	protected ConfigInfoTask mConfigInfoTask;
	protected Context mContext;
	protected boolean mTestMode = false;
	
	protected String mProductCfgSource;
	protected String mProductCfgURL;
	protected String mTestProductCfgURL;
	
	/**
	 * Derives the test key by inserting "Test": "ProductCfgURL" also reads "ProductTestCfgURL"; a
	 * key without "CfgURL" leaves the test URL unchanged.
	 */
	public void setupProductCfgURL(String key){
		if( TextUtils.isEmpty(key) )
			return;
		String test = "";
		if( key.contains("CfgURL") )
			test = key.replace("CfgURL", "TestCfgURL");
		setupProductCfgURL(key, test);
	}
	
	public void setupProductCfgURL(String key, String test){
		if( TextUtils.isEmpty(key) )
			return;
		// Missing metadata yields an empty URL, which makes queryProductCfg() send no request.
		String value = MetadataHelper.getAppMetaData(mContext, key, "");
		setProductCfgURL(value);		
		if(!TextUtils.isEmpty(test)){
			value = MetadataHelper.getAppMetaData(mContext, test, "");
			setTestProductCfgURL(value);			
		}
		Log.i(TAG, "ProductCfgURL: " + mProductCfgURL);
		Log.i(TAG, "TestProductCfgURL: " + mTestProductCfgURL);
	}
	
	public void setProductCfgURL(String url){
		mProductCfgURL = url;
	}
	
	public String getProductCfgURL(){
		return mProductCfgURL;
	}

	public void setTestProductCfgURL(String url){
		mTestProductCfgURL = url;
	}
	
	public String getTestProductCfgURL(){
		return mTestProductCfgURL;
	}

	public void setProductCfgSource(String source){
		mProductCfgSource = source;
	}
	
	public String getProductCfgSource(){
		return mProductCfgSource;
	}
	
	public void reloadProducts(){
		queryProducts();
	}
	
	@Override
	public void queryProducts() {
		// Skips the remote query only when the source is exactly "test"; null or any other source
		// queries.
		if(mProductCfgSource==null || !mProductCfgSource.equals("test"))
			queryProductCfg();
	}
	
	@Override
	public boolean isQueryingProducts() {
		return isQueryingProductCfg();
	}

	@Override
	public boolean setProperty(String key, String value){
		Log.i(TAG, "setProperty: " + key + " => " + value);
		if( key.equals("TestMode")){
			boolean saved = mTestMode;
			// Boolean.valueOf is true only for "true" in any letter case; anything else means
			// false.
			mTestMode = Boolean.valueOf(value);
			if(saved != mTestMode){
				Log.i(TAG, "Reloading product list...");
				// The pending task must be dropped first, since queryProductCfg() does nothing
				// while one is set.
				if ( mConfigInfoTask != null ){
					mConfigInfoTask.doCancel();
					mConfigInfoTask = null;
				}
				reloadProducts();
			}
			return true;
		}else{
			return super.setProperty(key, value);
		}
	}
	
	@Override
	public String getProperty(String key){
		// TestMode is answered locally as "true" or "false"; other keys go to the parent.
		if( key.equals("TestMode") )
			return String.valueOf(mTestMode);
		else
			return super.getProperty(key);
	}

	@Override
	public boolean hasProperty(String key){
		if( key.equals("TestMode") )
			return true;
		else
			return super.hasProperty(key);
	}
	
	protected void onProductCfg(ProductCfg cfg){
		
	}
	
	protected boolean isCompoundItemAllowed(){
		return false;
	}
	
	protected ProductCfg loadProductCfg(Document doc){
		if (doc == null)
			return null;
		ProductCfg cfg = new ProductCfg();

		// Only the first Products element supplies header fields; all of its attributes are also
		// copied into extras.
		NodeList nl = doc.getElementsByTagName("Products");
		if (nl != null && nl.getLength() != 0) {
			Element e = (Element) nl.item(0);

			if (e.hasAttribute("customer_service")) {
				cfg.mCustomerService = e.getAttribute("customer_service");
			}

			if (e.hasAttribute("provider")) {
				cfg.mProvider = e.getAttribute("provider");
			}

			if (e.hasAttribute("app_name")) {
				cfg.mAppName = e.getAttribute("app_name");
			}

			NamedNodeMap nnm = e.getAttributes();
			if (nnm != null) {
				for (int x = 0; x < nnm.getLength(); x++) {
					Node att = nnm.item(x);
					cfg.put(att.getNodeName(), att.getNodeValue());
				}
			}
		}

		// Every Product element in the document is read, at any depth. getAttribute returns "" for
		// an absent attribute, which the isEmpty checks below treat as unset.
		nl = doc.getElementsByTagName("Product");
		if (nl != null && nl.getLength() != 0) {
			for (int x = 0; x < nl.getLength(); x++) {
				Element e = (Element) nl.item(x);
				String id = e.getAttribute("identifier");
				String priceStr = e.getAttribute("price");
				String amountStr;
				String description = e.getAttribute("detail");
				String summary = e.getAttribute("desc");
				String currency = e.getAttribute("currency");
				String priority = e.getAttribute("priority");
				String ext1 = e.getAttribute("ext1");
				String ext2 = e.getAttribute("ext2");
				String url = e.getAttribute("url");
				String image = e.getAttribute("image");
				amountStr = "1";
				String name = e.getAttribute("itemName");
				String itemCount = e.getAttribute("itemCount");

				// Quantity defaults to 1 unless an amount attribute is given.
				if ( e.hasAttribute("amount") )
					amountStr  = e.getAttribute("amount");
				
				// The pay code falls back to the identifier.
				String paycode = id;
				if (e.hasAttribute("paycode"))
					paycode = e.getAttribute("paycode");

				// An item is dropped only when it has both amount and paycode and the amount
				// exceeds 1: amount="5" paycode="p5" is skipped unless a subclass allows compound
				// items, while amount="5" alone is kept with quantity 5.
				if (e.hasAttribute("amount") && e.hasAttribute("paycode")) {
					// Ignore compound payments
					String amount = e.getAttribute("amount");
					if (!isCompoundItemAllowed() && Float.valueOf(amount) > 1.0f) {
						Log.i(TAG, "Ignored " + id + " " + priceStr + " => "
								+ description);
						continue;
					}
				}

				Log.i(TAG, id + " " + priceStr + " => " + description);
				// the "detail" attribute is taken as the product amount
				ProductConfig item = new ProductConfig(id, priceStr, description,
						summary, currency);
				item.payCode = paycode;
				item.quantity = Float.valueOf(amountStr);
				if(!TextUtils.isEmpty(priority))
					item.priority = Integer.valueOf(priority);
				if(!TextUtils.isEmpty(ext1))
					item.ext1 = ext1;
				if(!TextUtils.isEmpty(ext2))
					item.ext2 = ext2;
				if(!TextUtils.isEmpty(url))
					item.url = url;
				if(!TextUtils.isEmpty(image))
					item.image = image;
				if(!TextUtils.isEmpty(name))
					item.name = name;
				if(!TextUtils.isEmpty(itemCount))
					item.itemCount = Integer.valueOf(itemCount);
				
				// Raw attributes, including those already mapped to fields, stay available through
				// item.get().
				NamedNodeMap nnm = e.getAttributes();
				if (nnm != null) {
					Log.i(TAG, "extras: ");
					for (int y = 0; y < nnm.getLength(); y++) {
						Node att = nnm.item(y);
						item.put(att.getNodeName(), att.getNodeValue());
						Log.i(TAG, String.format("\t%s => %s", att.getNodeName(), att.getNodeValue()));
					}
				}
				cfg.mProducts.add(item);
			}
		}
		return cfg;
	}

	protected ProductCfg loadProductCfg(String path, Context context) {
		Pair<String, Document> docInfo = AssetLoader.loadXMLDocumentWithSource(path,
				context);
		// The source tag from AssetLoader ("test", "files" or "assets") is recorded on the
		// catalog.
		if (docInfo != null && docInfo.second != null) {
			ProductCfg cfg = loadProductCfg(docInfo.second);
			if(cfg!=null)
				cfg.mSource = docInfo.first;
			return cfg;
		}
		return null;
	}

	public void queryProductCfg(Map<String, String> map) {
		// At most one request at a time: while a task is pending, further calls are ignored.
		if (mConfigInfoTask == null) {
			Log.i(TAG, "ProductCfgURL: " + mProductCfgURL);
			Log.i(TAG, "TestProductCfgURL: " + mTestProductCfgURL);
			String url = mProductCfgURL;
			// Test mode falls back to the normal URL when no test URL is configured.
			if( mTestMode && !TextUtils.isEmpty(mTestProductCfgURL) )
				url = mTestProductCfgURL;
			// With no URL no task is created, so isQueryingProductCfg() stays false.
			if(!TextUtils.isEmpty(url)){
				mConfigInfoTask = ConfigInfoTask.newInstance();
				mConfigInfoTask.doRequest(mContext, url, map, BaseGameCenter.this);
			}
		}
	}
	
	public String getVersionName() {
		// Empty name, or code 0 below, when the package lookup fails.
		String latestVersionName = "";
		try {
			final PackageInfo pInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);

			latestVersionName = pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			// fall back to an empty version name
		}
		return latestVersionName;
	}

	public int getVersionCode() {
		int latestVersionCode = 0;
		try {
			final PackageInfo pInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);

			latestVersionCode = pInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			// fall back to version code 0
		}
		return latestVersionCode;
	}

	/**
	 * Request parameters sent with the config query; the channel values come from the inherited
	 * properties.
	 */
	protected void fillProductCfgParams(Map<String, String> map){
		map.put("app_name", mContext.getPackageName());
		map.put("version", String.valueOf(getVersionCode()));
		map.put("version_name", getVersionName());
		map.put("channel", getProperty("Channel"));
		map.put("update_channel", getProperty("UpdateChannel"));
		map.put("name", getName());
	}
	
	public void queryProductCfg() {
		Map<String, String> map = new HashMap<String, String>();
		fillProductCfgParams(map);
		queryProductCfg(map);
	}

	public boolean isQueryingProductCfg() {
		return mConfigInfoTask != null;
	}

	@Override
	public void onGotConfigInfo(String info) {
		ProductCfg cfg;

		// Cleared first so a new query can start even if the reply is null or fails to parse.
		mConfigInfoTask = null;
		if (info != null) {
			Document doc = AssetLoader.getDomElement(info);
			if (doc != null) {
				cfg = loadProductCfg(doc);
				if (cfg != null) {
					cfg.mSource = "server";
					onProductCfg(cfg);
				}
			}
		}
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public boolean login() {
		return false;
	}
	
	@Override
	public boolean login(int code) {
		// The code is ignored.
		return login();
	}

	@Override
	public int getLoginState() {
		// 1 when logged in, else 0; this base class always gives 0.
		return isLoggedIn() ? 1 : 0;
	}
	
	@Override
	public boolean logout(){
		return false;
	}

	@Override
	public boolean switchAccount(){
		return false;
	}
	
	@Override
	public boolean register(String defuser){
		return false;
	}

	@Override
	public String getSessionId() {
		return "";
	}

	@Override
	public String getAuthToken() {
		return "";
	}

	@Override
	public String getUserName() {
		return "";
	}
	
	@Override
	public String getUserId() {
		return "";
	}

	@Override
	public String getUserTag() {
		return "";
	}
	
	@Override
	public String getUserAvatar() {
		return "";
	}

	@Override
	public String getProxyUrl(String url)
	{
		return "";
	}
	
	@Override
	public boolean reportEvent(GameCenter.Event event){
		// Returns false when the activity has no analytics extension; otherwise the event name and
		// ext1 are sent.
		Extension extension = getAnalyticsExtension();
		if( extension == null )
			return false;
		return extension.sendMessage(event.event, event.ext1);
	}
	
	public Extension getAnalyticsExtension(){
		// Requires the context to be the MainActivity; any other context throws ClassCastException
		// here.
		MainActivity m = (MainActivity) mContext;
		return m.getExtensionManager().getExtensionByType("ANALYTICS");
	}
}
