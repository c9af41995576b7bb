/*
 * Fetches and shows account-related dialogs: a plate of menu items, the terms list, the user's
 * account info, game info and an unregistration screen. showPlate asks getPlateInfo for the plate
 * of a group, which first looks for a locale-keyed cached list in preferences and otherwise
 * requests the plate from the server. checkPlateItems then filters the items and may check the
 * kakao_account connection before the plate and the caller's parameters go to the dialog as JSON.
 * Plate actions reach the caller's listener, except the "community" tag, which opens the community
 * screen and turns its banner clicks and closes into listener callbacks. One lazily created
 * instance is shared until the finalizer's finalize clears it.
 */
package kr.co.callalin.npaccount.plate;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsListRequest;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.auth.result.model.NXToyPlateInfo;
import kr.co.callalin.npaccount.board.NXPCommunityManager;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NXPKakaoConnectionStatusListener;
import kr.co.callalin.npaccount.plate.request.NXToyGetGameInfoRequest;
import kr.co.callalin.npaccount.plate.request.NXToyGetPlateRequest;
import kr.co.callalin.npaccount.plate.result.NXToyGameInfoResult;
import kr.co.callalin.npaccount.plate.result.NXToyPlateActionPerformedResult;
import kr.co.callalin.npaccount.plate.result.NXToyPlateInfoResult;
import kr.co.callalin.npaccount.sns.NXPKakaoSocialManager;
import kr.co.callalin.npaccount.sns.result.NXPKakaoConnectionStatusResult;
import kr.co.callalin.toy.android.ui.baseplate.NPGameInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPBasePlateDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPNexonUnregisterDialog;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXToyPlateManager {
	private static NXToyPlateManager instance;
	/**
	 * When finalize runs, the shared instance is dropped, so the next getInstance call builds a
	 * new manager instead of returning the old one.
	 */
	private static NXPFinalizer finalizer = new NXPFinalizer() {
		@Override
		public void finalize() {
			instance = null;
		}
	};

	private NXToyPlateManager() {

	}

	/**
	 * The outer null check skips the lock once the instance exists. The inner check stops two
	 * threads that both saw null from each creating a manager.
	 */
	public static NXToyPlateManager getInstance() {
		if (instance == null) {
			synchronized (NXToyPlateManager.class) {
				if (instance == null) {
					instance = new NXToyPlateManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Uses group 0 and no listener, so plate actions are not reported back to the caller.
	 */
	public void showPlate(final Activity activity, Map<String, Object> parameters) {
		showPlate(activity, 0, parameters, null);
	}

	public void showPlate(final Activity activity, int group, Map<String, Object> parameters) {
		showPlate(activity, group, parameters, null);
	}

	/**
	 * The plate is looked up asynchronously for the given group. On success the dialog is shown
	 * with plateActionListener attached. On failure only an alert carrying the server's error text
	 * is shown, and the listener is not called.
	 */
	public void showPlate(final Activity activity, final int group, final Map<String, Object> parameters, final NPPlateListener listener) {
		final NXPBasePlateDialog.NXPPlateViewActionListener plateActionListener = new NXPBasePlateDialog.NXPPlateViewActionListener() {
			@Override
			public void onResult(String functionCodeTag, NXToyResult result) {
				// Only the "community" tag is handled here. Every other tag's result is passed to
				// the caller unchanged, and is dropped when listener is null.
				if ("community".equals(functionCodeTag)) {
					NXPCommunityManager.getInstance().showCommunity(activity, getCommunityMeta(result), new NPBannerClickListener() {
						@Override
						public void onClickBanner(String jsonStr) {
							// A banner click is reported as a PlateButtonClick action with code 0
							// and the banner's JSON as its result, so the caller receives it the
							// same way as a plate button press.
							NXToyPlateActionPerformedResult plateActionPerformedResult = new NXToyPlateActionPerformedResult(0, "", "");
							plateActionPerformedResult.requestTag = NXToyRequestTag.PlateButtonClick.getValue();
							plateActionPerformedResult.result = jsonStr;
							
							if (listener != null) {
								listener.onActionPerformedResult(plateActionPerformedResult);
							}
						}
					}, new NPCloseListener() {
						@Override
						public void onClose(NXToyCloseResult closedResult) {
							if (listener != null) {
								// Closing the community screen is reported as a PlateClosed event
								// with the SUCCESS code.
								NXToyResult callbackResult = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
								callbackResult.requestTag = NXToyRequestTag.PlateClosed.getValue();
								listener.onActionPerformedResult(callbackResult);
							}
						}
					}, new NPListener() {
						@Override
						public void onResult(NXToyResult result) {
							// If the community screen fails, an alert is shown instead. Confirming
							// it sends the same PlateClosed event a normal close would, so the
							// caller sees the plate flow end in either case.
							NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

							new NXPAlertDialog.Builder(activity)
									.setMessage(localeManager.getString(R.string.npres_community_error_in_baseplate))
									.setPositiveButton(localeManager.getString(R.string.confirm), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (listener != null) {
												NXToyResult callbackResult = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
												callbackResult.requestTag = NXToyRequestTag.PlateClosed.getValue();
												listener.onActionPerformedResult(callbackResult);
											}
										}
									})
									.create()
									.show();
						}
					});
				} else {
					if (listener != null) {
						listener.onActionPerformedResult(result);
					}
				}
			}

			// Returns null for any result that is not an NXToyPlateActionPerformedResult.
			// Otherwise its result string is parsed as a flat JSON object of strings, e.g.
			// {"a":"b"} becomes a map with key a and value "b".
			private Map getCommunityMeta(NXToyResult result) {
				if (!(result instanceof NXToyPlateActionPerformedResult)) {
					return null;
				}

				NXToyPlateActionPerformedResult plateActionPerformedResult = (NXToyPlateActionPerformedResult) result;
				return NXJsonUtil.fromObject(plateActionPerformedResult.result, new TypeToken<Map<String, String>>(){}.getType());
			}
		};

		getPlateInfo(activity, group, new NXPGetPlateListener() {
			@Override
			public void onSuccess(final NXToyBasePlate basePlateDefinition) {
				ToyLog.it(NXToyIntegrationTestCode.ShowBasePlate, "Show Plate.", "group", group, "parametersJsonStr", parameters, "BasePlate", basePlateDefinition);
				// The dialog takes the plate definition and the caller's parameters as JSON
				// strings, so both are serialized with Gson here.
				String basePlateJsonStr = new Gson().toJson(basePlateDefinition);
				String parametersJsonStr = new Gson().toJson(parameters);
				NXPBasePlateDialog basePlateDialog = NXPBasePlateDialog.newInstance(activity, basePlateJsonStr, parametersJsonStr);
				basePlateDialog.setPlateListener(plateActionListener);
				basePlateDialog.showDialog(activity, "NXPBasePlateDialog");
			}

			@Override
			public void onFail(final String message) {
				// The alert is posted with runOnUiThread, so it is built on the UI thread
				// whichever thread onFail is called from.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
						new NXPAlertDialog.Builder(activity)
								.setMessage(message)
								.setPositiveButton(localeManager.getString(R.string.confirm), null)
								.create()
								.show();
					}
				});
			}
		});
	}

	public void showTermsList(final Activity activity, final String title) {
		// Asks for the terms under the "baseplate" key. On success the returned terms go into a
		// dialog titled with the caller's title; on failure the error is logged and its text is
		// shown in an alert.
		NXToyGetTermsListRequest request = new NXToyGetTermsListRequest("baseplate");
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(final NXToyResult result) {
				if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					// The cast relies on a successful response to this request being an
					// NXToyTermsListResult.
					NXToyTermsListResult termsListResult = (NXToyTermsListResult) result;
					final NXToyTermsListResult.ResultSet data = termsListResult.result;
					NPTermsListDialog termsDialog = NPTermsListDialog.newInstance(activity, title);
					termsDialog.setTermsList(data.terms);
					termsDialog.showDialog(activity, "NPTermsListDialog");
				} else {
					ToyLog.e("failed GetTermsList. result:" + result.toString());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
							new NXPAlertDialog.Builder(activity)
									.setMessage(result.errorText)
									.setPositiveButton(localeManager.getString(R.string.confirm), null)
									.create()
									.show();
						}
					});
				}
			}
		});
	}

	/**
	 * Shows the session's login type and display name.
	 */
	public void showMyAccount(final Activity activity, String title) {
		NXToySessionManager sessionManager = NXToySessionManager.getInstance();
		// A session type of -1 makes this return without showing anything.
		if (sessionManager.getSession().getType() == -1) {
			return;
		}
		NXToySession session = sessionManager.getSession();
		NPUserInfoDialog dialog = NPUserInfoDialog.newInstance(activity, title, session.getType(), session.getDisplayName());
		dialog.showDialog(activity, "NPUserInfoDialog");
	}

	public void showGameInfo(final Activity activity) {
		// On success the result set is serialized back to JSON for the game info dialog. On
		// failure the error is logged and its text is shown in an alert on the UI thread.
		NXToyGetGameInfoRequest request = new NXToyGetGameInfoRequest();
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(final NXToyResult result) {
				if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					NXToyGameInfoResult gameInfoResult = (NXToyGameInfoResult) result;
					final NXToyGameInfoResult.ResultSet data = gameInfoResult.result;
					String gameInfoJson = new Gson().toJson(data);
					NPGameInfoDialog gameInfoDialog = NPGameInfoDialog.newInstance(activity, gameInfoJson);
					gameInfoDialog.showDialog(activity, "NPGameInfoDialog");
				} else {
					ToyLog.e("failed GetGameInfo. result:" + result.toString());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
							new NXPAlertDialog.Builder(activity)
									.setMessage(result.errorText)
									.setPositiveButton(localeManager.getString(R.string.confirm), null)
									.create()
									.show();
						}
					});
				}
			}
		});
	}

	/**
	 * Uses the same -1 session guard as showMyAccount. The dialog receives the login type and the
	 * masked email id, and its result is passed to listener only when listener is not null.
	 */
	public void showNexonUnregister(final Activity activity, String title, final NPListener listener) {
		NXToySessionManager sessionManager = NXToySessionManager.getInstance();
		if (sessionManager.getSession().getType() == -1) {
			return;
		}
		NXToySession session = sessionManager.getSession();
		NXPNexonUnregisterDialog dialog = NXPNexonUnregisterDialog.newInstance(activity, title, session.getType(), session.getMaskedEmailId());
		dialog.setResultListener(new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
		dialog.showDialog(activity, "NPUserInfoDialog");
	}

	public void showKakaoAccountSettings(Activity activity) {
		NXPKakaoSocialManager kakaoSocialManager = NXPKakaoSocialManager.getInstance();
		// A null listener is passed, so the caller gets no result back from the settings screen.
		kakaoSocialManager.showKakaoMessageSettings(activity, null);
	}

	/**
	 * The cache is keyed by the current locale code and holds a JSON array of plates. The first
	 * entry whose group matches is used, and no request is sent; e.g. with cached groups 0 and 1,
	 * asking for group 1 picks the second entry.
	 */
	private void getPlateInfo(@NonNull final Context context, final int group, final NXPGetPlateListener getPlateListener) {
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		// 로케일별로 저장된 플레이트 정보를 먼저 사용하고, 없으면 서버에 요청
		String basePlateStr = NXToyCommonPreferenceController.getInstance().getBasePlate(localeManager.getLocale().getLocaleCode());
		if (NXStringUtil.isNotNull(basePlateStr)) {
			List<NXToyBasePlate> savedBasePlateList = NXJsonUtil.fromObject(basePlateStr, new TypeToken<ArrayList<NXToyBasePlate>>() {
			}.getType());
			for (int i=0; i<savedBasePlateList.size(); i++) {
				final NXToyBasePlate basePlateDefinition = savedBasePlateList.get(i);
				// With a null listener a cached match is not used, and the flow falls through to
				// the server request below.
				if (basePlateDefinition.group == group && getPlateListener != null) {
					checkPlateItems(context, basePlateDefinition, getPlateListener);
					return;
				}
			}
		}

		// Reached when nothing is cached for the locale or no cached entry has the requested
		// group.
		NXToyGetPlateRequest request = new NXToyGetPlateRequest(group);
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(final NXToyResult result) {
				if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					NXToyPlateInfoResult plateInfoResult = (NXToyPlateInfoResult) result;
					final NXToyPlateInfoResult.ResultSet data = plateInfoResult.result;
					// The server result carries only items and title, so the requested group is
					// set on a new plate built from them.
					final NXToyBasePlate basePlateDefinition = new NXToyBasePlate();
					basePlateDefinition.group = group;
					basePlateDefinition.items = data.items;
					basePlateDefinition.title = data.title;

					checkPlateItems(context, basePlateDefinition, getPlateListener);
				} else {
					ToyLog.e("failed GetPlate. result:" + result.toString());
					// The server's error text becomes the message the caller shows in its alert.
					getPlateListener.onFail(result.errorText);
				}
			}
		});
	}

	private void checkPlateItems(@NonNull final Context context, @NonNull final NXToyBasePlate basePlateDefinition, @NonNull final NXPGetPlateListener listener) {
		if (basePlateDefinition.items == null || basePlateDefinition.items.isEmpty()) {
			return;
		}

		// Items are copied into a new list that replaces the plate's own list, so the removal
		// further down works on this filtered copy.
		ArrayList<NXToyPlateInfo> items = new ArrayList<>();
		// 회원탈퇴 항목은 useNexonUnregisterRecipe() 조건을 만족할 때만 노출
		boolean useNexonUnregisterRecipe = true;
		if (!useNexonUnregisterRecipe()) {
			useNexonUnregisterRecipe = false;
		}

		// Records the position in the filtered list, not the original one, because items.size() is
		// read before the add. E.g. [account_withdrawal, kakao_account] with the withdrawal item
		// dropped gives index 0. If more than one kakao_account item appears, the last one's index
		// is kept.
		int kakaoAccountRecipeIndex = -1;
		for (NXToyPlateInfo i : basePlateDefinition.items) {
			if (!useNexonUnregisterRecipe && "account_withdrawal".equalsIgnoreCase(i.code)) {
				continue;
			}

			if ("kakao_account".equalsIgnoreCase(i.code)) {
				kakaoAccountRecipeIndex = items.size();
			}

			items.add(i);
		}
		basePlateDefinition.items = items;

		// Without a kakao_account item, success is reported at once and no connection check is
		// made.
		if (kakaoAccountRecipeIndex < 0) {
			listener.onSuccess(basePlateDefinition);
			return;
		}

		final int finalKakaoAccountRecipeIndex = kakaoAccountRecipeIndex;

		NXPKakaoSocialManager kakaoSocialManager = NXPKakaoSocialManager.getInstance();
		kakaoSocialManager.getConnectionStatus(context, new NXPKakaoConnectionStatusListener() {
			@Override
			public void onResult(NXPKakaoConnectionStatusResult nxpKakaoConnectionStatusResult) {
				// If the connection status cannot be read, the plate is still shown, with the
				// kakao_account item kept.
				if (nxpKakaoConnectionStatusResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					listener.onSuccess(basePlateDefinition);
					return;
				}

				// The item is removed only when the account is known to be disconnected. The saved
				// index still points at it because the list has not changed since filtering.
				if (!nxpKakaoConnectionStatusResult.result.isConnected) {
					basePlateDefinition.items.remove(finalKakaoAccountRecipeIndex);
				}

				listener.onSuccess(basePlateDefinition);
			}
		});
	}

	/**
	 * Returns true only when the environment flag is on, the locale is KO_KR, and the login type
	 * is neither guest nor zero or below. E.g. KO_KR with the flag on but a guest login gives
	 * false, and a session type of -1 also gives false.
	 */
	private boolean useNexonUnregisterRecipe() {
		boolean isAvailableGbKrpcEnvironment = NXToyCommonPreferenceController.getInstance().isAvailableGbKrpcEnvironment();
		boolean isKoreanLocale = NXToyLocaleManager.getInstance().getLocale() ==  NXLocale.LOCALE.KO_KR;
		int loginType = NXToySessionManager.getInstance().getSession().getType();

		if (!isAvailableGbKrpcEnvironment) {
			return false;
		}

		if (!isKoreanLocale) {
			return false;
		}

		if (loginType == NXToyLoginType.LoginTypeGuest.getValue()) {
			return false;
		}

		if (loginType <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Callback for getPlateInfo: onSuccess receives the plate after its items have been filtered,
	 * and onFail receives the server's error text.
	 */
	interface NXPGetPlateListener {
		void onSuccess(NXToyBasePlate basePlateInfo);

		void onFail(String message);
	}
}
