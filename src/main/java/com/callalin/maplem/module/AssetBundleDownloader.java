package com.callalin.maplem.module;

import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Several instances can share one BundleDownloadInfo; each pops indices from it until GetUrl
 * returns null.
 */
public class AssetBundleDownloader extends AsyncTask<Void, String, Boolean> {

	private static final String TAG = "Downloader";
	private static final String UnityObject = "Main";
	private static final String WRITE = "WRITE";
	private static final String FINISH = "FINISH";
	private static final String ERROR = "ERROR";
	private BundleDownloadInfo info;


	AssetBundleDownloader(BundleDownloadInfo _info) {
		info = _info;
	}

	@Override
	protected void onPreExecute() {
		// Paired with ReduceThreadCount in onPostExecute, so only the last downloader to finish
		// reports overall completion; counted at start, before any sibling can finish.
		info.AddThreadCount();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

		return download();
	}

	private Boolean download() {
		if(info.IsEmpty()) {
			return false;
		}

		while (true) {
			try {
				int id = info.PopIndex();
				String urlPath = info.GetUrl(id);

				// 다운로드 링크를 꺼내오지 못했다.
				if (null == urlPath) {
					// 목록 비어있다. 다운로드할 목록이 없음
					break;
				}

				URL url = new URL(urlPath);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();

				File outputFile = getFile(url);

				// The file is read through a second stream from url.openStream(); the connection
				// opened above is only connected and then disconnected, also when writing fails.
				try {
					writeStream(url, id, outputFile);
				} finally {
					urlConnection.disconnect();
				}

				// 완료 이벤트 설정
				info.SetEvent();

				publishProgress(FINISH, Integer.toString(id));

				// Cancellation is only checked after a file finishes, so a download in progress
				// always completes first.
				if (isCancelled()) {
					publishProgress(ERROR, "Cancelled Download");
					return false;
				}

			} catch (IOException e) {
				e.printStackTrace();

				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));

				publishProgress(ERROR, "IOException " + writer.toString());
			} catch (Exception e) {
				e.printStackTrace();

				publishProgress(ERROR, e.toString());
				return false;
			}
		}

		return true;
	}


	@Override
	protected void onProgressUpdate(String... values) {
		// 0: label, 1: result
		if(values.length < 2) {
			return;
		}

		String label = values[0];
		String result = values[1];
		if(label == null || result == null) {
			return;
		}

		switch (label) {
			case WRITE:
				// While the activity has no focus, progress is recorded in info instead of being
				// sent to Unity.
				if(MapleUnityActivity.hasFocus) {
					UnityPlayer.UnitySendMessage(UnityObject, "OnWriteCallback", result);
				}else {
					info.SetProgress();
				}
				break;
			case FINISH:
				UnityPlayer.UnitySendMessage(UnityObject, "OnFinishCallback", result);
				break;
			case ERROR:
				UnityPlayer.UnitySendMessage(UnityObject, "OnErrorCallback", result);
				break;
		}
	}

	/**
	 * A cancelled downloader gets no onPostExecute, so it leaves the count here; completion is
	 * still left to the last one that finishes.
	 */
	@Override
	protected void onCancelled(Boolean result) {
		info.ReduceThreadCount();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Other downloaders are still running, so completion is left to the last one.
		if (0 < info.ReduceThreadCount()) {
			return;
		}

		// 다운로드 작업중인 쓰레드 없으므로 최종 완료 신호 보내주자
		info.SetFinish();

		if (info.HasUnPacker() == false) {
			// Unpacker가 없으면 여기서 완료 콜백 전달
			UnityPlayer.UnitySendMessage(UnityObject, "OnDownloadCompleteCallback", "0");
			Log.d(TAG, "onPostExecute UnitySendMessage(OnDownloadCompleteCallback): Download finished");
		}
	}

	private File getFile(URL url) {
		File pathRoot = new File(info.getCachePath(), url.getPath());

		// Create parent folders for the file
		pathRoot.getParentFile().mkdirs();

		return pathRoot;
	}



	private void writeStream(URL target, int id, File outputFile) throws IOException {

		try (FileOutputStream fos = new FileOutputStream(outputFile);
			 InputStream is = new BufferedInputStream(target.openStream())) {
			byte[] buffer = new byte[1024 * 128];

			while (true) {
				int read = is.read(buffer);
				if (read == -1) break;
				// The running total is kept in info and shared across workers, so "written" is the
				// overall count, not this file's count.
				long written = info.AddWritten(read);

	            if (info.NeedRefresh()) {
	                publishProgress(
	                        WRITE,
	                        String.format(Locale.getDefault(), "%d|%d|%d",
	                                id,
	                                read,
	                                written) //Total written
	                );
	            }

	            fos.write(buffer, 0, read);
			}

			fos.flush();
		}
	}
}
