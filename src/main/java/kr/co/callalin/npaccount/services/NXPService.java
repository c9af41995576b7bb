/*
 * Runs the startup handshake that loads this service's configuration from the server, and exposes
 * it through a lazily created singleton. enterToy first makes sure an advertising ID is cached.
 * requestEnterToy then either replays a cached maintenance result that has not yet expired, or
 * sends the enter request and saves the returned service data to preferences and to
 * currentService. A response then passes through a fixed listener chain: third-party account
 * preprocessing, Ngsm init, network quality sampling, result translation with terms agreement, the
 * OTP check, ban handling, and finally the caller's listener. The OTP and account-environment
 * queries read currentService, so they return defaults until a successful enter has stored it.
 */
package kr.co.callalin.npaccount.services;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.preference.model.NXToyMaintenanceEnterToyResultInfo;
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
import com.callalin.ngsm.Ngsm;
import com.callalin.ngsm.NgsmResult;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.android.util.NXAdsUtil;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXPIntegratedAccountEnvironment;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.auth.NXToyAuthManager;
import kr.co.callalin.npaccount.auth.request.NXToyEnterToyRequest;
import kr.co.callalin.npaccount.auth.result.NXToyEnterResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetUserSecurityInfoResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyService;
import kr.co.callalin.npaccount.auth.util.NXPIdentifierUtil;
import kr.co.callalin.npaccount.ping.NXPToyPing;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.npaccount.sns.NXPGameCenterManager;
import kr.co.callalin.npaccount.sns.NXPKakaoSocialManager;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Entry point & Service Base Information Container.
 * 
 */
public class NXPService {
	/**
	 * Set from the activity on each enterToy call, so it holds the application context rather than
	 * the activity itself.
	 */
	@Nullable
	private Context applicationContext;
	/**
	 * Resets three fields on the singleton: the loaded service, the context and the auth manager.
	 * After it runs, isLoaded returns false and the OTP and environment queries fall back to their
	 * defaults until enterToy runs again.
	 */
	private static NXPFinalizer finalizer = new NXPFinalizer() {
		@Override
		public void finalize() {
			LazyHolder.INSTANCE.currentService = null;
			LazyHolder.INSTANCE.applicationContext = null;
			LazyHolder.INSTANCE.authManager = null;
		}
	};
	/**
	 * Replaced by saveToyBaseInfo on every enter response that carries a result set. It is the
	 * single source that the buildVer, OTP and environment checks below read from.
	 */
	@Nullable
	private NXToyService currentService;
	
	/**
	 * Filled in by enterToy, so it stays null until the first enterToy call. It is passed into the
	 * OTP decorator when the chain is built.
	 */
	private NXToyAuthManager authManager;
	
	/**
	 * Only one pending listener is kept. A second enterToy call made before the first finishes
	 * replaces it, so only the listener from the latest call receives the result.
	 */
	private NPListener enterToyListener;
	private NXToyLocaleManager localeManager;
	/**
	 * Takes the pending listener and clears the field before invoking it, so each registered
	 * listener is called at most once. If the listener starts a new enterToy from inside its
	 * callback, that new registration is not wiped out afterwards.
	 */
	private NPListener callbackDispatchDecorator = new NPListener() {
		@Override
		public void onResult(NXToyResult result) {
			NPListener listener = enterToyListener;
			enterToyListener = null;
			if (listener != null) {
				listener.onResult(result);
			}
		}
	};
	
	/**
	 * Holder idiom: the JVM builds INSTANCE when getInstance first touches this class, which gives
	 * lazy and thread-safe construction without locking.
	 */
	private static class LazyHolder {
		private static final NXPService INSTANCE = new NXPService();
	}
	
	public static NXPService getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	private NXPService() {
	}

	/**
	 * True only after an enter response has supplied a non-null service object and no finalizer
	 * reset has happened since.
	 */
	public boolean isLoaded() {
		return currentService != null;
	}
	
	/**
	 * Entry point for the startup sequence. The activity is needed later for the terms UI and the
	 * provider connections; the listener receives exactly what callbackDispatchDecorator forwards.
	 */
	public void enterToy(final Activity activity, NPListener enterToyListener) {
		this.enterToyListener = enterToyListener;
		applicationContext = activity.getApplicationContext();
		authManager = NXToyAuthManager.getInstance();
		localeManager = NXToyLocaleManager.getInstance(this.applicationContext);

		NPListener banUserHandler = new NXPBanUserHandler(activity, new NXPBanUserHandler.NXPBanUserCallback() {
			@Override
			public void onHandled(boolean isBanned, boolean isNeedEnterToy, NXToyResult result) {
				// When the ban handler reports a banned user who needs a fresh enter, the stored
				// auth is logged out first. The caller then gets TOYSERVER_AUTH_NOT_VALID with the
				// user-info failure text, whatever the logout itself returned.
				if (isBanned && isNeedEnterToy) {
					// 사용자 auth 정보를 지우고 에러처리 해야함
					NXToyAuthManager.getInstance().logout(new NPListener() {
						@Override
						public void onResult(NXToyResult result) {
							String message = localeManager.getString(R.string.npres_get_userinfo_fail);
							int errorCode = NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode();
							result = new NXToyResult(errorCode, message, message, NXToyRequestTag.EnterToy.getValue());
							callbackDispatchDecorator.onResult(result);
						}
					});
				} else {
					// 그외의 경우는 정상적으로 callback 전달
					callbackDispatchDecorator.onResult(result);
				}
			}
		});

		// The outcome of the caching call is ignored, so requestEnterToy runs in both branches,
		// even if no advertising ID could be obtained.
		String advertisingId = NXAdsUtil.getCachedAdvertisingId();

		// 이전에 이미 Advertising ID 캐싱한 후이면 바로 EnterToy 단계로 이동
		if (NXStringUtil.isNotNull(advertisingId)) {
			requestEnterToy(activity, banUserHandler);
		} else {

			// Advertising ID 캐싱 후 EnterToy 단계로 이동
			NXAdsUtil.getAdvertisingIdAfterCaching(applicationContext, new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					requestEnterToy(activity, banUserHandler);
				}
			});
		}
	}
	
	/**
	 * The listener here is the ban handler built in enterToy. A replayed maintenance result goes
	 * straight to it and skips every decorator used for a live response.
	 */
	private void requestEnterToy(final Activity activity, NPListener enterToyListener) {
		final NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
		NXToyMaintenanceEnterToyResultInfo maintenanceEnterToyResultInfo = preferenceController.getMaintenanceEnterToyResultInfo();
		if (null != maintenanceEnterToyResultInfo && null != maintenanceEnterToyResultInfo.getEnterToyResult()) {
			// For example, if nextSendingTime is 10000 ms ahead of now, the stored result is
			// replayed without any network call and the log shows 10000. Once that time has
			// passed, the cache entry is deleted and a real request is sent.
			if (maintenanceEnterToyResultInfo.getNextSendingTime() > System.currentTimeMillis()) {
				ToyLog.it(NXToyIntegrationTestCode.Maintenance,
						"Maintenance. Remain response cache expire millisecond time is " + (maintenanceEnterToyResultInfo.getNextSendingTime() - System.currentTimeMillis()) + ", country is " + NXToyCommonPreferenceController.getInstance().getCountry());
				if (null != enterToyListener) {
					NXToyResult enterToyResult = maintenanceEnterToyResultInfo.getEnterToyResult();
					ToyLog.it(NXToyIntegrationTestCode.EnterToyCallback, "Callback to EnterToy.", "resultJsonStr", enterToyResult);
					enterToyListener.onResult(enterToyResult);
				}
				
				return;
			} else {
				preferenceController.removeMaintenanceEnterToyResultInfo();
			}
		}
		
		final String mnc = NXTelephonyUtil.getMnc(this.applicationContext);
		String mcc = NXTelephonyUtil.getMcc(this.applicationContext);
		int simMnc = 0;
		int simMcc = 0;
		try {
			// 둘 다 파싱에 성공한 경우에만 값을 반영함
			int parsedMnc = (mnc == null ? 0 : Integer.parseInt(mnc));
			int parsedMcc = (mcc == null ? 0 : Integer.parseInt(mcc));
			// Worked case: mnc "05" and mcc "450" give simMnc 5 and simMcc 450. If mcc is "abc",
			// the exception skips both assignments, so both stay 0 even though mnc parsed.
			simMcc = parsedMcc;
			simMnc = parsedMnc;
		} catch (Exception e) {
		}
		// The raw strings are stored even when parsing failed or returned null; only the request
		// receives the numeric values.
		preferenceController.setMNC(mnc);
		preferenceController.setMCC(mcc);
		
		// kakao.
		NXPKakaoSocialManager.getInstance().startKakao(activity);
		
		NXToyEnterToyRequest request = new NXToyEnterToyRequest(simMnc, simMcc);
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				// The cast assumes the postman hands back an NXToyEnterResult for this request
				// type. A null result set, as on a failed call, skips saving and leaves the
				// previously loaded service in place.
				NXToyEnterResult enterToyResult = (NXToyEnterResult) result;
				if (null != enterToyResult.result) {
					saveToyBaseInfo(enterToyResult.result);
					
					if (null != currentService) {
						// With buildVer 2, server-side log sending follows the flag from the
						// response. Any other buildVer always turns it on. If no service is
						// loaded, the setting is left untouched.
						if (2 == currentService.buildVer) {
							ToyLog.setSendToServer(enterToyResult.result.enablePlexLogging);
						} else {
							ToyLog.setSendToServer(true);
						}
					}
				}
				
				// The login type is read before the chain runs, so ThirdPartyAccountPreProcess
				// decides based on the session as it was when the response arrived.
				int currentLoginType = NXToySessionManager.getInstance().getSession().getType();

				final NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
				final NXToySession session = NXToySessionManager.getInstance().getSession();
				final String serviceId = NXPApplicationConfigManager.getInstance().getServiceId();

				// The chain is built from the last stage backwards. Execution runs
				// ThirdPartyAccountPreProcess, then Ngsm init, then network sampling, then
				// EnterToyResultHandler, then the OTP check, and ends at the ban handler passed
				// into this method.
				NPListener otpDecorator = new NexonOTPDecorator(enterToyListener, applicationContext, authManager);
				NPListener enterToyResultHandler = new EnterToyResultHandler(activity, otpDecorator);
				NPListener networkQualityDecorator = new UserNetworkQualityMeasurementDecorator(enterToyResultHandler, activity, serviceId, preferences.getAdvertisingId(), session.getNpsn());
				NPListener ngsmInitDecorator = new NgsmInitDecorator(activity, networkQualityDecorator);
				new ThirdPartyAccountPreProcess(activity, ngsmInitDecorator, currentLoginType).onResult(enterToyResult);
			}
		});
	}
	
	/**
	 * First stage of the chain. It reconnects the account provider that matches the current login
	 * type before letting the enter result continue.
	 */
	private static class ThirdPartyAccountPreProcess implements NPListener {		
		private NPListener listener;
		private int currentLoginType;
		private Activity activity;
		
		private ThirdPartyAccountPreProcess(@NonNull Activity activity, @NonNull NPListener listener, int currentLoginType) {
			this.listener = listener;
			this.currentLoginType = currentLoginType;
			this.activity = activity;
		}

		/**
		 * In each branch the original enter result is passed on, never the provider's result. A
		 * connect or re-authorization failure therefore does not change what the caller sees.
		 */
		@Override
		public void onResult(NXToyResult enterToyResult) {
			NXToyAuthManager authManager = NXToyAuthManager.getInstance();
			if (currentLoginType == NXToyLoginType.LoginTypeGameCenter.getValue() || authManager.isFastLogin(currentLoginType)) {
				NXPGameCenterManager.getInstance().connect(activity, new NPListener() {
					@Override
					public void onResult(NXToyResult result) {
						listener.onResult(enterToyResult);
					}
				});
				
			} else if (currentLoginType == NXToyLoginType.LoginTypeFaceBook.getValue()) {
				authManager.reauthorizeDataAccessUsingFacebook(activity, new NPListener() {
					@Override
					public void onResult(NXToyResult result) {
						listener.onResult(enterToyResult);
					}
				});
			} else {
				// Other login types need no provider step and go straight through.
				listener.onResult(enterToyResult);
			}
		}
		
	}
	
	/**
	 * Turns the raw enter result into the caller-facing result. It runs the additional-terms flow
	 * for logged-in users and records maintenance responses so requestEnterToy can replay them.
	 */
	private static class EnterToyResultHandler implements NPListener {
		private Activity activity;
		private NPListener listener;

		private EnterToyResultHandler(@NonNull Activity activity, @NonNull NPListener resultListener) {
			this.activity = activity;
			this.listener = resultListener;
		}

		@Override
		public void onResult(NXToyResult result) {
			final NXToyAuthManager authManager = NXToyAuthManager.getInstance();
			final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
			NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
			NXToySession session = NXToySessionManager.getInstance().getSession();
			String serviceId = NXPApplicationConfigManager.getInstance().getServiceId();
			// The match uses contains, so any service ID containing one of these digit runs, such
			// as "21492", also resets the phone number flag. The initialized flag makes this
			// happen only once per install.
			if (serviceId != null && (serviceId.contains("1492") || serviceId.contains("1430") || serviceId.contains("1431"))) {
				// 1492, 1430, 1431 는 기존에 등록된 전화번호가 있는지 여부와 상관없이
				// 이후로 전화번호 정보를 새롭게 받아와야 함
				if (preferenceController.getIsInitializedHasPhoneNumberFlag() == false) {
					preferenceController.removePhoneNumberFlag();
					preferenceController.setIsInitializedHasPhoneNumberFlag();
				}
			}
			
			NXToyResult callbackResult = new NXToyResult();
			NXToyEnterResult er = (NXToyEnterResult) result;
			if (er.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
				// Success only counts as a real entry when a session exists. A success with no
				// logged-in user is turned into TOYSERVER_AUTH_NOT_VALID in the else branch.
				if (session.getType() != NXToyLoginType.LoginTypeNotLogined.getValue()) {
					NPListener agreeTermsListener = new NPListener() {
						@Override
						public void onResult(NXToyResult result) {
							final NXToyResult successfullyExit = new NXToyResult();
							successfullyExit.requestTag = NXToyRequestTag.EnterToy.getValue();
							// Declining the terms logs the user out and reports
							// TOYSERVER_AUTH_NOT_VALID with the login-cancel text. On acceptance,
							// a fresh result tagged EnterToy is sent instead of the server result.
							if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
								listener.onResult(successfullyExit);
							} else {
								// 약관 동의를 하지 않았기 때문에 로그아웃처리를 해야 함.
								authManager.logout(new NPListener() {
									@Override
									public void onResult(NXToyResult result) {
										String message = localeManager.getString(R.string.npres_logincancel);
										successfullyExit.errorCode = NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode();
										successfullyExit.errorText = message;
										successfullyExit.errorDetail = message;
										successfullyExit.requestTag = NXToyRequestTag.EnterToy.getValue();
										listener.onResult(successfullyExit);
									}
								});
							}
						}
					};
					
					// The early return skips the maintenance check and the final callback below;
					// the terms listener alone delivers the result on this path.
					authManager.agreeTermsIfHasAdditionalTerms(activity, er.result.termsAgree, er.result.isPrivacyConsigned, agreeTermsListener);
					return;
				} else {
					ToyLog.d("Handle EnterToyResult. getLoginType() is LoginTypeNotLogined so set 5001 to errorCode.");
					
					callbackResult.errorCode = NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode();
					callbackResult.errorDetail = localeManager.getString(R.string.npres_get_userinfo_fail);
					callbackResult.errorText = localeManager.getString(R.string.npres_get_userinfo_fail);
					callbackResult.requestTag = NXToyRequestTag.EnterToy.getValue();					
				}
			} else {
				// Server errors are copied field by field into a new result, so the caller sees
				// them tagged as EnterToy.
				callbackResult.errorCode = er.errorCode;
				callbackResult.errorDetail = er.errorDetail;
				callbackResult.errorText = er.errorText;
				callbackResult.requestTag = NXToyRequestTag.EnterToy.getValue();
			}
			
			// Only a console maintenance code is cached. The current time is passed in, and
			// requestEnterToy compares the stored nextSendingTime against the clock on later
			// calls.
			if (callbackResult.errorCode == NXToyErrorCode.TOYSERVER_CONSOLE_MAINTENANCE.getCode()) {
				preferenceController.setMaintenanceEnterToyResultInfo(new NXToyMaintenanceEnterToyResultInfo(System.currentTimeMillis(), callbackResult));
				ToyLog.it(NXToyIntegrationTestCode.Maintenance,
						"Maintenance. Set expire millisecond time is " + System.currentTimeMillis() + ", country is " + preferenceController.getCountry());
			}
			
			listener.onResult(callbackResult);
		}
	}
	
	/**
	 * Needs both the service's OTP flag set to 1 and an environment of KRPC or TPA. For example,
	 * useNexonOTP 1 under ARENA returns false.
	 */
	public boolean isAvailableNexonOTP() {
		if (currentService == null) {
			return false;
		}

		NXPIntegratedAccountEnvironment environment = getIntegratedAccountEnvironment();

		if (currentService.useNexonOTP == 1
				&& (environment == NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_KRPC ||
				environment == NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_TPA)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unlike isAvailableNexonOTP, this checks only the service flag and ignores the account
	 * environment. The OTP decorator uses this variant.
	 */
	public boolean useNexonOTP() {
		if (currentService == null) {
			return false;
		}
		
		if (this.currentService.useNexonOTP == 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Copies the service fields and the optional response blocks into common preferences. Missing
	 * blocks leave earlier stored values unchanged.
	 */
	private void saveToyBaseInfo(NXToyEnterResult.ResultSet result) {
		ToyLog.d("Save enterToyResult.");
		
		currentService = result.service;
		NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
		if(null != currentService) {
			preferenceController.setServiceTitle(currentService.title);
			preferenceController.setLoginUIType(currentService.loginUIType);
			preferenceController.setNxkATL(currentService.nxkATL);
			preferenceController.setServiceClientId(currentService.clientId);
			preferenceController.setUseMemberships(NXJsonUtil.toJsonString(currentService.useMemberships));
			preferenceController.setPolicyApiVer(currentService.policyApiVer);
			preferenceController.setTermsApiVer(currentService.termsApiVer);
			// Integer flags map to booleans with only 1 meaning true. Any other value, including 0
			// or 2, is stored as false.
			preferenceController.setUseTPA(currentService.useTPA == 1 ? true : false);
			preferenceController.setGRBRating(currentService.grbRating);
			preferenceController.setUseGbNpsn(currentService.useGbNpsn == 1 ? true : false);
			preferenceController.setUseGbKrpc(currentService.useGbKrpc == 1 ? true : false);
			preferenceController.setUseGbArena(currentService.useGbArena == 1 ? true : false);
			preferenceController.setUseGbJppc(currentService.useGbJppc == 1 ? true : false);
			preferenceController.setUseBanDialog(currentService.useToyBanDialog == 1 ? true : false);
			preferenceController.setNkMemberAccessCode(currentService.nkMemberAccessCode);
			
			// This only ever sets GCID use to true; a later response without the game center code
			// does not clear a value stored earlier.
			for (Integer membershipCode : currentService.useMemberships) {
				if (membershipCode == NXToyLoginType.LoginTypeGameCenter.getValue()) {
					preferenceController.setUseGCID(true);
				}
			}
		}
		
		if(null != result.endBanner) {
			preferenceController.setEndingBanner(NXJsonUtil.toJsonString(result.endBanner));
		}
		
		if(null != result.basePlate) {
			// The base plate is stored under the current locale code, so each locale keeps its own
			// copy.
			String key = this.localeManager.getLocale().getLocaleCode();
			preferenceController.setBasePlate(key, NXJsonUtil.toJsonString(result.basePlate));			
		}
		
		// The country is written only while the stored init flag equals the empty string. The flag
		// is then set to the response country, which stops later responses from overwriting a
		// country already stored.
		if(preferenceController.getInitCountryFlag().equals("")){
			preferenceController.setCountry(result.country);
		}
		preferenceController.setInitCountryFlag(result.country);
		
		if(null != result.offerwall) {
			preferenceController.setOfferwall(NXJsonUtil.toJsonString(result.offerwall));	
		}
		
		preferenceController.setUserArenaRegion(result.userArenaRegion);
	}
	
	/**
	 * Falls back to ToyNpsn when no service is loaded. Without useGbNpsn set to 1, the choice is
	 * TPA or ToyNpsn. Otherwise it picks the first of KRPC, JPPC and ARENA whose flag is 1, with a
	 * region lock or a matching country allowing KRPC and JPPC.
	 */
	public NXPIntegratedAccountEnvironment getIntegratedAccountEnvironment() {
		if (currentService == null) {
			ToyLog.d("service information not found");
			return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_ToyNpsn;
		}

		if (currentService.useGbNpsn != 1) {
			if (this.currentService.useTPA == 1) {
				return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_TPA;
			}
			
			return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_ToyNpsn;
		}

		// Worked case: useGbKrpc 1, useGbJppc 1, useRegionLock 0 and country Japan. KRPC fails the
		// country test, so JPPC is returned. With useRegionLock 1, KRPC wins whatever the country.
		NXLocale.COUNTRY country = localeManager.getCountry();
		if (currentService.useGbKrpc == 1
				&& (currentService.useRegionLock == 1 || country == NXLocale.COUNTRY.Korea)) {
			return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_KRPC;
		} else if (currentService.useGbJppc == 1
				&& (currentService.useRegionLock == 1 || country == NXLocale.COUNTRY.Japan)) {
			return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_JPPC;
		} else if (currentService.useGbArena == 1) {
			return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_ARENA;
		} else {
			// Reached only when none of the KRPC, JPPC or ARENA branches apply; the flags are
			// logged and ToyNpsn is returned below.
			ToyLog.e("enterToy server response error",
					"useGbKrpc", currentService.useGbKrpc,
					"useGbJppc", currentService.useGbJppc,
					"useGbArena", currentService.useGbArena,
					"membershipList", currentService.useMemberships);
		}
		
		return NXPIntegratedAccountEnvironment.INTEGRATE_AUTHENTICATION_ToyNpsn;
	}
	
	/**
	 * Samples network quality for enter results that carry a result set. It always forwards the
	 * same result object, whether or not a measurement was started.
	 */
	private static class UserNetworkQualityMeasurementDecorator implements NPListener {
		private NPListener listener;
		private Activity activity;
		private String serviceId;
		private String advertisingId;
		private long npsn;

		private UserNetworkQualityMeasurementDecorator(@NonNull NPListener listener, @NonNull Activity activity, @NonNull String serviceId, @NonNull String advertisingId, long npsn) {
			this.listener = listener;
			this.activity = activity;
			this.serviceId = serviceId;
			this.advertisingId = advertisingId;
			this.npsn = npsn;
		}

		@Override
		public void onResult(NXToyResult result) {
			// Results that are not enter results, such as the errors EnterToyResultHandler builds,
			// and failed enter results without a result set pass through unmeasured.
			if (!(result instanceof NXToyEnterResult) || ((NXToyEnterResult) result).result == null) {
				listener.onResult(result);
				return;
			}

			NXToyEnterResult enterToyResult = (NXToyEnterResult) result;
			// Identifies the measurement per service, device and user. For example, serviceId "S",
			// advertisingId "A" and npsn 7 give "S_A_7".
			String businessKey = serviceId + "_" + advertisingId + "_" + npsn;
			float ngsmStandard;
			// 네트워크 측정 샘플링 비율을 결정함
			if (enterToyResult.result.enableForcePingLogging) {
				// A forced ping sets the rate to 100, otherwise the service's sample rate is used.
				// A result with no service gives 0, which skips the report.
				ngsmStandard = 100.f;
			} else if (enterToyResult.result.service != null) {
				ngsmStandard = enterToyResult.result.service.networkCheckSampleRate;
			} else {
				ngsmStandard = 0.0f;
			}
			// 네트워크 측정
			if (ngsmStandard > 0) {
				// The reporting call is started here and the result is forwarded right after it,
				// without waiting for any callback.
				NXPToyPing.reportNetworkCondition(activity, ngsmStandard, NXLocale.getCountryCode(enterToyResult.result.country), businessKey);
			}
			// 호출자에게 처리해야 할 일 전가함
			listener.onResult(result);
		}
	}
	
	/**
	 * Intercepts TOYSERVER_AUTH_NOT_VALID results. When OTP is enabled and an auto sign-in member
	 * exists, it queries that member's security state to decide which result the caller sees.
	 */
	private static class NexonOTPDecorator implements NPListener {		
		private NPListener listener;
		private Context context;
		private NXToyAuthManager authManager;
		
		private NexonOTPDecorator(@NonNull NPListener listener, Context context, NXToyAuthManager authManager) {
			this.listener = listener;
			this.context = context;
			this.authManager = authManager;
		}
		
		@Override
		public void onResult(NXToyResult result) {
			if (result.errorCode != NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode()) {
				listener.onResult(result);
				return;
			}
			
			long memberSNForAutoSignIn = NXToySessionManager.getInstance().getOtpUserSession().getMemberSNForAutoSignIn();
			// Remember the member number of 0 means no auto sign-in candidate, so the auth error
			// passes through unchanged.
			if (!NXPService.getInstance().useNexonOTP() || memberSNForAutoSignIn == 0) {
				listener.onResult(result);
				return;
			}
			
			final NXToyResult toyResult = result;
			authManager.getUserSecurityInfo(context, NXPIdentifierUtil.generateOtpAuthIdentifier(), memberSNForAutoSignIn, new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					// Every outcome from the security query is tagged EnterToy, so failures of
					// this secondary call still look like enter results to the caller.
					result.requestTag = NXToyRequestTag.EnterToy.getValue();
					if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
						listener.onResult(result);
						return;
					}
					
					NXToyGetUserSecurityInfoResult getUserSecurityInfoResult = (NXToyGetUserSecurityInfoResult) result;
					// A security state of 0 clears the session and logs out the provider, then
					// returns the original auth error. Any other state asks the caller for OTP
					// authentication.
					if (getUserSecurityInfoResult.result.securityState == 0) {
						int loginType = NXToySessionManager.getInstance().getOtpUserSession().getType();
						final NPAuthPlugin plugin = NXPProviderManager.getInstance().getProvider(loginType);
						// 세션을 비운 뒤 provider 로그아웃
						NXToySessionManager.getInstance().onUpdateUser(null);
						// The session is cleared before the provider logout, and the caller is
						// notified only from the logout callback, whatever that callback's result
						// code is.
						plugin.logout(context, new NPAuthListener() {
							@Override
							public void onResult(int resultCode, String resultMessage, Bundle data) {
								listener.onResult(toyResult);
							}
						});
					} else {
						listener.onResult(new NXToyResult(NXToyErrorCode.NEED_OTP_AUTHENTICATION.getCode(), "Need to Nexon OTP Authentication", "Need to Nexon OTP Authentication", NXToyRequestTag.EnterToy.getValue()));
					}
				}
			});
		}
	}
	
	/**
	 * Starts the Ngsm module when it is enabled in the options, then continues the chain with the
	 * unchanged result.
	 */
	private static class NgsmInitDecorator implements NPListener {
		private NPListener listener;
		private Activity activity;

		private NgsmInitDecorator(Activity activity, NPListener listener){
			this.listener = listener;
			this.activity = activity;
		}

		@Override
		public void onResult(final NXToyResult result) {
			// NGSM 설정에 따라 결과를 반환
			NPOptionManager optionManager = NPOptionManager.getInstance();
			if (optionManager.getOptions().isNgsmEnabled()) {
				ToyLog.it(NXToyIntegrationTestCode.UseNGSM,
						"Try turn on NGSM.", "NGSM Version", Ngsm.getInst().getVersion(),
						"NGSM native Version", Ngsm.getInst().getNativeVersion());
				// The configured service ID is converted to an int for the init call.
				int serviceId = Integer.valueOf(NXPApplicationConfigManager.getInstance().getServiceId());
				// The chain resumes only inside the init callback, and the init outcome is
				// ignored, so a failed init still forwards the original result.
				Ngsm.getInst().ngsmInit(activity, serviceId, new Ngsm.OnInitListener() {
					@Override
					public void onInit(NgsmResult ngsmResult) {
						ToyLog.it(NXToyIntegrationTestCode.EnterToyCallback, "Callback to EnterToy.", "result", result);
						listener.onResult(result);
					}
				});
			} else {
				ToyLog.it(NXToyIntegrationTestCode.EnterToyCallback, "Callback to EnterToy.", "result", result);
				listener.onResult(result);
			}
		}

	}
}
