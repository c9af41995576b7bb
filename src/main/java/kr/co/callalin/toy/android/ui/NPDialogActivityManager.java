package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.android.NXPActivityLifecycleCallbackAdapter;
import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.util.NXStringUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts each dialog in its own NPDialogActivity. Every showDialog call gets a new id carried in
 * the intent. The lifecycle callbacks use that id to attach the dialog when the activity starts
 * and to drop its entry when the activity is destroyed.
 */
public class NPDialogActivityManager
{
	// Intent Extra Key Name
	private static final String KEY_DIALOG_ACTIVITY_ID = "DialogActivityId";

	// 화면 식별자를 순차적으로 생성하기 위한 변수 (화면이 1초마다 1개씩 생성된다고 해도 약 68년 사용가능)
	private AtomicInteger lastActivityId = new AtomicInteger();

	// 화면 식별자를 키 값으로 갖는 다이얼로그 정보
	private SparseArray<NPDialogInfo> dialogInfos = new SparseArray<>();

	// 라이프 사이클을 다루기 위한 변수
	private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

	/**
	 * 인스턴스 반환
	 * @return NPDialogActivityManager
	 */
	public static NPDialogActivityManager getInstance()
	{
		return Singleton.instance;
	}

	/**
	 * Singleton class
	 */
	private static class Singleton
	{
		public static final NPDialogActivityManager instance = new NPDialogActivityManager();
	}

	/**
	 * 다이얼로그를 실행한다.
	 * @param activity 다이얼로그를 실행할 액티비티
	 * @param dialog 표시할 다이얼로그
	 * @param tag 다이얼로그 태그
	 */
	public void showDialog(@NonNull Activity activity, @NonNull NPDialogBase dialog, @Nullable String tag)
	{
		// 화면 식별자를 생성한다.
		int activityId = lastActivityId.incrementAndGet();

		// 다이얼로그 정보를 저장한다.
		this.setDialogInfo(activityId, dialog, tag);

		// 화면 이벤트 리스너를 등록한다.
		this.addActivityLifecycleCallbacks();

		// 다이얼로그를 표시할 액티비티를 실행한다.
		Intent intent = new Intent(activity, NPDialogActivity.class);
		// 화면 전환 애니메이션 없이 액티비티를 실행한다.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Ids start at 1 because the counter begins at 0 and is incremented before use.
		// getDialogInfo treats 0, the default for a missing extra, as no id.
		intent.putExtra(KEY_DIALOG_ACTIVITY_ID, activityId);
		// The entry is stored and the callbacks registered before the start, so onActivityCreated
		// can already find the entry.
		activity.startActivity(intent);
	}

	/**
	 * 다이얼로그를 종료한다.
	 * @param tag 다이얼로그 태그
	 * @return 다이얼로그가 종료되었을 경우 반환
	 */
	public boolean closeDialog(@Nullable String tag)
	{
		// 등록되었던 다이얼로그 정보를 얻는다.
		NPDialogInfo dialogInfo = this.getLastDialogInfo(tag);

		if (dialogInfo == null)
		{
			return false;
		}

		// 다이얼로그를 표시하고 있는 액티비티가 있다면 해당 액티비티를 종료한다.
		NPDialogActivity dialogActivity = dialogInfo.getActivity();
		// The reference is weak, so the activity may already be gone. The entry is removed either
		// way.
		if (dialogActivity != null)
		{
			dialogActivity.closeDialog();
		}

		// 다이얼로그 정보를 삭제한다.
		this.removeDialogInfo(dialogInfo);

		return true;
	}

	/**
	 * 화면 이벤트 리스너를 등록한다.
	 */
	private void addActivityLifecycleCallbacks()
	{
		// Only one callback object is registered at a time. onActivityDestroyed clears it once no
		// entries remain, and the next showDialog registers a new one.
		if (activityLifecycleCallbacks != null)
		{
			return;
		}

		activityLifecycleCallbacks = new NXPActivityLifecycleCallbackAdapter()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
				super.onActivityCreated(activity, savedInstanceState);

				// 클래스명으로 필터링한다.
				if (NPDialogActivity.class.getName().equals(activity.getClass().getName()) == false)
				{
					// The class names must match exactly, so subclasses of NPDialogActivity are
					// ignored here and in the other callbacks.
					return;
				}

				NPDialogInfo dialogInfo = getDialogInfo(activity);
				if (dialogInfo != null)
				{
					dialogInfo.setActivity((NPDialogActivity)activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
				super.onActivityStarted(activity);

				// 클래스명으로 필터링한다.
				if (NPDialogActivity.class.getName().equals(activity.getClass().getName()) == false)
				{
					return;
				}

				NPDialogInfo dialogInfo = getDialogInfo(activity);
				if (dialogInfo == null)
				{
					return;
				}

				NPDialogActivity dialogActivity = (NPDialogActivity)activity;
				// This runs on every start, including a return from the background.
				// NPDialogActivity.showDialog skips the call when a fragment with the tag already
				// exists.
				dialogActivity.showDialog(dialogInfo.getDialog(), dialogInfo.getTag());
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
				super.onActivityDestroyed(activity);

				// 클래스명으로 필터링한다.
				if (NPDialogActivity.class.getName().equals(activity.getClass().getName()) == false)
				{
					return;
				}

				// Removing an id that closeDialog already removed changes nothing.
				removeDialogInfo(activity);

				// dialogInfos 의 size 가 0 일 때 activityLifecycleCallbacks 를 해제한다.
				// addActivityLifecycleCallbacks 메소드 호출에 따라 항상 인스턴스 생성함.
				if (dialogInfos.size() <= 0)
				{
					NXPActivityLifecycleCallbackManager.getInstance().removeActivityLifecycleCallbacks(this);
					activityLifecycleCallbacks = null;
				}
			}
		};

		NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(activityLifecycleCallbacks);
	}

	/**
	 * 다이얼로그 정보를 저장한다.
	 * @param activityId 생성된 화면의 식별자
	 * @param dialog 표시할 다이얼로그
	 * @param tag 다이얼로그 태그
	 */
	private void setDialogInfo(int activityId, @NonNull NPDialogBase dialog, String tag)
	{
		dialogInfos.put(activityId, new NPDialogInfo(activityId, dialog, tag));
	}

	/**
	 * 지정된 액티비티에 해당하는 다이얼로그 정보를 얻는다.
	 * @param activity 대상 액티비티
	 */
	@Nullable
	private NPDialogInfo getDialogInfo(@NonNull Activity activity)
	{
		Intent intent = activity.getIntent();

		if (intent == null)
		{
			return null;
		}

		// A missing extra yields 0, while generated ids are always at least 1.
		int activityId = intent.getIntExtra(KEY_DIALOG_ACTIVITY_ID, 0);

		if (activityId <= 0)	// 잘못된 식별자가 지정된 경우
		{
			return null;
		}

		return dialogInfos.get(activityId);
	}

	/**
	 * 가장 최근에 등록된 다이얼로그 정보를 얻는다.
	 * @param tag 다이얼로그 태그
	 */
	@Nullable
	private NPDialogInfo getLastDialogInfo(@Nullable String tag)
	{
		int count = dialogInfos.size();
		if (count <= 0)
		{
			return null;
		}

		if (NXStringUtil.isNull(tag))
		{
			// SparseArray keeps keys in ascending order and ids only increase, so the last index
			// holds the newest dialog. For example, with ids 3 and 5 stored, index 1 gives id 5.
			return dialogInfos.valueAt(count - 1);
		}

		// 태그가 동일한 다이얼로그가 동시에 생성될 수 있기 때문에 태그가 지정된 경우 검색하는 방식으로 처리되어야함
		for (int i = count - 1; i >= 0; --i)
		{
			// Searching from the end returns the newest entry when several share this tag.
			NPDialogInfo dialogInfo = dialogInfos.valueAt(i);
			if (tag.equals(dialogInfo.getTag()))
			{
				return dialogInfo;
			}
		}

		return null;
	}

	/**
	 * 다이얼로그 정보를 삭제한다.
	 * @param activity 다이얼로그를 표시하고 있던 액티비티
	 */
	private void removeDialogInfo(@NonNull Activity activity)
	{
		Intent intent = activity.getIntent();

		if (intent == null)
		{
			return;
		}

		int activityId = intent.getIntExtra(KEY_DIALOG_ACTIVITY_ID, 0);

		if (activityId <= 0)	// 잘못된 식별자가 지정된 경우
		{
			return;
		}

		dialogInfos.remove(activityId);
	}

	/**
	 * 다이얼로그 정보를 삭제한다.
	 * @param dialogInfo 삭제할 다이얼로그 정보
	 */
	private void removeDialogInfo(@NonNull NPDialogInfo dialogInfo)
	{
		dialogInfos.remove(dialogInfo.getActivityId());
	}

	/**
	 * 다이얼로그 정보를 관리하기 위한 inner-class
	 */
	private class NPDialogInfo
	{
		private int activityId;
		private NPDialogBase dialog;
		private String tag;
		/**
		 * Weak so that an entry does not keep a finished activity in memory. It is set only once
		 * onActivityCreated sees the activity.
		 */
		private WeakReference<NPDialogActivity> weakActivity;

		NPDialogInfo(int activityId, @NonNull NPDialogBase dialog, @Nullable String tag)
		{
			this.activityId = activityId;
			this.dialog = dialog;
			this.tag = tag;
		}

		/**
		 * 액티비티 식별자를 반환
		 */
		int getActivityId()
		{
			return this.activityId;
		}

		/**
		 * 다이얼로그 반환
		 */
		@NonNull
		NPDialogBase getDialog()
		{
			return this.dialog;
		}

		/**
		 * 다이얼로그 태그 반환
		 */
		@Nullable
		String getTag()
		{
			return this.tag;
		}

		/**
		 * 다이얼로그를 표시하고 있는 액티비티를 지정한다.
		 * @param activity 다이얼로그를 표시하고 있는 액티비티
		 */
		void setActivity(@NonNull NPDialogActivity activity)
		{
			this.weakActivity = new WeakReference<>(activity);
		}

		/**
		 * 다이얼로그를 표시하고 있는 액티비티를 반환
		 */
		@Nullable
		NPDialogActivity getActivity()
		{
			if (this.weakActivity == null)
			{
				return null;
			}

			return this.weakActivity.get();
		}
	}
}
