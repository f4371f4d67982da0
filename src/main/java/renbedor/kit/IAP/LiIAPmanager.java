/*
 * Runs an in-app store on Android: it loads virtual currencies, virtual goods and categories from
 * a local database, keeps only rows whose stored hash still matches, and serves balance, query and
 * use/buy/give operations on them. One shared instance lives in a static field; building it
 * creates the Google Play billing helper, and once setup succeeds it posts message 2 so unfinished
 * purchases are reconciled. A store fetch, synchronous or through getStoreCallBack, ends in
 * LoadIAPLocaly, which loads on three threads that each report to doWhenFinished, and the third
 * report fires the initialize callback through the static handler. Buying currency stores a hashed
 * payload row, launches the Play purchase flow, and the finish listener consumes the purchase and
 * passes it to handleSuccessfullPurchase, which checks that hash before crediting. Actions queued
 * in the local database are sent to the server by sendActions after each local load and when the
 * app comes back online.
 */
package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import renbedor.LiCore.IFinishedTherad;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapActionData;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSecurity;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.User.UserData;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as a logout listener so the stored virtual-good inventory is reset, and as an
 * IFinishedTherad so the three loader threads in LoadIAPLocaly can report completion.
 */
public class LiIAPmanager extends LiCoreManager implements LiInitializerCallbacks.LiCallBackLogout , IFinishedTherad{
	
	private static String TAG = LiIAPmanager.class.getName();
	protected static LiIAPmanager instance = null;
	/**
	 * Maps a virtual good ID to its position in virtualGoodList; it is rebuilt only by
	 * loadVirtualGoodsList when setProductMap is true, and deal goods get no entry.
	 */
	protected static Map<String ,Integer> virtualGoodKeyMap=new HashMap<String ,Integer>();
	
	/**
	 * Both lists stay null until the constructor runs, which sets them to empty lists; the
	 * category list starts out empty.
	 */
	public static List<VirtualCurrency> virtualCurrencyList = null;
	public static List<VirtualGood> virtualGoodList = null;
	public static List<VirtualGoodCategory> virtualGoodCategoryList =new ArrayList<VirtualGoodCategory>();

	/**
	 * Filled by loadVirtualCurrencyList from verified rows, deals included: one map is keyed by
	 * currency ID, the other by the Google Play product identifier that purchases report back.
	 */
	protected static Map<String , VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();
	protected static Map<String , VirtualCurrency> virtualCurrencyIdentifierKeyToObject = new HashMap<String, VirtualCurrency>();
	protected static Map<String , VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
	protected static Map<String , VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();
	/**
	 * Holds purchase callbacks keyed by the developer payload each purchase was launched with.
	 */
	private static Map<String , LiCallbackIAPPurchase> mLiCallbackIAPRequestMap = new HashMap<String, LiCallbackIAPPurchase>();
	protected LiCallbackIAPBalanceChanged mLiCallbackIAPBalanceChanged;
	/**
	 * The most recently registered purchase callback; handleSuccessfullPurchase reports every
	 * purchase result through this one.
	 */
	private static LiCallbackIAPPurchase mLiCallbackIAPPurchase;
	protected LiIabHelper mHelper;
	LiIabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
	protected LiIapDBmanager dbinstance ;
	
	/**
	 * Counts completion reports from the loader threads in doWhenFinished; it belongs to the
	 * instance and is never set back to zero.
	 */
	private int counterFinishedTThreadTasks = 0;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that first loads this class, and messages run there. Message 1 means the local load has
	 * finished; message 2 starts recovery of purchases that were never handled.
	 */
	static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				LiLogger.log(LiIAPmanager.class.getSimpleName(),"**********************      IAP Init Compeleted   	  **********************");
				if(mLiCallbackIAPInitialize != null){
					mLiCallbackIAPInitialize.onFinishedInit();
				}
			}else{
				if(msg.what == 2){
					IAP.handleFailedOnActivityResultRequests();
				}
			}
		}
	};
	
	/**
	 * The constructor stores itself in instance, so this returns the new object, unless the key
	 * check throws before anything is assigned.
	 */
	public static LiIAPmanager getInstance() throws LiErrorHandler{
		if(instance == null){
			new LiIAPmanager(mLiCallbackIAPInitialize);		
		}
		return instance;
	}
	
	/**
	 * Has no effect if no instance exists yet, so a callback set before construction is dropped.
	 */
	public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged){
		if(instance != null){
			instance.mLiCallbackIAPBalanceChanged = liCallbackIAPBalanceChanged;
		}
	}
	
	/**
	 * Clears the static instance first, because the constructor does nothing while instance is
	 * set.
	 */
	public static void RefreshInstance() throws LiErrorHandler{
		instance = null;
		new LiIAPmanager(mLiCallbackIAPInitialize);
	}

	/**
	 * Does nothing when an instance already exists, which is why the public entry points can call
	 * it freely.
	 */
	private LiIAPmanager(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler{

		if(instance == null){
			// A configured key that starts with "<" and ends with ">" is rejected here, before
			// instance, the database manager or the billing helper are created.
			if(LiConfig.getGooglePlayPublicKey().startsWith("<") && LiConfig.getGooglePlayPublicKey().endsWith(">")){
				LiLogger.logError(TAG ,"Please Enter your google public key in  LiConfig class");
				throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Please Enter your google public key in  LiConfig class");
			}else{
				// Assigned before the helper and lists are built, so code reached from here
				// already sees the new instance.
				instance = this;
				mHandler = new Handler();
				dbinstance = new LiIapDBmanager();
				LiIAPmanager.addLiCallBackLogout(this);

				Log.d(TAG, "Creating IAB helper.");
				// The helper must exist before startSetup, and buyVirtualCurrency and
				// onActivityResult both reach Play billing through instance.mHelper.
				instance.mHelper = new LiIabHelper(mContext, LiConfig.getGooglePlayPublicKey());
				instance.mHelper.enableDebugLogging(LiConfig.isRenbedorDebugEnabled());
				virtualCurrencyList = new ArrayList<VirtualCurrency>();
				virtualGoodList = new ArrayList<VirtualGood>();

				// IAB Helper will manage this for us (we will need to pass
				// onActivityResult up to this object)
				mHelper.startSetup(new LiIabHelper.OnIabSetupFinishedListener() {
					// On failure only an error is logged: no handler message is posted and no
					// callback is told.
					public void onIabSetupFinished(LiIabResult result) {
						Log.d(TAG, "Setup finished.");
						
						if (!result.isSuccess()) {
							// Oh NO, we failed to initialize the IAB system,
							// there is nothing to do
							LiLogger.logError(LiIAPmanager.class.getSimpleName(), "Failed starting IAB servies");
							return;
						}else{
							// The new thread only posts message 2, so
							// handleFailedOnActivityResultRequests then runs on the static
							// handler's looper.
							new Thread(
								new Runnable() {
									
									@Override
									public void run() {
										// first we want to see if we have some
										// lost purchase to consume
										handler.sendEmptyMessage(2);											
									}
								}).start();
						}
					}
				});
			}//end check valid publick key
		}
	}
	
	/**
	 * Runs the store fetch synchronously, so when it returns the local load has started. Any error
	 * from the fetch is discarded and the instance is still returned.
	 */
	public static LiIAPmanager GetIapManagerAndInitStore() throws LiErrorHandler{
		new LiIAPmanager(mLiCallbackIAPInitialize);
		try{
			initStore(false);
		}catch(LiErrorHandler liErr){
		}
		return instance;
	}
	
	/**
	 * Returns null when it has just created the instance, because the store load then finishes in
	 * the background; it returns the existing instance only when one was already set. A failed
	 * start is sent to the given callback's errorReceiver.
	 */
	public static LiIAPmanager GetIapManagerAndInitStore(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler{
		if(instance == null){
			new LiIAPmanager(liCallbackIAPInitialize);
			try{
				InitStore();	
			}catch(LiErrorHandler liErr){
				LiLogger.logDebug("GetIapAndInitStore" , "failed with error" + liErr.ErrorMessage);
				if(liCallbackIAPInitialize != null){
					liCallbackIAPInitialize.errorReceiver("Failure Init Store",liErr);
				}
			}
			return null;
		}else{
			return instance;
		}
	}
	
	/**
	 * The asynchronous form: the request returns at once and getStoreCallBack loads the local data
	 * later.
	 */
	protected static void InitStore() throws LiErrorHandler {
		initStore(true);
	}
	
	/**
	 * Both paths end in LoadIAPLocaly: the synchronous path calls it right after the response, and
	 * the asynchronous path returns null and leaves it to getStoreCallBack on success or failure.
	 */
	protected static LiRequestConst.LiObjResponse initStore(boolean Async) throws LiErrorHandler{
		
		LiObjRequest request = new LiObjRequest();
		
		request.setClassName("GET_STORE");
		request.setAction(LiRequestConst.RequestAction.GET_STORE);
		request.setGet(LiRequestConst.QueryKind.FULL);
		// Asks the server to include currencies that are sold through the Google store.
		request.addParametersArrayValue("VirtualCurrencyInGoogleStore", true);
		
		request.setCallback(getStoreCallBack);
		if(Async){
			request.startASync();
			return null;
		}else{
			LiRequestConst.LiObjResponse response = request.startSync();
			LoadIAPLocaly();
			return response;
		}
	}

	/**
	 * Any currency other than MainCurrency is read as the secondary balance.
	 */
	public static int getUserCurrencyBalance(IAP.LiCurrency licurrency){
		if(licurrency.compareTo(IAP.LiCurrency.MainCurrency) == 0 ){
			return currentUser.UserMainCurrencyBalance;
 		}else{
			return currentUser.UserSecondaryCurrencyBalance;
 		}
	}

	/**
	 * Sends every queued IAP action that still passes its hash check in one server request. If
	 * nothing is queued, no request is made and null is returned. The synchronous form returns the
	 * server response; the asynchronous form returns null.
	 */
	protected static LiRequestConst.LiObjResponse sendActions(Boolean sendSync) throws LiErrorHandler{
		// A fresh ID is passed to the database query and reused as the request ID, so the rows
		// read can be linked to the request that carried them.
		String requestId = UUID.randomUUID().toString();
		Cursor cursor = LiIAPmanager.instance.dbinstance.getIapActions(requestId);
		LiJSONArray array = LiIAPmanager.instance.loadIapActionList(cursor);
		LiJSONArray jArray = new LiJSONArray();
		LiJSONObject jobj;
		String signedData = "";
		// The signed-data field is taken out of each action before it is sent, and a later action
		// overwrites an earlier one: with three actions where only the first and third carry it,
		// the third one's value is sent as the request's signed data.
		for(int i = 0; i < array.length(); ++i) {
			try {
				jobj = array.getJSONObject(i);
				if(jobj.has(IapActionData.LiFieldIapAction.IapActionData)){
					signedData = (String) jobj.remove(IapActionData.LiFieldIapAction.IapActionData);
				}
				jArray.put(jobj);
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "Failed parsing IAP action");
			}
		}
		
		// Rows that failed verification were already deleted inside loadIapActionList, so they are
		// never sent.
		if(array != null && array.length() > 0){
			
			LiObjRequest request = new LiObjRequest();
			request.setClassName("IAP");
			request.setGet(LiRequestConst.QueryKind.FULL);
			request.setRequestID(requestId);
			request.setAction(LiRequestConst.RequestAction.DO_IAP_ACTION);
			request.setClassName("IapAction");
			request.setSignedData(signedData);
			request.setStringParametersArray(jArray.toString());
			
			// The synchronous form blocks the calling thread until the server replies.
			if(sendSync){
				return request.startSync();
			}else{
				request.startASync();
				return null;
			}
			
		}
		return null;
	}
	
	/**
	 * Once the server inventory request completes, the virtual goods are reloaded from the
	 * database on a new thread. A failure does nothing.
	 */
	private static LiRequestConst.RequestCallback.GetVirtualGoodInventory getVirtualGoodInventory = new LiRequestConst.RequestCallback.GetVirtualGoodInventory() {
		@Override
		public void onCompleteGetInventory() {
			new Thread(new ReloadInventoryRunnable()).start();
		}
		
		@Override
		public void onFailure(LiErrorHandler error) {
			
		}
	};
	
	/**
	 * Asynchronous only; the refreshed counts reach virtualGoodList through the callback above.
	 * Reads currentUser.UserID, so a current user must be set.
	 */
	public static void GetCurrentUserInventory() throws LiErrorHandler{
		LiObjRequest request = new LiObjRequest();
		request.setClassName("IAP");
		request.setAction(LiRequestConst.RequestAction.GET_INVENTORY);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.setCallback(getVirtualGoodInventory);
		request.addParametersArrayValue(LiCoreDBBuilder.COL_ID, currentUser.UserID);
		request.startASync();
	}
	
	/**
	 * Runs on a new thread because sendActions runs a database query and builds a request, and the
	 * send itself is asynchronous.
	 */
	@Override
	public void onReturnToOnline() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					sendActions(false);
				}catch(LiErrorHandler e){
					LiLogger.logError("IAP - onReturnToOnline", "Failed to send IAP offline action " + e.getMessage());
				}
			}
		}).start();
		
	}
	
	/**
	 * Returns false on any mismatch and on every exception caught here, so a row that cannot be
	 * hashed counts as tampered.
	 */
	private boolean verifyItem(LiJSONObject jObj , String currentHash){
		String hash ;
		try {
			// The stored hash is the SHA-1 of the MD5 of the item's JSON string, so any change to
			// a stored field, or to how that JSON is built, makes the row fail.
			String md5 = LiCryptography.MD5(jObj.toString());
			hash = LiCryptography.HashSHA1(md5);
			if(currentHash.compareTo(hash) != 0) {
				return false;
			} 
			else
				return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Walks every cursor row, keeps the rows whose hash matches, deletes the ones that do not, and
	 * closes the cursor before returning.
	 */
	private static List<VirtualCurrency> loadVirtualCurrencyList(Cursor cursor , boolean setProductMap){
		List<VirtualCurrency> list = new ArrayList<VirtualCurrency>();
		int hashIndex;
        String storedHash ;
        
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
            hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
            storedHash = cursor.getString(hashIndex);
           
            VirtualCurrency item = new VirtualCurrency(cursor);
            try{
            	// The JSON is built from the fields read out of the row, so the stored hash has to
            	// match that exact representation.
            	if(instance.verifyItem(item.dictionaryRepresentation(false), storedHash)){
            		// Deal currencies are left out of the returned list; they go into the deals
            		// map only when setProductMap is true.
            		if(item.VirtualCurrencyIsDeal){
            			if(setProductMap){
            				LiIAPmanager.virtualCurrencyDealsKeyMap.put(item.VirtualCurrencyID, item);
            			}
            		}else{
            			list.add(item);
            		}
            		
            		// Every verified currency, deals included, goes into both lookup maps, which
            		// is how a Play purchase of a deal can still be matched by its identifier.
            		virtualCurrencyKeyToObjectMap.put(item.VirtualCurrencyID, item);
            		virtualCurrencyIdentifierKeyToObject.put(item.VirtualCurrencyGoogleIdentifier, item);
            	}else{
            		LiLogger.logWarning(TAG, "Virtual Currency id:" + item.VirtualCurrencyID + " Item failed verification");
            		// Removing the row and the cached GET_STORE entry stops the bad row from being
            		// loaded again from the local store.
            		instance.dbinstance.delete("VirtualCurrency", item.VirtualCurrencyID);
            		datasourceWriter.deleteGetsTable("GET_STORE");
            	}
            }catch(LiErrorHandler e){
            	datasourceWriter.deleteGetsTable("GET_STORE");
            	instance.dbinstance.delete("VirtualCurrency", item.VirtualCurrencyID);
            }
			cursor.moveToNext();               
        }
		cursor.close();
        return list;
	}
	
	/**
	 * Works like loadVirtualCurrencyList, and also records each non-deal good's position in the
	 * returned list.
	 */
	private static List<VirtualGood> loadVirtualGoodsList(Cursor cursor , boolean setProductMap){
		List<VirtualGood> list = new ArrayList<VirtualGood>();
		int hashIndex;
        String storedHash ;
		// Counts only non-deal goods. For example, rows A (deal), B and C give the list [B, C]
		// and, with setProductMap true, the map B to 0 and C to 1.
		int counter = 0;
		cursor.moveToFirst();
		
        
        
		while (cursor.isAfterLast() == false) {
            hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
            storedHash = cursor.getString(hashIndex);
           
            VirtualGood item = new VirtualGood(cursor);
            try{
            	if(instance.verifyItem(item.dictionaryRepresentation(false), storedHash)){
            		if(item.VirtualGoodIsDeal){
            			if(setProductMap){
            				LiIAPmanager.virtualGoodDealsKeyMap.put(item.VirtualGoodID, item);
            			}
            		}else{
            			// Inserting at counter equals appending, because counter always equals the
            			// list size at this point.
            			list.add(counter , item);
            			
            			if(setProductMap){
            				virtualGoodKeyMap.put(item.VirtualGoodID, counter);
            			}
            			++counter;
            		}
            	}else{
            		LiLogger.logWarning(TAG, "Virtual Good id:" + item.VirtualGoodID + " Item failed verification");
            		instance.dbinstance.delete("VirtualGood", item.VirtualGoodID);
            		datasourceWriter.deleteGetsTable("GET_STORE");
            	}
            }catch(LiErrorHandler e){
            	instance.dbinstance.delete("VirtualGood", item.VirtualGoodID);
            	datasourceWriter.deleteGetsTable("GET_STORE");
            }
			cursor.moveToNext();            
        }
		cursor.close();
		cursor = null;
        return list;
	}
	
	/**
	 * Returns the server form of each action that passes its hash check; failed or unreadable rows
	 * are deleted.
	 */
	private LiJSONArray loadIapActionList(Cursor cursor){
		int hashIndex;
		String storedHash;
		LiJSONArray actions = new LiJSONArray();
		cursor.moveToFirst();
		
		while (cursor.isAfterLast() == false) {
            hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
            storedHash = cursor.getString(hashIndex);
            try{
            	IapAction item = new IapAction(cursor);
            	LiJSONObject dictionary = item.dictionaryRepresentation();
            	if(verifyItem(dictionary, storedHash)){
            		actions.put(item.dictionaryRepresentationToServer());
            	}else{
            		LiLogger.logWarning(TAG , "Stored Action Item failed verification");
            		dbinstance.delete("IapAction", item.IapActionID);
            	}
            }catch(LiJSONException e){
            	// When the row cannot be turned into an action, the value in column 0 is used as
            	// the ID of the row to delete.
            	dbinstance.delete("IapAction", cursor.getString(0));
            }catch(LiErrorHandler e){
            	dbinstance.delete("IapAction", cursor.getString(0));
            }
			cursor.moveToNext();               
        }
		cursor.close();
		cursor = null;
		return actions;
	}
	
	/**
	 * Categories carry no hash and are not verified. The static category list is replaced as a
	 * side effect, and the same list is returned.
	 */
	private static List<VirtualGoodCategory> loadAppProductCategoryList(Cursor cursor){
		List<VirtualGoodCategory> list = new ArrayList<VirtualGoodCategory>();
		
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			list.add(new VirtualGoodCategory(cursor));
			cursor.moveToNext();
		}
		virtualGoodCategoryList = list;
		cursor.close();
		cursor = null;
		return list;
	}
	
	/**
	 * Sets the in-memory balance at once, writes it to the local User row on a background thread,
	 * then calls the balance callback, so the callback can run before the database write has
	 * finished.
	 */
	protected static void updateUserBalance(final int balance , IAP.LiCurrency currency){
		// A balance of exactly zero also raises the BALANCE_ZERO event for that currency.
		if(balance == 0){
			LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_ZERO, currency);
		}
		switch(currency){
		case MainCurrency:

			// The in-memory update happens before the thread starts, so readers on this thread see
			// the new value at once.
			currentUser.UserMainCurrencyBalance = balance;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					LiJSONObject jObj = new LiJSONObject();
					try {
						jObj.put(UserData.LiFieldUser.UserMainCurrencyBalance, balance);
						jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
						datasourceWriter.updateIfExist("User", currentUser.UserID, jObj,  null);
					} catch (LiJSONException e) {
						e.printStackTrace();
					}catch(LiErrorHandler  e){
						e.printStackTrace();
					}
				}
			};
			// The writer thread reads currentUser.UserID when it runs, not when it is started.
			new Thread(runnable).start();
			
			
			
			break;
		
		case SencondaryCurrency:
			currentUser.UserSecondaryCurrencyBalance = balance;
			
			Runnable secondry = new Runnable() {
				@Override
				public void run() {
					LiJSONObject jObj = new LiJSONObject();
					try {
						jObj.put(UserData.LiFieldUser.UserSecondaryCurrencyBalance, balance);
						jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
						datasourceWriter.updateIfExist("User", currentUser.UserID, jObj,  null);
					} catch (LiJSONException e) {
						e.printStackTrace();
					}catch(LiErrorHandler  e){
						e.printStackTrace();
					}
				}
			};
			new Thread(secondry).start();

			break;
		}
		
		// Reads instance directly, so the instance must exist; the balance reported is read back
		// through IAP.getUserCurrencyBalance, not taken from the argument.
		if(instance.mLiCallbackIAPBalanceChanged != null){
			instance.mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(currency, IAP.getUserCurrencyBalance(currency));
		}
	}
	
	
	
	/**
	 * Creates the instance if needed, then loads currencies, goods and categories on three
	 * separate threads. Each thread calls doWhenFinished, and only the third completion triggers
	 * the initialize callback.
	 */
	public static void LoadIAPLocaly() throws LiErrorHandler {
		if(instance == null){
			new LiIAPmanager(mLiCallbackIAPInitialize);
		}
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Cursor cursor = instance.dbinstance.getVirtualCurrency();
				
				virtualCurrencyList = loadVirtualCurrencyList(cursor , true);
				instance.doWhenFinished();			
			}
		};
		
		Thread t_VirtualCurrency = new Thread(runnable);
		
		Runnable runnableProduct = new Runnable() {
			
			@Override
			public void run() {
				Cursor cursor  = instance.dbinstance.getVirtualGood();
				virtualGoodList  = loadVirtualGoodsList(cursor , true);
				instance.doWhenFinished();			
			}
		};
		
		Thread t_VirtualGood = new Thread(runnableProduct);
		Runnable runnableProductCategory = new Runnable() {
			
			@Override
			public void run() {
				Cursor cursor = instance.dbinstance.getVirtualGoodCategory();
				virtualGoodCategoryList = loadAppProductCategoryList(cursor);
				instance.doWhenFinished();
			}
		};
		
		Thread t_VirtualGoodCategory = new Thread(runnableProductCategory);
		
		// The three threads run at the same time and each replaces its own static list when it
		// finishes, so readers may briefly see the old lists.
		t_VirtualGood.start();
		t_VirtualCurrency.start();
	    t_VirtualGoodCategory.start();
		
	    try {
	    	// Runs right away without waiting for the loader threads; action rows are read through
	    	// their own query.
	    	sendActions(false);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both outcomes load from the local database, so the store still works from earlier data when
	 * the server request fails.
	 */
	private static LiRequestConst.RequestCallback.GetStoreCallback getStoreCallBack = new LiRequestConst.RequestCallback.GetStoreCallback() {
		
		@Override
		public void onFailure(LiErrorHandler error) {
			try {
				LoadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getStoreCallBack", e.getMessage() );
			}
		}
		
		@Override
		public void onCompleteGetStore() {
			try {
				LoadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getStoreCallBack", e.getMessage());
			}
			// Only the successful fetch tells the general initialize callback.
			if(LiInitCallBack != null){
				LiInitCallBack.onCompleteInitialize();
			}
		}
	};
	
	/**
	 * Created in the constructor; getHandler returns null until an instance has been built.
	 */
	private static Handler mHandler;
	
	/**
	 * Synchronized on the class, as are the other use/buy/give methods, so these operations never
	 * run at the same time. An exception is sent to postActionFailed; a false result with no
	 * exception tells the callback nothing.
	 */
	protected static synchronized boolean useVirtualGoods(VirtualGood product , int quantity , LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.UseVirtualGood( product, quantity);
			if(returnValue){
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_USED);
			}
		} catch (LiErrorHandler e) {
			if(liCallbackVirtualGoodRequest != null){
				liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.USE_VIRTUAL_GOOD, product, e);
			}
			
			return returnValue;
		}
		
		// The success callback and the event fire only when LiIapDoActions reported true.
		if(returnValue){
			if(liCallbackVirtualGoodRequest != null){
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.USE_VIRTUAL_GOOD, product);	
			}
		}
			
		return returnValue;
	}
	
	/**
	 * Pays for the good in the given virtual currency; the callback rules match useVirtualGoods.
	 */
	protected static synchronized boolean buyVirtualGoods(VirtualGood product , int quantity , IAP.LiCurrency currency , LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.PurchaseProduct( product, quantity, currency);
			if(returnValue){
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
			}
		} catch (LiErrorHandler e) {
			if(liCallbackVirtualGoodRequest != null){
				liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_GOOD, product, e);
			}
			
			return returnValue;
		}
		
		if(returnValue){
			if(liCallbackVirtualGoodRequest != null){
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_GOOD, product);	
			}
		}
			
		return returnValue;
	}
	
	/**
	 * Grants the good without payment; the callback rules match useVirtualGoods.
	 */
	protected static synchronized boolean giveVirtualGoods(VirtualGood product , int quantity , LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.GiveProduct( product, quantity);
			if(returnValue){
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_GIVEN);
			}
		} catch (LiErrorHandler e) {
			if(liCallbackVirtualGoodRequest != null){
				liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product, e);
			}
			
			return returnValue;
		}
		
		if(returnValue){
			if(liCallbackVirtualGoodRequest != null){
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product);	
			}
		}
			
		return returnValue;
	}
	
	/**
	 * Builds a throwaway currency item with ID "0", price 0 and credit equal to coins, so
	 * LiIapDoActions handles a plain grant like a currency pack.
	 */
	protected static synchronized boolean giveVirtualCurrency(int coins , IAP.LiCurrency licurrency , LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest){
		boolean returnValue = false;
		VirtualCurrency item =new VirtualCurrency();
		item.VirtualCurrencyID="0";
		item.VirtualCurrencyPrice=0;
		item.VirtualCurrencyCredit=coins;
		item.VirtualCurrencyKind=licurrency;
		try {
			returnValue = LiIapDoActions.GiveVirtualCurrency( item);
			if(returnValue){
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN);
			}
		} catch (LiErrorHandler e) {
			if(liCallbackVirtualCurrencyRequest != null){
				liCallbackVirtualCurrencyRequest.postActionFailed(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, licurrency, e);
			}
			
			return returnValue;
		}
		
		if(returnValue){
			if(liCallbackVirtualCurrencyRequest != null){
				liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, licurrency);	
			}
		}
			
		return returnValue;
		
	}
	
	/**
	 * Spends coins by way of the same kind of temporary item as giveVirtualCurrency; callbacks
	 * follow the same rules.
	 */
	protected static synchronized boolean useVirtualCurrency(int coins , IAP.LiCurrency licurrency , LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest){
		boolean returnValue = false;
		VirtualCurrency item =new VirtualCurrency();
		item.VirtualCurrencyID="0";
		item.VirtualCurrencyPrice=0;
		item.VirtualCurrencyCredit=coins;
		item.VirtualCurrencyKind=licurrency;
		
		try{
			returnValue = LiIapDoActions.UseVirtualCurrency(item);
			if(returnValue){
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_USED);
			}
		}catch(LiErrorHandler e){
			if(liCallbackVirtualCurrencyRequest != null){
				liCallbackVirtualCurrencyRequest.postActionFailed(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins,licurrency, e);
			}
			return returnValue;
		}
		
		if(returnValue){
			
			if(liCallbackVirtualCurrencyRequest != null){
				liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins,licurrency);	
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Returns true once the purchase flow has been launched, not when it completes; the result
	 * arrives later through mPurchaseFinishedListener and the purchase callback.
	 */
	protected static synchronized boolean buyVirtualCurrency(Activity activity ,VirtualCurrency virtualCurrency , LiCallbackIAPPurchase liCallbackIAPPurchase) {
		// This test compares with an exact string, while the constructor checks for "<" and ">"
		// around the key.
		if(LiConfig.getGooglePlayPublicKey().equals("<GOOGLE_PLAY_PUBLIC_KEY>")){
			LiLogger.logWarning(TAG, "Google Public Key wasn't set. Go to RenbedorManager/LiConfig and set it");
			return false;
		}else{
			// The helper is created again here if dispose cleared it, but this path does not call
			// startSetup on it.
			if(instance.mHelper == null){
				if((instance.mHelper = new LiIabHelper(mContext, LiConfig.getGooglePlayPublicKey())) == null){
					LiLogger.logWarning(TAG , "In app billing services didn't initialize");
					return false;
				}
			}
		}
		
		
		String productId = virtualCurrency.VirtualCurrencyGoogleIdentifier;
		// a random payload, stored with a hash, identifies this purchase when it returns
		String developerPayload = UUID.randomUUID().toString();
		// A null callback leaves the previous mLiCallbackIAPPurchase in place.
		if(liCallbackIAPPurchase != null){
			mLiCallbackIAPPurchase = liCallbackIAPPurchase;
			mLiCallbackIAPRequestMap.put(developerPayload, liCallbackIAPPurchase);
		}
		
		// The timestamp is stored with the payload so handleSuccessfullPurchase can later compute
		// the same hash from the stored values.
		String timeStamp = String.valueOf(new GregorianCalendar().getTimeInMillis());	
		// The payload row must be written before the flow starts, because
		// handleSuccessfullPurchase looks it up by payload when the purchase returns.
		instance.dbinstance.addPayLoad(productId, developerPayload, timeStamp , LiSecurity.generateHash(productId + developerPayload + timeStamp));
		
		try {
			// getInstance can throw only if it has to build a new instance and the key check
			// fails.
			LiIAPmanager.getInstance().mHelper.launchPurchaseFlow(activity, virtualCurrency.VirtualCurrencyGoogleIdentifier,
					IAP.PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, developerPayload);
		} catch (LiErrorHandler e) {
			LiLogger.logWarning(TAG, "In app billing services didn't initialize");
			return false;
		}

		return true;
	}
	
	

	/**
	 * Looks up the map keyed by currency ID; returns null when the ID is unknown or the item
	 * failed verification.
	 */
	protected static VirtualCurrency getAppStoreItemByID(String appStoreItemID) {
		return virtualCurrencyKeyToObjectMap.get(appStoreItemID);
	}
	
	/**
	 * Looks up by Google Play product identifier, which is the key purchases return.
	 */
	protected static VirtualCurrency getAppStoreItemByIdentifier(String appStoreItemID) {
		return virtualCurrencyIdentifierKeyToObject.get(appStoreItemID);
	}
	
	/**
	 * These lifecycle hooks only write a debug log line.
	 */
	public static void finish(){
		LiLogger.logDebug(TAG, "finish");
	}
	public static void onPause(){
		LiLogger.logDebug(TAG, "OnPause");
	}
	public static void onStop() {
		LiLogger.logDebug(TAG, "OnStop");
	}
	public static void onRestart() {
		LiLogger.logDebug(TAG, "OnRestart");
	}
	public static void onResume() {
		LiLogger.logDebug(TAG, "OnResume");
	}
	public static void onDestroy() {
		LiLogger.logDebug(TAG, "OnDestroy");
	}

	/**
	 * Resets the stored virtual-good inventory on logout; virtualGoodList in memory is not changed
	 * here.
	 */
	@Override
	public void onLogout(LiRequestConst.RequestAction action) {
		int count = LiIapDBmanager.resetVirtualGoodInventory();
		LiLogger.logDebug(TAG, "Reseted " + count + " Inventory elements");
	}
	
	// ************************************* Query IAP Data func **************************************************

	protected static List<VirtualCurrency> getAllVirtualCurrency(IAP.LiCurrency currency) {
		// Reloads when the list is missing or empty, then filters whatever list is present by
		// currency kind.
		if(virtualCurrencyList == null || virtualCurrencyList.isEmpty()){
			try{
				LiIAPmanagerInterface.loadIAPLocaly();
			}catch(LiErrorHandler liErrorHandler){
				LiLogger.logError(TAG + " getAllVirtualCurrency", "Failed Loading IAP localy");
			}
			
		}
		
		List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();
		// Deal currencies are not in virtualCurrencyList, so they never appear in these results.
		switch (currency) {
		case MainCurrency:
			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency)) {
					returnList.add(v);
				}
			}
			break;
		case SencondaryCurrency:
			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.SencondaryCurrency)) {
					returnList.add(v);
				}
			}
			break;
		
		}
		return returnList;
	}
	
	/**
	 * Reloads local data when the goods list is missing or empty, then filters by the user's
	 * inventory count.
	 */
	protected static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind kind){
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if(virtualGoodList == null || virtualGoodList.isEmpty()){
			try{
				LiIAPmanagerInterface.loadIAPLocaly();
			}catch(LiErrorHandler liErrorHandler){
				LiLogger.logError(TAG + " getAllVirtualGoods", "Failed Loading IAP localy");
			}
			
		}
		
		switch(kind){
			case ALL:
				// ALL hands back the shared static list itself, so changes a caller makes to it
				// change the store's list.
				returnList = virtualGoodList;
			break;
			
			case NoInventory:
				for(VirtualGood v : virtualGoodList){
					
					if(v.VirtualGoodUserInventory == 0){
						returnList.add(v);
					}
				}
			break;
				
			case HasInventory:
				for(VirtualGood v : virtualGoodList){
					if(v.VirtualGoodUserInventory > 0){
						returnList.add(v);
					}
				}
			break;
		}
		
		return returnList;
	}
	
	/**
	 * Throws INPUT_VALUES_ERROR when the category is null; otherwise it keeps goods whose main
	 * category ID equals the given one, filtered by inventory like getAllVirtualGoods.
	 */
	protected static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory virtualGoodCategory , IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler{
		if(virtualGoodList == null || virtualGoodList.isEmpty()){
			LiIAPmanagerInterface.loadIAPLocaly();
		}
		
		
		List<VirtualGood> returnList =new ArrayList<VirtualGood>();
		if(virtualGoodCategory != null){
			switch(getVirtualGoodKind){
				case ALL :
					for(VirtualGood item : virtualGoodList){
						// Compares category IDs with compareTo, so every good needs a main
						// category with a non-null ID.
						if(item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0){
							returnList.add(item);
						}
					}
				break;
	
				case NoInventory:
					for(VirtualGood item : virtualGoodList){
						if((item.VirtualGoodUserInventory == 0) && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0){
							returnList.add(item);
						}
					}
				break;
					
				case HasInventory:
					for(VirtualGood item : virtualGoodList){
						if((item.VirtualGoodUserInventory > 0) && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0){
							returnList.add(item);
						}
					}
				break;
			}
		}else{
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR ,"Must enter Category and get Kind");
		}
		
		return returnList;
	}
	
	// ----------------------------------activity result handleing ----------------------------------------------------------
	
	// Called when a Google Play purchase flow ends; a successful purchase is consumed and credited to the user
	static LiIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 

				new LiIabHelper.OnIabPurchaseFinishedListener() {
					// Runs when Play reports the end of a purchase flow started by
					// buyVirtualCurrency.
					public void onIabPurchaseFinished(LiIabResult result, final LiPurchase purchase) {
						Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

						// A failed or cancelled flow returns here without calling any purchase
						// callback and leaves the payload row in place.
						if (result.isFailure()) {
							return;
						}

						// Consumption is started before crediting, and both go ahead without
						// waiting for each other, so the consumed purchase can be bought again.
						instance.mHelper.consumeAsync(purchase, mConsumeFinishedListener);//playstore - consume product - remove from user inventory
						handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(),purchase.getOriginalJson(),purchase.getPurchaseTime(),purchase.getDeveloperPayload());
					}
				};

				// Called when consumption is complete
	static LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
				new LiIabHelper.OnConsumeFinishedListener() {
					// Only logs the result; crediting does not depend on it.
					public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {
						Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

						if (result.isSuccess()) {
							Log.d(TAG, "Consumption successful. Provisioning.");
						} else {
							Log.d(TAG, "Failed Consumption");
						}
						Log.d(TAG, "End consumption flow.");
					}
				};
				
	/**
	 * Must be called from the hosting Activity's onActivityResult, because the helper completes
	 * the purchase flow only through this path.
	 */
	protected static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (LiIAPmanager.instance == null) {
			LiLogger.logError("onActivityResult", "LiIAPmanager isn't initialized");
			return;
		}
		
		// A null data intent only shows up as null in this log line.
		LiLogger.logInfo(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (instance.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	/**
	 * Credits a purchase only when the hash rebuilt from the stored payload row matches the hash
	 * stored with it, and only when the product identifier maps to a loaded currency. Results go
	 * to mLiCallbackIAPPurchase.
	 */
	protected static void handleSuccessfullPurchase(String signature ,final String productId , String signedData , long purchaseTime,String developerPayload){
		String md5 = "";
		String hash = "";
		// The payload row must exist: the cursor is read right after moveToFirst, and the product
		// ID and time come from that row, not from Play.
		if(developerPayload != null){
			Cursor cursor = instance.dbinstance.getPayLoad(developerPayload);
			cursor.moveToFirst();
			int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadAppStoreItem);
			final String productID = cursor.getString(index);

			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadHASH);
			hash = cursor.getString(index);

			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadTime);
			String time = cursor.getString(index);
			// Rebuilds the hash that buyVirtualCurrency stored from the same product, payload and
			// timestamp, so a changed row or a missing payload row stops the credit.
			md5 = LiSecurity.generateHash(productID + developerPayload + time);
			cursor.close();
			cursor = null;
		}
		
		// With an unknown product identifier nothing is reported, and the payload row stays in
		// place.
		if(md5.compareTo(hash) == 0){
			final  VirtualCurrency item = getAppStoreItemByIdentifier(productId);
			if(item != null ){
				boolean result = false;
				try {
					// An empty signature together with the test product ID grants the currency
					// directly instead of sending it to the server for verification.
					if(signature.equals("") &&  productId.equals(LiSecurity.TEST_PURCHASED)){
						result = AppStorePurchaseTestItems(item);
					}else{
						result =  AppStorePurchaseItem(signature,signedData, item, developerPayload , purchaseTime);	
					}
					
				} catch (LiErrorHandler e) {
					// On an exception the method returns early, so the payload row is not deleted
					// and the profile and events are not updated.
					if(mLiCallbackIAPPurchase != null){
						mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
					}	
					return;
				}
				// Profile statistics are updated on a background thread so the callback below is
				// not held up.
				if (result) {
					// update user profile
					new Thread(new Runnable() {
						@Override
						public void run() {
							updateUserSpentProfile(item);
						}
					}).start();
					
					// check events
					LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
				}
				// When the server returns false, the same verification-failed error is reported as
				// for a thrown exception.
				if(mLiCallbackIAPPurchase != null){
					if(result)
					{
						mLiCallbackIAPPurchase.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item);
					}else{
						mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
					}
				}
				
				// The payload row is deleted whether crediting succeeded or returned false.
				instance.dbinstance.deletePayLoad(developerPayload);
			}
		}
	}
	
	/**
	 * Adds one purchase at this currency's price to the spending profile, then saves the profile
	 * to shared preferences, the database and the server in that order. For example, a count of 2
	 * and a total of 10 with a price of 4 give a count of 3, a total of 14 and an average of 14
	 * over 3.
	 */
	private static void updateUserSpentProfile(VirtualCurrency virtualCurrency){				
			userProfileData.ProfileDataSpendCount = userProfileData.ProfileDataSpendCount + 1;
			userProfileData.ProfileDataSpendMax = (userProfileData.ProfileDataSpendMax > virtualCurrency.VirtualCurrencyPrice ? userProfileData.ProfileDataSpendMax : virtualCurrency.VirtualCurrencyPrice);
			userProfileData.ProfileDataSpendTotal = userProfileData.ProfileDataSpendTotal + virtualCurrency.VirtualCurrencyPrice;
			// The count was raised first, so this never divides by zero.
			userProfileData.ProfileDataSpendAvg = userProfileData.ProfileDataSpendTotal / userProfileData.ProfileDataSpendCount;
			userProfileData.ProfileDataLastPurchasedVC = virtualCurrency.VirtualCurrencyID;
			
			try {
				userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC, virtualCurrency.VirtualCurrencyID);
			} catch (LiJSONException e1) {
				LiLogger.logError(TAG + ": updateUserSpentProfile", "Error updateUserSpentProfile " + e1.getMessage());
			}
			
			try {
				// Each save step catches its own errors, so a failure in one still lets the later
				// steps run.
				sharedPrefrences.putMapValueToSharedPref(userProfileData.dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
			} catch (LiJSONException e1) {
				LiLogger.logError(TAG + ": updateUserProfile", "Error updateUserSpentProfile " + e1.getMessage());
			}
			
			try {
				datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_SPENT);
			} catch (LiJSONException e1) {
				LiLogger.logError(TAG + ": UserSpentProfile", "Error Failed Updating User Spent Profile Data update");
				
			}
			try {
				ProfileData.updateProfile();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			} catch (LiJSONException e) {
				e.printStackTrace();
			}		
	}
	
	/**
	 * Sends the Play signature, signed data and payload to LiIapDoActions, whose result decides
	 * the purchase outcome.
	 */
	public static boolean AppStorePurchaseItem(String receipt,String signedData, VirtualCurrency iap , String developerPayload , long purchaseTime) throws LiErrorHandler{
		
		return LiIapDoActions.PurchaseVirtualCurrency(iap, signedData ,receipt, developerPayload , purchaseTime);
	}
	
	/**
	 * Used for test purchases; credits the item as a grant.
	 */
	public static boolean AppStorePurchaseTestItems(VirtualCurrency item) throws LiErrorHandler {
		return LiIapDoActions.GiveVirtualCurrency(item);
	}
	
	public static Handler getHandler(){
		return mHandler;
	}
	
	/**
	 * Releases the billing helper and clears the instance, so the next getInstance builds a fresh
	 * one and runs billing setup again.
	 */
	public static void dispose() {
		if (instance!= null && instance.mHelper != null) {
			instance.mHelper.dispose();
		}
		if (instance != null) {
			instance.mHelper = null;
		}
		instance = null;
	}
	
	/**
	 * Silently does nothing when there is no instance or helper.
	 */
	public static void queryInventoryAsync(
			LiIabHelper.QueryInventoryFinishedListener listener) {
		if (instance!= null && instance.mHelper != null) {		
			instance.mHelper.queryInventoryAsync(listener);
		}
	}
	
	/**
	 * Same guard as queryInventoryAsync.
	 */
	public static void consumeAsync(LiPurchase purchase,final LiIabHelper.OnConsumeFinishedListener consumeFinishedListener){
		if (instance!= null && instance.mHelper != null) {		
			instance.mHelper.consumeAsync(purchase, consumeFinishedListener);
		}
	}
	
	/**
	 * Runs on the calling thread and needs an instance; it rebuilds virtualGoodList and
	 * virtualGoodKeyMap from the database.
	 */
	public static void ReloadVirtualGoodInventory() {
		Cursor cursor  = instance.dbinstance.getVirtualGood();
		virtualGoodList  = loadVirtualGoodsList(cursor , true);		
	}
	
	/**
	 * Handles purchases still owned in Play, such as ones whose flow result never arrived: each
	 * one is consumed and passed through the same payload-hash check as a fresh purchase.
	 */
	public static void handleFailedOnActivityResultRequests(){
		if (instance!= null && instance.mHelper != null) {
			instance.mHelper.queryInventoryAsync(new LiIabHelper.QueryInventoryFinishedListener(){

				@Override
				public void onQueryInventoryFinished(LiIabResult result,
						LiInventory inventory) {
					// inventory is used without checking result, so a failed query reaches this
					// line.
					Iterator<LiPurchase> iter = inventory.getAllPurchases().iterator();
					while(iter.hasNext()){
						LiPurchase purchase = iter.next();
						// Consumes through LiStore instead of this class's helper, and crediting
						// starts without waiting for consumption.
						LiStore.consumeAsync(purchase, mConsumeFinishedListener);
						handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(),purchase.getOriginalJson(),purchase.getPurchaseTime(),purchase.getDeveloperPayload());
					}
				}});		
		}
	}



	/**
	 * Each loader thread in LoadIAPLocaly calls this once, and synchronized keeps concurrent
	 * increments from being lost.
	 */
	@Override
	public synchronized void doWhenFinished() {
		++counterFinishedTThreadTasks;
		// Fires only when the count is exactly 3, so a second load on the same instance takes the
		// count past 3 and sends no further message 1.
		if(counterFinishedTThreadTasks == 3){
			handler.sendEmptyMessage(1);
		}
		
	}
}
