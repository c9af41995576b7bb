package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.co.callalin.npaccount.NPAccount;

public class NPDialogActivity extends Activity
{
	/**
	 * 다이얼로그가 화면에 표시될 수 있도록 한다.
	 * @param dialog 표시할 다이얼로그
	 * @param tag 다이얼로그 태그
	 */
	public void showDialog(@NonNull NPDialogBase dialog, @Nullable String tag)
	{
		FragmentManager fragmentManager = getFragmentManager();

		// A fragment already registered under this tag means the dialog is on screen. A repeated
		// call, as happens on every onActivityStarted, then adds no duplicate.
		if (fragmentManager.findFragmentByTag(tag) != null)
		{
			return;
		}

		// Dismissing the dialog finishes this host activity, since the activity exists only to
		// show it.
		dialog.setDismissDelegate(new NPDialogBase.NPDialogDismissDelegate()
		{
			@Override
			public void dismiss()
			{
				finishActivity();
			}
		});

		dialog.showDialog(this, tag);
	}

	/**
	 * 다이얼로그를 종료한다.
	 */
	public void closeDialog()
	{
		this.finishActivity();
	}

	/**
	 * 액티비티를 종료한다. 종료중이면 동작하지 않는다.
	 */
	private void finishActivity()
	{
		if (this.isActivityFinishing())
		{
			return;
		}

		this.finish();

		/// 액티비티가 종료될 때 전환 애니메이션이 표시되지 않도록 설정해준다.
		this.overridePendingTransition(0, 0);
	}

	/**
	 * 화면의 실행 여부를 반환한다.
	 * @return true: 종료 진행중 또는 종료됨, false: 정상
	 */
	private boolean isActivityFinishing()
	{
		// isDestroyed exists only from API 17, so older versions rely on isFinishing alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return this.isFinishing() || this.isDestroyed();
		}

		return this.isFinishing();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results of activities started from this host are passed on to NPAccount.
		NPAccount.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		NPAccount.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
