/*
 * Exposes the NPAccount SDK to native game code as static entry points and sends asynchronous
 * results back through one JNI callback. Most methods that expect a reply queue their SDK call
 * with runOnUiThread and give the SDK the shared listener. That listener turns each NXToyResult
 * into JSON and passes it, with its request tag and error code, to the native onResult on the UI
 * thread. Where the SDK uses a specialised listener (close, banner, plate, permission), a local
 * adapter sets a request tag and forwards to the same listener, so the native side tells replies
 * apart by tag. Getters, log senders and option calls run synchronously on the caller's thread.
 * All methods share a weak Activity reference and an optional service ID, and init, setActivity or
 * another Activity-taking method must run first because npaInstance dereferences sActivity.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.store.internal.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXPRequestPermissionInfo;
import kr.co.callalin.mdev.android.push.local.NPNotification;
import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.auth.result.NXToyBannerClickResult;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.NXToyMapResult;
import kr.co.callalin.npaccount.auth.result.NXToyRuntimePermissionResultExt;
import kr.co.callalin.npaccount.billing.NXPPaymentInfo;
import kr.co.callalin.npaccount.jnisupport.NPAccountJNISupport;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.setting.NPOptions;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Every member is static, so the class works as a process-wide bridge; its state lives in
 * sActivity, serviceID and the shared listener.
 */
public class NPAForUnreal {
	/**
	 * Held weakly so the bridge does not keep a finished Activity alive; get() can therefore
	 * return null later. The field itself stays null until setActivity first receives a non-null
	 * activity, and npaInstance and getActivity dereference it without a check.
	 */
	private static WeakReference<Activity> sActivity;
	
	/**
	 * Single sink for results. SDK replies arrive here directly, and locally built results from
	 * the adapter listeners below are passed in the same way. The native call is made from a
	 * runnable queued with runOnUiThread, so it runs on the UI thread whatever thread delivered
	 * the result.
	 */
	private static NPListener listener = new NPListener() {
		@Override
		public void onResult(final NXToyResult nxtoyResult) {

			ToyLog.d("NPAForUnreal " + nxtoyResult.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Gson's toJson(Object) serialises the runtime class, so subclass fields
					// appear in the JSON; for an NXToyBannerClickResult, for example,
					// result.landInfo is included next to requestTag and errorCode.
					NPAForUnreal.onResult(nxtoyResult.requestTag, nxtoyResult.errorCode, new Gson().toJson(nxtoyResult));
				}
			});
		}
	};

	/**
	 * Null selects the single-argument getInstance overload; once setServiceID stores a value,
	 * every later npaInstance call passes it, so setting it after the first call changes which
	 * overload is used from then on.
	 */
	private static String serviceID = null;

	/**
	 * Stores the activity first so that npaInstance, and the runnables queued after init returns,
	 * see this activity through getActivity.
	 */
	public static void init(Activity activity) {
		setActivity(activity);
		ToyLog.d("NPAForUnreal getInstance " + activity);
		npaInstance();
	}

	/**
	 * A null activity is only logged and leaves any earlier reference in place. The reference is
	 * replaced only when none is held, the held one was collected, or a different activity
	 * arrives; passing the same activity again keeps the existing WeakReference.
	 */
	public static void setActivity(Activity activity) {
		if(activity == null) {
			ToyLog.d("setActivity param(activity) is null");
		} else if(sActivity == null || sActivity.get() == null || !sActivity.get().equals(activity)) {
			sActivity = new WeakReference<Activity>(activity);
		}
	}

	public static void setServiceID (String serviceID) {
		NPAForUnreal.serviceID = serviceID;
	}

	/**
	 * Looks the SDK instance up again on every call rather than caching it here. If the Activity
	 * has been collected, sActivity.get() yields null and that null is what getInstance receives.
	 */
	public static NPAccount npaInstance() {
		if (serviceID == null) {
			return NPAccount.getInstance(sActivity.get());
		} else {
			return NPAccount.getInstance(sActivity.get(), serviceID);
		}
	}
	
	/**
	 * Returns null once the Activity held by the weak reference has been collected.
	 */
	public static Activity getActivity() {
		return sActivity.get();
	}

	/**
	 * Calls npaInstance before scheduling, so the SDK instance is obtained with the current
	 * activity even when the action is queued.
	 */
	public static void runOnUiThread(Runnable action) {
		npaInstance();
		Activity activity = getActivity();
		if(activity == null) {
			// With no live Activity the action is posted to the main looper and always runs later,
			// never inline.
			new Handler(Looper.getMainLooper()).post(action);
		} else {
			// Activity.runOnUiThread runs the action at once when the caller is already on the UI
			// thread, and queues it otherwise.
			activity.runOnUiThread(action);
		}
	}
		
	//////////////////////////
	//기본 연동
	//////////////////////////
	public static void enterToy(Activity activity) {
		// init comes before the runnable so that getActivity inside it returns the activity passed
		// here; the other Activity-taking entry points follow the same order.
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().enterToy(getActivity(), listener);
			}
		});
		
	}
	/**
	 * Runs on the caller's thread with no UI-thread hop and returns the SDK value directly.
	 */
	public static int getLoginType() {
		return npaInstance().getLoginType();
	}

	public static void login(Activity activity,final int logintype) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().login(getActivity(), logintype, listener);
			}
		});
	}
	/**
	 * Takes no activity, so it relies on one stored by an earlier init or setActivity.
	 */
	public static void logout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().logout(listener);
			}
		});
	}
	public static void unregisterService() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().unregisterService(listener);
			}
		});
	}
	public static void recoverUser()	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().recoverUser(getActivity(), listener);
			}
		});
	}

	public static void showTermsOfAgree() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showTermsOfAgree(getActivity(), listener);
			}
		});
	}

	/**
	 * Turns a JSON string into the map expected by showPlate and showHelpCenter. A JSON object is
	 * read directly with Gson; a JSON array is treated as a pair of key and value arrays. Null,
	 * empty or unusable input and any parse exception all give null, which callers pass on to the
	 * SDK as it is.
	 */
	private static Map convertParamToMap(String jsonparams) {
		Map params = null;
		try {
			if(jsonparams == null || jsonparams.isEmpty()) return null;

			Gson gson = new Gson();
			JsonElement jsonElement = gson.fromJson(jsonparams, JsonElement.class);
			if(jsonElement == null) {
				return null;
			}
			// An object goes through Gson's Map.class handling, where JSON numbers become Double
			// values.
			if(jsonElement.isJsonArray() == false){
				params = gson.fromJson(jsonElement, Map.class);
			} else {
				// kotlin parameters 가 LinkedHashMap 일때에는 List<List<String>> 처럼 추정되어 파싱된다. 첫번째 array에 key값들이 들어가있고, 두번째 array에는 value값들이 있다.
				List<List<String>> linkedMapStr = gson.fromJson(jsonElement, List.class);
				// Requires exactly two inner arrays, keys first and values second; one or three
				// arrays give null.
				if(linkedMapStr == null || linkedMapStr.size() != 2) return null;
				List<String> keyList = linkedMapStr.get(0);
				List<String> valueList = linkedMapStr.get(1);
				// An empty key list yields null even if values are present; a shorter value list
				// is allowed and handled below.
				if(keyList == null || keyList.isEmpty() || valueList == null) return null;
				Map<String, Object> linkedMap = new LinkedHashMap<>();
				for(int i=0; i < keyList.size(); i++) {
					// Keys drive the loop, so missing values become "" and surplus values are
					// dropped: [["a","b"],["1"]] gives {a=1, b=""}, and [["a"],["1","2"]] gives
					// {a=1}. LinkedHashMap keeps the key order.
					if(i < valueList.size()) {
						linkedMap.put(keyList.get(i), valueList.get(i));
					} else {
						linkedMap.put(keyList.get(i), "");
					}
				}
				return linkedMap;
			}
		} catch (Exception e) {
			// Swallows any exception; params is still null at this point, so the method returns
			// null.
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Both the JSON parsing and the SDK call happen inside the runnable on the UI thread.
	 */
	public static void showPlate(final int plateGroup,final String jsonparams) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToyLog.d(jsonparams);
				// May be null when jsonparams is null, empty or not in one of the two accepted
				// shapes.
				Map params = convertParamToMap(jsonparams);
				npaInstance().showPlate(getActivity(), plateGroup, params, new NPPlateListener() {
					@Override
					public void onActionPerformedResult(NXToyResult nxToyResult) {
						listener.onResult(nxToyResult);
					}
				});
			}

		});
	}	


	//////////////////////////
	//넥슨 메뉴
	//////////////////////////
	public static void showNotice(Activity activity) {

		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK's close result is forwarded to the shared listener after its tag is set.
				npaInstance().showNotice(getActivity(), new NPCloseListener() {
					@Override
					public void onClose(NXToyCloseResult result) {
						// Overwrites whatever tag the SDK set with ShowNotice so the native side
						// can match the close event to this call; showWeb and showOfferwall do the
						// same with their own tags.
						result.requestTag = NXToyRequestTag.ShowNotice.getValue();
						listener.onResult(result);
					}
				});
			}
		});
	}
	public static void showFAQ() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No listener is passed, so nothing is sent back to native code for this call.
				npaInstance().showFAQ(getActivity());
			}
		});
	}
	/**
	 * requestCode is passed through unchanged and no listener is given.
	 */
	public static void showForum(final int requestCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showForum(getActivity(), requestCode);
			}
		});
	}
	public static void showItemProbability() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showItemProbability(getActivity());
			}
		});
	}
	/**
	 * Uses the same conversion rules as showPlate, so a malformed string reaches the SDK as a null
	 * map.
	 */
	public static void showHelpCenter(final String jsonparams) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Map params = convertParamToMap(jsonparams);
				npaInstance().showHelpCenter(getActivity(), params);
			}
		});
	}

	public static void showTermsList(final String serviceTermsGroupId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showTermsList(getActivity(), serviceTermsGroupId);
			}
		});
	}

	public static void showGameInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showGameInfo(getActivity());
			}
		});
	}
	public static void getUserInfo(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getUserInfo(listener);
			}
		});
	}

	public static void showPushNSmsSetting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showPushNSmsSetting(getActivity(), listener);
			}
		});
	}

	public static void showDataBackup()	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showDataBackup(getActivity(), listener);
			}
		});
	}


	public static void showDataRestore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showDataRestore(getActivity(), listener);
			}
		});
	}


	//////////////////////////
	// 웹뷰
	//////////////////////////
	public static void showWeb(final String title, final String url) {
		// Delegates with an empty post body.
		showWeb(title, url, "");
	}

	public static void showWeb(final String title, final String url, final String postdata) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showWeb(getActivity(), title, url, postdata);
			}
		});
	}

	/**
	 * Unlike most methods, parsing and scheme-listener setup run on the caller's thread and only
	 * the SDK call is queued. A null string sends a null NXPWebInfo to the SDK.
	 */
	public static void showWeb(String webInfoString) {
		NXPWebInfo webInfo = null;

		if (webInfoString == null) {
			webInfo = null;
		} else {
			webInfo = NXJsonUtil.fromObject(webInfoString, NXPWebInfo.class);

			// Dereferences webInfo directly, so a non-null string must parse to a non-null object.
			List<NXPSchemeAction> schemeActions = webInfo.getSchemeActions();
			if(schemeActions != null && !schemeActions.isEmpty()) {
				for (NXPSchemeAction schemeAction : schemeActions) {
					// Each scheme action gets its own adapter; when the page triggers one, the
					// scheme and its data go to native code as a map result tagged SchemeAction.
					schemeAction.setSchemeActionListener(new NXPWebSchemeActionListener() {
						@Override
						public void actionPerformed(String scheme, String schemeData) {
							Map<String, Object> schemeMap = new HashMap<String, Object>();
							schemeMap.put("scheme", scheme);
							schemeMap.put("schemeData", schemeData);

							NXToyMapResult toyResult = new NXToyMapResult();
							toyResult.result = schemeMap;
							toyResult.requestTag = NXToyRequestTag.SchemeAction.getValue();
							listener.onResult(toyResult);
						}
					});
				}

			}
		}

		// Copied into a final local so the anonymous runnable can capture it.
		final NXPWebInfo info = webInfo;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showWeb(getActivity(), info, new NPCloseListener() {
					@Override
					public void onClose(NXToyCloseResult result) {
						result.requestTag = NXToyRequestTag.CloseWeb.getValue();
						listener.onResult(result);
					}
				});
			}
		});
	}

	public static void closeWeb() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().closeWeb();
			}
		});
	}

	public static void showEventWeb(final String eventId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showEventWeb(getActivity(), eventId);
			}
		});
	}

	//////////////////////////
	// 배너
	//////////////////////////
	public static void showBanner(Activity activity, final int groupcode)
	{
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Maps the three banner callbacks onto the shared listener: clicks and dismissals
				// get locally built results with their own tags, and failures are forwarded
				// unchanged.
				npaInstance().showBanner(getActivity(), groupcode, new NPBannerListener() {
					@Override
					public void onBannerClick(Activity activity, String landinginfo) {
						// Click results report success with errorCode 0 and empty texts; the
						// landing info travels in result.landInfo.
						NXToyBannerClickResult result = new NXToyBannerClickResult();
						result.requestTag = NXToyRequestTag.BannerClick.getValue();
						result.errorCode = 0;
						result.errorDetail = "";
						result.errorText = "";
						result.result.landInfo = landinginfo;
						listener.onResult(result);
					}

					@Override
					public void onFailed(NXToyResult result) {
						listener.onResult(result);
					}

					@Override
					public void onDismissBanner() {
						// Dismissal carries BannerClosed and the fixed text "banner close" in both
						// error fields.
						NXToyResult result = new NXToyResult();
						result.requestTag = NXToyRequestTag.BannerClosed.getValue();
						result.errorCode = 0;
						result.errorDetail = "banner close";
						result.errorText = "banner close";
						listener.onResult(result);
					}
				});
			}
		});
	}

	/**
	 * Not wrapped in runOnUiThread; the SDK call starts on the caller's thread, and the reply
	 * still reaches native code through the listener's UI-thread hop.
	 */
	public static void getBanners(int code) {
		npaInstance().getBanners(code, listener);
	}

	//////////////////////////////
	// 프리폼 배너 API
	/////////////////////////////
	public static void showEndingBanner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Four callbacks map to EndingBannerExit, EndingBannerClick and
				// EndingBannerClosed, while failures pass through unchanged. The Activity
				// arguments of the callbacks are not used.
				npaInstance().showEndingBanner(getActivity(), new NPEndingBannerListener() {
					@Override
					public void onExit(Activity activity) {
						// Exit is reported as a success result with empty texts and no payload.
						NXToyResult result = new NXToyResult();
						result.requestTag = NXToyRequestTag.EndingBannerExit.getValue();
						result.errorCode = 0;
						result.errorDetail = "";
						result.errorText = "";
						listener.onResult(result);

					}

					@Override
					public void onBannerClick(Activity activity, String landinginfo) {
						NXToyBannerClickResult result = new NXToyBannerClickResult();
						result.requestTag = NXToyRequestTag.EndingBannerClick.getValue();
						result.errorCode = 0;
						result.errorDetail = "";
						result.errorText = "";
						result.result.landInfo = landinginfo;

						listener.onResult(result);
					}

					@Override
					public void onFailed(NXToyResult result) {
						listener.onResult(result);
					}

					@Override
					public void onDismissBanner() {
						NXToyResult result = new NXToyResult();
						result.requestTag = NXToyRequestTag.EndingBannerClosed.getValue();
						result.errorCode = 0;
						result.errorDetail = "";
						result.errorText = "";
						listener.onResult(result);
					}
				});
			}
		});
	}

	/////////////////////////////
	// 캐시아이템
	/////////////////////////////
	public static void showSettlementFund(final String productCode, final String productName) {
		// Overload without a service SDS ID; the SDK chooses the default.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showSettlementFund(getActivity(), productCode, productName, listener);
			}
		});
	}

	/**
	 * Same flow as the overload above, with serviceSdsID passed through.
	 */
	public static void showSettlementFund(final String productCode, final String productName, final String serviceSdsID) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showSettlementFund(getActivity(), productCode, productName, serviceSdsID, listener);
			}
		});
	}
	/////////////////////////////
	// sns
	/////////////////////////////
	public static void share (final String title, final  String imageurl, final String content) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().commonShare(getActivity(), title, imageurl, content);
			}
		});
	}
	public static void getFriends (final int nextPage, final int snsType, final String filterType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK method takes snsType before nextPage, the reverse of this method's
				// parameter order.
				npaInstance().getFriends(snsType, nextPage, filterType, listener);
			}
		});
	}

	/////////////////////////
	// push
	/////////////////////////
	public static void pushInit(Activity activity, final String projectId) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The project ID is handed to gcmInit once an activity has been set by init.
				npaInstance().gcmInit(getActivity(), projectId);
			}
		});
	}
	public static void getSmsEnabled(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getSmsEnabled(getActivity(), listener);
			}
		});
	}

	public static void getPushPolicy() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getPushPolicy(listener);
			}
		});
	}

	public static void setPushPolicy(final String jsonPushPolicies) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Parsing happens inside the runnable on the UI thread; Gson returns null for a
				// null string, so a null policies object reaches the SDK in that case.
				npaInstance().setPushPolicy(new Gson().fromJson(jsonPushPolicies, NXPPushPolicies.class), listener);
			}
		});
	}

	///////////////////
	//퍼널로그
	///////////////////
	public static boolean sendFunnel(final String stepName, final String jsonparams) {
		// This and the following log and analytics methods run synchronously on the caller's
		// thread and return the SDK's boolean directly.
		return npaInstance().sendFunnel(stepName, jsonparams);
	}

	public static boolean sendFunnel(final String stepName) {
		return  npaInstance().sendFunnel(stepName);
	}

	///////////////////
	//넥슨로그
	///////////////////
	public static boolean sendNXLog(final String stepName, final String jsonparams) {
		return npaInstance().sendNXLog(stepName, jsonparams);
	}

	public static boolean sendStageLog(final int stage, final String gameCode) {
		return npaInstance().sendStageLog(stage, gameCode);
	}

	public static boolean sendErrorLog(final int errorCode, final String jsonparams) {
		return  npaInstance().sendErrorLog(errorCode, jsonparams);
	}

	public static boolean sendLog(final String logType, final String jsonparams) {
		return npaInstance().sendLog(logType, jsonparams);
	}

	public static boolean sendOnlyOnceLog(final String logType, final String jsonparams) {
		return npaInstance().sendOnlyOnceLog(logType, jsonparams);
	}

	public static void setNexonAnalyticsUserInfo(String userId, String userGroupNo) {
		npaInstance().setNexonAnalyticsUserInfo(userId, userGroupNo);
	}

	public static boolean setNexonAnalyticsUserExtraInfo(String key, String value) {
		return npaInstance().setNexonAnalyticsUserExtraInfo(key, value);
	}

	public static boolean setNexonAnalyticsDevLogLevel(int level) {
		return npaInstance().setNexonAnalyticsDevLogLevel(level);
	}

	public static boolean sendDevLog(int logLevel, String jsonparams) {
		return npaInstance().sendDevLog(logLevel, jsonparams);
	}

	///////////////////
	//push
	///////////////////
	public static void showPushMenu(Activity activity) {

		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showPushMenu(getActivity(), listener);
			}
		});
	}
	
	public static void dispatchLocalPush(final String noti) {
		// The argument is Base64 text; it is decoded on the caller's thread, before the hop, and
		// the decoded JSON string is what NPNotification.dispatch receives.
		final String jsonnoti = Utility.base64DecodeStr(noti);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NPNotification.dispatch(getActivity(), jsonnoti);
			}
		});

	}

	public static void dispatchLocalPushList(final String jsonnotilist) {
		// Decoded the same way as dispatchLocalPush before being handed to dispatchList.
		final String notiList = Utility.base64DecodeStr(jsonnotilist);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NPNotification.dispatchList(getActivity(), notiList);
			}
		});

	}
	
	public static void cancelLocalPush(final int id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().cancelLocalPush(getActivity(), id);
			}
		});
	}

	public static void cancelLocalPushList(final String jsonidlist) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToyLog.d(jsonidlist);
				// A TypeToken is needed because ArrayList<Integer>.class cannot be written;
				// generic erasure would otherwise lose the element type.
				java.lang.reflect.Type collectionType = new TypeToken<ArrayList<Integer>>(){}.getType();
				List<Integer> idlist = NXJsonUtil.fromObject(jsonidlist, collectionType);	
				ToyLog.d(idlist.toString());
				// Unboxes into the int[] NPNotification.cancel expects; "[3,7]" becomes {3, 7}.
				// The parsed list must be non-null, since toString and size are called on it.
				int[] ids = new int[idlist.size()];
				for(int i = 0; i < idlist.size(); i++)
				{
					ids[i] = idlist.get(i).intValue();
				}
				NPNotification.cancel(getActivity(), ids);
			}
		});
	}

	public static void cancelAllLocalPush() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().cancelAllLocalPush(getActivity());
			}
		});
	}

	/***** Country and Locale *****/
	public static void setCountry(int code) {
		// Converts the numeric code to an NXLocale country before passing it on; getCountry
		// converts back with getCountryCodeNumber, so the same number round-trips.
		npaInstance().setCountry(NXLocale.getCountryFromCodeNumber(code));
	}
	public static int getCountry()	{
		return npaInstance().getCountry().getCountryCodeNumber();
	}
	public static String getCountryLetterCode()	{
		return npaInstance().getCountryLetterCode();
	}
	public static void getCountryFromServer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getCountryFromServer(listener);
			}
		});
	}
	public static void loadLocatedCountry() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().loadLocatedCountry(listener);
			}
		});
	}
	public static void setLocale(int code) {
		// Same numeric-code conversion as setCountry, using the locale table; getLocale reverses
		// it.
		npaInstance().setLocale(NXLocale.getLocaleFromCodeNumber(code));
	}
	public static int getLocale() {
		return npaInstance().getLocale().getLocaleCodeNumber();
	}

	/***** SNS Feature *****/
	public static void getSnsTokenList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getSnsTokenList(getActivity(), listener);
			}
		});
	}

	public static void snsConnect(final int snsType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().snsConnect(getActivity(), snsType, listener);
			}
		});
	}

	public static void snsDisConnect(final int snsType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().snsDisconnect(getActivity(), snsType, listener);
			}
		});
	}

	public static void getSnsUserInfo(final int snsType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getSnsUserInfo(snsType, getActivity(), listener);
			}
		});
	}

	public static void getSnsConnectionStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getSnsConnectionStatus(getActivity(), listener);
			}
		});
	}

	public static void getServiceInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getServiceInfo(listener);
			}
		});
	}

	/***** Game Service */
	public static void showAchievement() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showAchievement(getActivity(), listener);
			}
		});
	}

	public static void setStepsAchievement(final String achievementName, final int steps) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().setStepsAchievement(getActivity(), achievementName, steps);
			}
		});
	}

	public static void unlockAchievement(final String achievementName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().unlockAchievement(getActivity(), achievementName);
			}
		});
	}

	public static void incrementAchievement(final String achievementName, final int steps) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().incrementAchievement(getActivity(),achievementName, steps);
			}
		});
	}

	public static void loadAchievementData(final int reload) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only 1 means reload; 0, 2 or -1 all give false. This differs from getPromotion,
				// showToday and billingRestore below, where any non-zero value means true.
				npaInstance().loadAchievementData(getActivity(),reload == 1? true : false, listener);
			}
		});
	}

	public static void showAllLeaderBoard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showAllLeaderBoard(getActivity(), listener);
			}
		});
	}

	public static void showLeaderBoard(final String leaderboardId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showLeaderBoard(getActivity(), leaderboardId, listener);
			}
		});
	}

	public static void submitScore(final String leaderboardID, final long score) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().submitScore(getActivity(), leaderboardID, score);
			}
		});
	}

	public static void incrementAchievementImmediate(final String achievementName, final int steps)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().incrementAchievementImmediate(getActivity(),achievementName, steps, listener);
			}
		});
	}

	public static void unlockAchievementImmediate(final String achievementName)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().unlockAchievementImmediate(getActivity(),achievementName, listener);
			}
		});
	}

	public static void setStepsAchievementImmediate(final String achievementName, final int steps) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().setStepsAchievementImmediate(getActivity(),achievementName, steps, listener);
			}
		});
	}

	public static void submitScoreImmediate(final String leaderboardDummyId, final long score) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().submitScoreImmediate(getActivity(), leaderboardDummyId, score, listener);
			}
		});
	}

	public static void loadCurrentPlayerLeaderboardScore(final String leaderboardId, final int timeSpan, final int collectionType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().loadCurrentPlayerLeaderboardScore(getActivity(), leaderboardId, timeSpan, collectionType, listener);
			}
		});
	}

	//facebook
	public static void fbActivateApp(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passes the Application rather than the Activity; nothing is passed once the
				// Activity is gone.
				Activity activity = getActivity();
				if (activity != null) {
					npaInstance().fbActivateApp(activity.getApplication());
				}
			}
		});
	}

	public static void fbDeactivateApp(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbDeactivateApp();
			}
		});
	}

	public static void fbLogPurchase(final double purchaseAmount, final String currency, final String map){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbLogPurchase(purchaseAmount, currency, map);
			}
		});
	}

	public static void fbLogEvent(final String eventName){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbLogEvent(eventName);
			}
		});
	}

	public static void fbLogEvent(final String eventName, final double value){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbLogEvent(eventName, value);
			}
		});
	}

	public static void fbLogEvent(final String eventName, final String map){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbLogEvent(eventName, map);
			}
		});
	}

	public static void fbLogEvent(final String eventName, final double value, final String map ){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbLogEvent(eventName, value, map);
			}
		});
	}

	public static void fbFetchDeferredAppLink(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbFetchDeferredAppLink(getActivity(), listener);
			}
		});
	}

	public static void fbShare(final String title, final String desc, final String contentUrl, final String imageUrl){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().fbShare(getActivity(), title, desc, contentUrl ,imageUrl, listener);
			}
		});
	}



	public static void setPushAgreement(final int agreeState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().setPushAgreement(agreeState, listener);
			}
		});
	}

	////////////
	// runtime permission
	///////////
	public static void requestPermissions(final String permssionInfo, final int requestCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NXPRequestPermissionInfo nxpPermissionInfos = null;
				if (permssionInfo != null) {
					nxpPermissionInfos = NXJsonUtil.fromObject(permssionInfo, NXPRequestPermissionInfo.class);
				} else {
					nxpPermissionInfos = NXJsonUtil.fromObject("", NXPRequestPermissionInfo.class);
				}
				// The permission callback is adapted into a result tagged RequestPermissions so
				// the native side receives the request code and per-permission outcomes as JSON.
				npaInstance().requestPermissions(getActivity(), nxpPermissionInfos, requestCode, new NPRuntimePermissionListener() {
					@Override
					public void onResult(int requestCode, String[] permissions, int[] grantResults) {
						// The permissions and grantResults arrays are stored as received, so their
						// indices line up in the serialised result.
						NXToyRuntimePermissionResultExt result = new NXToyRuntimePermissionResultExt();
						result.requestTag = NXToyRequestTag.RequestPermissions.getValue();
						result.result.requestCode = requestCode;
						result.result.permissions = permissions;
						result.result.grantResults = grantResults;
						listener.onResult(result);
					}
				});
			}
		});
	}

	////////////
	// offer wall
	///////////
	public static boolean isAvailableOfferwall() {
		return npaInstance().isAvailableOfferwall();
	}

	public static void showOfferwall(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showOfferwall(getActivity(), new NPCloseListener() {
					@Override
					public void onClose(NXToyCloseResult result) {
						result.requestTag = NXToyRequestTag.ShowOfferwall.getValue();
						listener.onResult(result);
					}
				});
			}
		});
	}

	////////////
	// gameplatform
	///////////
	public static void connectGamePlatform() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().connectGamePlatform(getActivity(), listener);
			}
		});
	}

	public static void disconnectGamePlatform() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().disconnectGamePlatform(getActivity(), listener);
			}
		});
	}

	////////////
	// promotion
	////////////
	public static void getPromotion(final String placementId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getPromotion(getActivity(), placementId, listener);
			}
		});
	}

	/**
	 * The int flag arrives from native code; 1 and -1 both enable the local cache.
	 */
	public static void getPromotion(final String placementId, final int enableLocalCache) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean enableLocalCacheBool = true;
				if (enableLocalCache == 0) { enableLocalCacheBool = false; }			// int형으로 왔기 때문에 0일 때만 false로 적용
				npaInstance().getPromotion(getActivity(), placementId, enableLocalCacheBool, listener);
			}
		});
	}

	public static void showPromotion(final String placementId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showPromotion(getActivity(), placementId, listener);
			}
		});
	}

	public static boolean isAuthCrashError(int errorCode) {
		return npaInstance().isAuthCrashError(errorCode);
	}

	public static boolean isEnableGamePlatform() {
		return npaInstance().isEnableGamePlatform();
	}

	//////////
	// screen capture
	//////////

	public static void screenCapture() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().screenCapture(getActivity(), listener);
			}
		});
	}

	public static void getPlayerStats(final int forceReload) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only 1 forces a reload; any other value, including 2, is treated as false.
				npaInstance().getPlayerStats(forceReload == 1, listener);
			}
		});
	}

	public static void logoutGamePlatform() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().logoutGamePlatform(listener);
			}
		});
	}

	/////////////////
	//광고 아이디 획득
	/////////////////
	public static void getAdvertisingId() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getAdvertisingId(listener);
			}
		});
	}

	///////////////////
	//계정 별 설정 메뉴
	///////////////////
	public static void showAccountMenu(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showAccountMenu(getActivity(), listener);
			}
		});
	}

	public static void showToday(final int topGrid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showToday(getActivity(), topGrid);
			}
		});
	}

	///////////////////
	//프리폼 오늘의 띠배너 출력
	///////////////////
	public static void showToday(final int topGrid, final int disabledShowDay) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean disabledShowDayBool = false;
				// Any non-zero value sets the flag, so 1 and -1 both give true.
				if (disabledShowDay != 0) { disabledShowDayBool = true; }
				npaInstance().showToday(getActivity(), topGrid, disabledShowDayBool, listener);
			}
		});
	}

	/*****************
	 * Billing 관련
	 *****************/
	public static void billingRequestProducts(final String productIds) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Product IDs arrive as a JSON array string and are parsed with Gson into a raw
				// List.
				List<String> pIdList = null;
				try {
					// On a parse exception the error is logged and pIdList stays null, and that
					// null list is still passed to billingRequestProducts.
					pIdList = new Gson().fromJson(productIds, List.class);
				} catch (Exception e) {
					ToyLog.e("In billingRequestProducts exception:" + e.toString());
				}
				NPAccount account = npaInstance();
				account.billingRequestProducts(pIdList, listener);
			}
		});
	}

	public static void billingPayment(final String paymentInfoStr) {
		// Logged on the caller's thread before parsing is queued.
		ToyLog.d("paymentInfoStr:" + paymentInfoStr);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NXPPaymentInfo info = null;
				try {
					// As with product IDs, a failed parse is logged and a null payment info is
					// still passed to the SDK.
					info = NXJsonUtil.fromObject(paymentInfoStr, NXPPaymentInfo.class);
				} catch (Exception e) {
					ToyLog.e("In billingPayment exception:" + e.toString());
				}
				NPAccount account = npaInstance();
				account.billingPayment(info, getActivity(), listener);
			}
		});
	}

	public static void billingFinish(final String stampToken) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NPAccount account = npaInstance();
				account.billingFinish(stampToken, listener);
			}
		});
	}

	public static void billingRestore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NPAccount account = npaInstance();
				account.billingRestore(listener);
			}
		});
	}

	public static void billingRestore(final int showProgressIndicator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any non-zero value turns the progress indicator on.
				boolean indicator = false;
				if (showProgressIndicator != 0) { indicator = true; }
				NPAccount account = npaInstance();
				account.billingRestore(getActivity(), indicator, listener);
			}
		});
	}

	public static void resolveAlreadyLoginedUser() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().resolveAlreadyLoginedUser(getActivity(), listener);
			}
		});
	}
	
	public static void onNewIntent(final Intent intent)
	{
		// Forwarded synchronously on the caller's thread.
		npaInstance().onNewIntent(intent);
	}

	/** Activity lifecycle */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// setActivity runs first so the SDK sees the activity receiving the result; if the
		// argument is null, the previously stored activity is used instead.
		setActivity(activity);
		ToyLog.d("NPAForUnreal onActivityResult activity:" + activity);
		// Passes sActivity.get() rather than the argument, so it relies on setActivity having kept
		// or replaced the stored reference.
		npaInstance().onActivityResult(sActivity.get(), requestCode, resultCode, data, listener);
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		setActivity(activity);
		ToyLog.d("NPAForUnreal onActivityResult activity:" + activity);
		npaInstance().onRequestPermissionsResult(sActivity.get(), requestCode, permissions, grantResults);
	}

	/**
	 * Implemented in native code; it is called in this class only from the shared listener, and
	 * calling it before the library that provides it is loaded throws UnsatisfiedLinkError.
	 */
	public static native void onResult(int requestTag, int errorCode, String json);


	/**
	 * Delivers an externally supplied JSON message to native code as a map result tagged
	 * RecvRemoteNotification.
	 */
	public static void sendMessageToUnreal(final String jsonstring) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Gson parses the JSON object into the map; numbers become Double values.
					NXToyMapResult result = new NXToyMapResult();

					Gson gson = new Gson();
					result.result = gson.fromJson(jsonstring, Map.class);
					result.requestTag = NXToyRequestTag.RecvRemoteNotification.getValue();
					listener.onResult(result);
				} catch (Exception e) {
					e.printStackTrace();
					ToyLog.d("jsonstring to metaData exception:" + e.toString());
					// On a parse failure a result with the same tag but no map is still sent, so
					// the native side hears about every message it was handed.
					NXToyMapResult result = new NXToyMapResult();
					result.requestTag = NXToyRequestTag.RecvRemoteNotification.getValue();
					listener.onResult(result);
				}
			}
		});
	}

	/**
	 * serviceCode is not declared final; the anonymous runnable can capture it only because it is
	 * effectively final, which needs Java 8 or later.
	 */
	public static void webShop(int serviceCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().webShop(getActivity(), serviceCode, listener);
			}
		});
	}

	/**
	 * Runs synchronously; a null string makes Gson return null, so the SDK options are left
	 * unchanged, and parse exceptions are logged and swallowed.
	 */
	public static void setOptions(String optionStr) {
		try {
			NPOptions options = new Gson().fromJson(optionStr, NPOptions.class);
			ToyLog.d("NPOptions:" + options);
			if(options != null) {
				npaInstance().setOptions(options);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToyLog.d("jsonstring to NPOption exception:" + e.toString());
		}
	}

	/**
	 * Returns the current SDK options serialised with Gson, the same shape setOptions accepts.
	 */
	public static String getOptions() {
		return new Gson().toJson(npaInstance().getOptions());
	}

	public static void getNexonSN(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getNexonSN(getActivity(), listener);
			}
		});
	}
	public static void getNexonSN(Activity activity, final int gmsuse) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any non-zero gmsuse enables the flag, matching the other int-to-boolean
				// conversions except loadAchievementData and getPlayerStats.
				boolean useGMS = false;
				if (gmsuse != 0) { useGMS = true; }
				npaInstance().getNexonSN(getActivity(), useGMS, listener);
			}
		});
	}

	public static void getNexonSNByNaverChannel(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().getNexonSNByNaverChannel(getActivity(), listener);
			}
		});
	}

	/////////
	///2차비밀번호
	////////
	public static void setupSecondPassword(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().setupSecondPassword(getActivity(), listener);
			}
		});
	}

	public static void verifySecondPassword(Activity activity) {
		init(activity);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().verifySecondPassword(getActivity(), listener);
			}
		});
	}


	/**
	 * Static delegation that does not touch npaInstance, so it works before any activity is set.
	 */
	public static String getToySampleVerificationUrl() {
		return NPAccountJNISupport.getToySampleVerificationUrl();
	}

	/////////
	///탈퇴
	//////////
	public static void unregisterNexonMembership(Activity activity) {
		init(activity);
		// Calls runOnUiThread on the argument directly instead of the helper, so activity must be
		// non-null here; the Handler fallback does not apply.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().unregisterNexonMembership(getActivity(), listener);
			}
		});
	}
}
