/*
 * Shows a login screen that turns a list of integer account-type codes from the launching intent
 * into clickable icons, and starts an NPAccount login for the icon that is tapped. onCreate fills
 * two parallel lists, one of drawables and one of type codes, then lays the icons out for portrait
 * or landscape and redraws them when the orientation changes. Each icon carries its type code as
 * its view tag, and onClick reads that tag back. Login results arrive through npListener or, for
 * flows that pass through another activity, through onActivityResult. Both finish with RESULT_OK
 * on success; otherwise they branch to account recovery, duplicate-account resolution, a consent
 * dialog or a toast.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.activity.NPActivity;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.mdev.android.util.NXGraphicUtil;
import kr.co.callalin.mdev.android.view.NXProgressDialog;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NXToyLoginATypeSelectActivity extends NPActivity implements View.OnClickListener  {
	private final static String TAG_FACEBOOK	= "facebook";
	private final static String TAG_NAVER		= "naver";
	private final static String TAG_NAVER_CH = "naver_ch";
	private final static String TAG_TWITTER 	= "twitter";
	private final static String TAG_DAUM_CH 	= "daum_ch";
	private final static String TAG_GUEST		= "guest";
	private final static String TAG_GOOGLE_PLUS = "google +";
	private final static String TAG_NXNET		= "nxNet";
	private final static String TAG_NEXON       = "nexon";
	private final static String TAG_EMAIL       = "email";
	
	private View backBtn;
	private TextView tvTitle;
	/**
	 * Kept in step with accountTypeTagList: index i in both lists describes the same icon. The
	 * drawers pair them by index, so nothing may be added to one list without the other.
	 */
	private ArrayList<Integer> accountTypeImgList = new ArrayList<Integer>();
	private ArrayList<Integer> accountTypeTagList = new ArrayList<Integer>();
	private LinearLayout llAccounTypeIcon;
	/**
	 * Shared by drawAccountIconPort and getImageCountPerLine. The portrait drawer resets it before
	 * each layout, so getImageCountPerLine gives a correct count only after that reset.
	 */
	private int defaultImageCountPerLine = 3;

	private View vTopContainer;
	private View vMidContainer;
	
	private NPAccount npAccount;
	private NXProgressDialog progressDialog;
	
	private NXToyLocaleManager localeManager;
	private TextView tvMessageArea;
	
	/**
	 * Order matters here: initialize must bind the views before setAccountTypeDisplayInfo fills
	 * the lists, and the lists must be full before either drawer runs.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.login_select_type_a);
		initialize();
		setAccountTypeDisplayInfo();
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			drawAccountIconPort();
		}else{
			drawAccountIconLand();
		}
		
		vTopContainer.setVisibility(View.VISIBLE);
		vMidContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		vTopContainer.setVisibility(View.VISIBLE);
		vMidContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides both containers while the activity is paused; onResume and onCreate make them visible
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		vTopContainer.setVisibility(View.GONE);
		vMidContainer.setVisibility(View.GONE);
	}	
	
	/**
	 * Clears the old rows first so the new layout is not appended below them. An orientation other
	 * than portrait or landscape leaves the current icons as they are.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		    llAccounTypeIcon.removeAllViews();
		    drawAccountIconPort();
		}else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			llAccounTypeIcon.removeAllViews();
			drawAccountIconLand();		
		}
	}
	
	/**
	 * Fetches the singletons and binds the views. Every later method uses these fields, so this
	 * must run before any drawing or click handling. The back button stays in the layout but is
	 * hidden.
	 */
	protected void initialize() {
	    npAccount = NPAccount.getInstance(this);
	    progressDialog = new NXProgressDialog(this);
	    localeManager = NXToyLocaleManager.getInstance(this);
	    tvTitle = (TextView) findViewById(R.id.title);
	    backBtn = findViewById(R.id.backBtn);
	    llAccounTypeIcon = (LinearLayout)findViewById(R.id.accounTypeIconLayout);
	    vTopContainer = findViewById(R.id.topContainer);
	    vMidContainer = findViewById(R.id.midContainer);
	    tvMessageArea = (TextView)findViewById(R.id.tvMessageArea);
		
		tvTitle.setText(localeManager.getString(R.string.np_email_login_title));
		backBtn.setVisibility(View.INVISIBLE);
		tvMessageArea.setText(localeManager.getString(R.string.np_login_select_account_type_msg));

	}
	
	/**
	 * Expects result.errorDetail to be a JSON object holding both channelingErrorMessage and
	 * channelingUrl. If either key is missing, getString throws and the catch shows errorText
	 * instead. If both keys exist but either fails NXStringUtil.isNotNull, the same toast is
	 * shown. Agreeing opens the URL through ACTION_VIEW; cancelling only closes the dialog.
	 */
	private void showChannelingGuideAlert(NXToyResult result) {
		try {
			JSONObject jsonObject = new JSONObject(result.errorDetail);
			final String channelingErrorMessage = jsonObject.getString("channelingErrorMessage"); 
			final String channelingUrl = jsonObject.getString("channelingUrl");
			if (NXStringUtil.isNotNull(channelingErrorMessage) && NXStringUtil.isNotNull(channelingUrl)) {
				new AlertDialog.Builder(this)
					.setTitle(localeManager.getString(R.string.alert))
					.setMessage(channelingErrorMessage)
					.setPositiveButton(localeManager.getString(R.string.npres_channeling_agree_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channelingUrl));
							startActivity(intent);
						}
					})
					.setNegativeButton(localeManager.getString(R.string.npres_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create()
					.show();
			}else {
				Toast.makeText(getApplicationContext(), result.errorText, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), result.errorText, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A code without a mapped drawable gets -1 and is skipped, so unknown types never produce an
	 * icon. Some codes share a drawable; for example, 3 and 104 map to the same button. Nothing
	 * filters out repeats, so a code listed twice in the extra gives two icons.
	 */
	private void setAccountTypeDisplayInfo() {
		/*get account type from intent*/
		accountTypeImgList.clear();
		accountTypeTagList.clear();
		
		ArrayList<Integer> useMembershipList = getIntent().getIntegerArrayListExtra("useMembershipList");
		
		int resource_id;
		
		for(Integer accountType : useMembershipList ){
			resource_id = -1;
			
			switch (accountType) {
				case 101:
					resource_id = R.drawable.btn_account_facebook;
					break;
				case 3:
				case 104:
					resource_id = R.drawable.btn_account_naver;
					break;
				case 102:
					resource_id = R.drawable.btn_account_twitter;
					break;
				case 5:
					resource_id = R.drawable.btn_account_daum;
					break;
				case 9999:
					resource_id = R.drawable.btn_account_guest;
					break;
				case 103:
					resource_id = R.drawable.btn_account_google;
					break;
				case 1:
				case 8:
					resource_id = R.drawable.btn_account_nexon;
					break;
				case 106:
					resource_id = R.drawable.btn_account_legoid;
					break;
				case 4:
					resource_id = R.drawable.btn_account_email;
					break;
				default:
					resource_id = -1;
			}	
			
			if(resource_id != -1){
				accountTypeImgList.add(resource_id);
				accountTypeTagList.add(accountType);				
			}
		}
	}

	public void onBackBtnClick(View v){
		setResult(RESULT_CANCELED);
		this.finish();
	}

	public void onCloseBtnClick(View v){
		setResult(RESULT_CANCELED);
		this.finish();
	}
	
	/**
	 * While the progress dialog is showing, back presses are ignored. The activity stays open
	 * until a login callback dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
		if(progressDialog.isShowing() == false)
		super.onBackPressed();
	}

	/**
	 * The tag set by the drawers is the account type code. Only the listed codes show the progress
	 * dialog before the login call; other codes, such as 1, 4 and 5, call login without it.
	 */
	@Override
	public void onClick(View v) {
		Integer accountType = (Integer) v.getTag();
		
		switch (accountType) {
		case 3:
		case 8:
		case 101:
		case 102:
		case 103:
		case 104:
		case 106:
		case 9999:
			progressDialog.show();
			break;
			
		}
		
		npAccount.login(this, accountType, npListener);
	}
	
	/**
	 * A cancelled sub-activity dismisses the progress dialog at once, but the result is still
	 * passed to NPAccount. Its callback then repeats the npListener branching. In the
	 * duplicate-account case this inner listener passes itself, so the resolution result comes
	 * back through the same branches.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		super.onActivityResult( requestCode, resultCode, intent );
		
		if ( resultCode == RESULT_CANCELED ){
			progressDialog.dismiss();
		}
		
		npAccount = NPAccount.getInstance( this );
		npAccount.onActivityResult( this, requestCode, resultCode, intent, new NPListener(){

			@Override
			public void onResult( NXToyResult result ) {

				progressDialog.dismiss();
				if ( result.errorCode == 0 ) {
					setResult( RESULT_OK );
					finish();
				} else if ( result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode() ) {
					recoverUser();
				} else if ( result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode() ) {
					//이미 계정이 존재합니다. 연결확인
					npAccount = NPAccount.getInstance( NXToyLoginATypeSelectActivity.this );
					npAccount.resolveAlreadyLoginedUser( NXToyLoginATypeSelectActivity.this, this );
				} else if ( result.errorCode == NXToyErrorCode.NEED_CHANNELING_AGREE.getCode() ) {
					showChannelingGuideAlert( result );
				} else if ( result.errorCode != 0 ) {
					String toastMsg = String.format( "%s(%d)", result.errorText, result.errorCode );
					Toast.makeText( getApplicationContext(), toastMsg, Toast.LENGTH_SHORT ).show();
				}
			}
			
		} );
	}
	
	/**
	 * Posts to the UI thread because it dismisses the dialog, finishes the activity and shows
	 * toasts. For duplicate accounts it passes itself to resolveAlreadyLoginedUser, so that result
	 * loops back through these branches. The final errorCode != 0 test always holds when it is
	 * reached, since zero is handled first.
	 */
	private NPListener npListener = new NPListener() {

		@Override
		public void onResult(final NXToyResult result) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.dismiss();
					
					if(result.errorCode == 0){
						setResult(RESULT_OK);
						finish();
					}else if(result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()){
						recoverUser();
					}else if(result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()){
						//이미 계정이 존재합니다. 연결확인
						npAccount = NPAccount.getInstance(NXToyLoginATypeSelectActivity.this);	
						npAccount.resolveAlreadyLoginedUser(NXToyLoginATypeSelectActivity.this, npListener);
					}else if ( result.errorCode == NXToyErrorCode.NEED_CHANNELING_AGREE.getCode()) {
						showChannelingGuideAlert(result);
					} else if(result.errorCode != 0){
						String toastMsg = String.format("%s(%d)", result.errorText, result.errorCode);
						Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
		
	};
	
	/**
	 * Fetches the NPAccount singleton again and starts recovery; the outcome goes to
	 * npRecoverUserListener.
	 */
	private void recoverUser(){
		npAccount = NPAccount.getInstance(this);
		npAccount.recoverUser(this, npRecoverUserListener);
	}
	
	/**
	 * Success finishes with RESULT_OK, as a normal login does. Any failure shows the error text
	 * followed by its code, for example "message(123)", and leaves the screen open. Unlike
	 * npListener, it does not post to the UI thread.
	 */
	private NPListener npRecoverUserListener = new NPListener() {

		@Override
		public void onResult(NXToyResult result) {
			if(result.errorCode == 0){
				setResult(RESULT_OK);
				finish();
			}else{

				String toastMsg = String.format("%s(%d)", result.errorText,  result.errorCode);
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
			}


		}
		
	};
	
	/**
	 * Builds rows of icons: two per row when there are exactly 4, otherwise three. With 5 icons,
	 * lines = (4 / 3) + 1 = 2, and the rows hold 3 and 2. With 4 icons, (3 / 2) + 1 = 2 rows of 2.
	 * With an empty list, -1 / 3 truncates to 0, which gives one empty row.
	 */
	public void drawAccountIconPort(){
		int iconLineNum = 0;
		int iconCountStart = 0;
		int imageCountPerLine = 0;
		
		//이미지가 4개 일때와 5 or 6개일때 1줄당 아이콘 갯수가 다름
		if(accountTypeImgList.size() == 4){
			defaultImageCountPerLine = 2;
		}else{
			defaultImageCountPerLine = 3;
		}
		
		//아이콘 목록을 담을 라인 수
		iconLineNum = (((accountTypeImgList.size() - 1) / defaultImageCountPerLine)) + 1;
		
		for(int lineCount = 0; lineCount < iconLineNum; lineCount++){
			
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			ll.setLayoutParams(llParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			// Rows after the first get a 15dp top gap. Each icon gets a 15dp right gap except the
			// last in its row, so space appears only between items.
			if(lineCount > 0){
				llParams.topMargin = NXGraphicUtil.dipToPix(this, 15);
			}

			imageCountPerLine = getImageCountPerLine(lineCount);
			
			for (int iconCount = 0; iconCount < imageCountPerLine; iconCount++) {
				ImageView iv = new ImageView(this);
				iv.setBackgroundResource(accountTypeImgList.get(iconCountStart + iconCount));
				
				LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				
				if(iconCount != imageCountPerLine - 1){
					ivParams.rightMargin = NXGraphicUtil.dipToPix(this, 15);
				}
				
				iv.setLayoutParams(ivParams);
				ll.addView(iv);
				iv.setTag(accountTypeTagList.get(iconCountStart + iconCount));
				iv.setOnClickListener(this);
			}		
			llAccounTypeIcon.addView(ll);				
			// Advances by the full row size. Only the last row can be shorter, so this value
			// always equals the index of the next row's first icon.
			iconCountStart += defaultImageCountPerLine;	
		}
	}

	
	/**
	 * With exactly 6 icons and a screen width of at most 800 as reported by NXDeviceUtil, falls
	 * back to the portrait grid of two rows of 3. Otherwise every icon goes into a single row.
	 * Icons here are set as image content, while the portrait drawer sets them as backgrounds.
	 */
	public void drawAccountIconLand(){
	
			if(accountTypeImgList.size() == 6 && NXDeviceUtil.getScreenWidth(getWindowManager()) <= 800){
				drawAccountIconPort();
			}else{
				LinearLayout ll = new LinearLayout(this);
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				ll.setLayoutParams(llParams);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				
				for (int iconCount = 0; iconCount < accountTypeImgList.size(); iconCount++) {
					ImageView iv = new ImageView(this);
					iv.setImageResource(accountTypeImgList.get(iconCount));
					
					LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0);
					
					if(iconCount != accountTypeImgList.size() - 1){
						ivParams.rightMargin = NXGraphicUtil.dipToPix(this, 15);
					}
					
					iv.setLayoutParams(ivParams);
					ll.addView(iv);
					iv.setTag(accountTypeTagList.get(iconCount));
					iv.setOnClickListener(this);
				}		
				llAccounTypeIcon.addView(ll);
				
			}
		
	}
	
	//1줄에 표시될 계정이미지 횟수 리턴
	public int getImageCountPerLine(int lineCount){
		int loopCount = 0;
		// 첫번째 줄인경우
		if(lineCount == 0){
			if(accountTypeImgList.size() <= defaultImageCountPerLine){
				loopCount = accountTypeImgList.size();
			}else{
				loopCount = defaultImageCountPerLine;
			}
		}else{
			loopCount = accountTypeImgList.size()-(defaultImageCountPerLine*lineCount);
			
			if(loopCount > defaultImageCountPerLine){
				loopCount = defaultImageCountPerLine;
			}
		}
		return loopCount;
		
	}
	
	/**
	 * Passes permission results unchanged to NPAccount and does not call super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		npAccount.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
}
