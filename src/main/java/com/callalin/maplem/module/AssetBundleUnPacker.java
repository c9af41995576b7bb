/*
 * Unpacks downloaded pack files into a root directory on a background thread, retrying until every
 * pending pack has been handled. Each pass takes the pending packs from BundleUnpackInfo, unpacks
 * those whose file exists with the expected length, and marks them done; between passes it waits
 * up to five seconds or until SetEvent wakes it. A pack holds a header followed by entries, each a
 * little-endian name length, a UTF-8 name, a little-endian size and that many bytes; every entry
 * is written under the root and the names are listed in a .table or .asset file. Progress and
 * errors go to the Unity object "Main", and completion is reported with "1".
 */
package com.callalin.maplem.module;

import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AssetBundleUnPacker extends AsyncTask<Void, String, Boolean> {

	private static final String TAG = "UnPacker";
	private static final String UnityObject = "Main";
	private static final String UNPACK = "UNPACK";
	private static final String ERROR = "ERROR";
	private static final String UTF8Name = "UTF-8";
	private static final Charset UTF8 = Charset.forName(UTF8Name);

	private final Object _monitor = new Object();

	private BundleUnpackInfo info;
	/**
	 * When true, every pack visited in a pass is marked done even if unpacking fails, so the loop
	 * ends after a single pass.
	 */
	private boolean check_once;


	AssetBundleUnPacker(BundleUnpackInfo _info) {
		info = _info;
	}

	AssetBundleUnPacker SetFinal(boolean _check_once) {
		check_once = _check_once;

        return this;
	}

	void EnableNotification() { info.EnableNotification(); }

	/**
	 * Wakes the wait in extract early; a notify sent while no pass is waiting is not kept, and the
	 * next wait then runs its full five seconds.
	 */
	void SetEvent() {
		synchronized (_monitor) {
			_monitor.notify();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

		return extract();
	}

	private boolean extract() {
		// With no packs, completion is still sent by onPostExecute.
		if(info == null || info.isEmpty()) {
			return true;
		}

		while (true) {
			List<BundleUnpackInfo.PackData> list = info.getPacks();
			for(BundleUnpackInfo.PackData pack : list) {
				// Extraction runs before check_once is tested, so even the single pass still tries
				// to unpack each pack.
				if(extract(pack.path, pack.length, pack.table) || check_once) {
					info.addDone(pack);
				}
			}

			info.removeDone();
			if(info.isEmpty()) {
				break;
			}

			if (isCancelled()) {
                publishProgress(ERROR, "Cancelled UnPack");
				return false;
			}

			synchronized (_monitor) {
				try {
					_monitor.wait(5000);
				} catch (Exception ignored) {}
			}
		}

		return true;
	}

	/**
	 * False keeps the pack pending for the next pass, e.g. while its file is missing or its length
	 * differs from the expected one; after an unpack error it is also false once the error is
	 * published.
	 */
	private boolean extract(final String target, final long length, final boolean table_mode) {
		File file = new File(target);
		if(file.exists() == false) {
			return false;
		}

		// 크기가 맞지 않으면 건너뜀
		if(file.length() != length) {
			return false;
		}

		String msg = UnPack(file, info.GetRootPath(), table_mode);
		if(msg != null) {
			publishProgress(ERROR, msg);
			return false;
		}

		// This pack is not marked done yet, so it is counted here.
		publishProgress(UNPACK, Integer.toString(info.doneCount() + 1));

		// The pack file is deleted only after a successful unpack; a failed delete is just logged.
		if(file.exists() == true) {
			if (!file.delete()) {
				Log.w(TAG, "Failed to delete pack " + target);
			}
		}

		return true;
	}

	private static String UnPack(File target, String root, boolean table_mode) {
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(new FileInputStream(target));
			PackHeader pack = new PackHeader(dis);
			if(pack.resetRequired) {
				// reset
				dis.close();
				dis = new DataInputStream(new FileInputStream(target));
			}

			// The stream holds total minus consumed bytes, so the loop reads entries until
			// pack.length bytes have been read, e.g. a 1000-byte file with pos 600 has last 400.
			int pos = pack.length;

			// header 까고나서 남아있을 내용.
			int last = (int)target.length() - pos;
			// At most 131072 bytes, and no larger than the header length; longer names are
			// rejected below.
			byte[] buffer = new byte[Math.min(pos, 131072)];

			int rx = 0;
			int name_sz;

			List<String> packageList = new ArrayList<>();
			String packName;
			while (dis.available() > last) {
				name_sz = readInt(dis);
				if(name_sz > buffer.length) {
					return  "Failed to read filename from file:" + target.getName() + " nameSize:" + name_sz;
				}

				rx = dis.read(buffer, 0, name_sz);
				packName = new String(buffer, 0, rx, UTF8);

				String output = root + GetRealFileName(packName);
				// Names that resolve outside root, such as ones containing "../", stop the whole
				// pack with an error.
				if(!isUnderRoot(root, output)) {
					return "Invalid filename in file:" + target.getName() + " name:" + packName;
				}
				writePackage(dis, buffer, output);

				packageList.add(packName);
			}

			// table 만들자.
			String path = target.getPath();
			// E.g. root "/r/" and pack "/d/a.pack" give "/r/a.pack.table" in table mode.
			int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
			String table = String.format(Locale.getDefault(),
					"%s%s%s", root, (idx >= 0)? path.substring(idx + 1) : path,
					(table_mode? ".table" : ".asset"));
			return WritePackageList(table, packageList);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			return "IOException " + ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "Exception " + e.toString();
		}
		finally {
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies up to size bytes, stopping early if the stream ends; a size of 0 makes the first read
	 * ask for 0 bytes and ends the loop with an empty file.
	 */
	private static void writePackage(DataInputStream dis, byte[] buffer, String targetfile) throws IOException {
		File target = new File(targetfile);
		if (target.exists() == true) {
			if (target.delete() == false) {
				Log.w(TAG, "Failed to delete target " + targetfile);
			}
		}

		int size = readInt(dis);

		try (FileOutputStream os = new FileOutputStream(target)) {
			while (true) {
				int req = Math.min(size, buffer.length);
				int rx = dis.read(buffer, 0, req);

				if (rx <= 0) {
					break;
				}

				os.write(buffer, 0, rx);

				size -= rx;
			}
			os.flush();
		}
	}

	/**
	 * Returns null on success and an error message otherwise, matching UnPack's convention.
	 */
	private static String WritePackageList(String target, List<String> packageList) {
		PrintWriter writer = null;
		try {
			if(packageList == null) {
				return "packageList is null";
			}

			writer = new PrintWriter(target, UTF8Name);

			for(String p : packageList) {
				writer.println(p);
			}

			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return "IOException " + e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		} finally {
			if(writer != null) {
				writer.close();
			}
		}

		return null;
	}

	/**
	 * Little-endian, unlike DataInputStream.readInt; the bytes 05 00 00 00 give 5.
	 */
	private static Integer readInt(DataInputStream dis) throws IOException  {
		byte[] buffer = new byte[4];
		if (dis.read(buffer) != 4) {
			throw new IOException("Failed to read int");
		}
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static boolean isUnderRoot(String root, String output) throws IOException {
		// For root "/data/x/", the parent of "/data/x/_" yields "/data/x"; the separator added
		// below keeps "/data/xy" from matching.
		String base = new File(root + "_").getAbsoluteFile().getParentFile().getCanonicalPath();
		String dest = new File(output).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return dest.startsWith(prefix);
	}

	/**
	 * The first three characters pick the rule: "com" drops seven, "dat" keeps all, anything else
	 * drops three, so "abcfoo" becomes "foo".
	 */
	private static String GetRealFileName(String in) {
		String kind = in.substring(0, 3).toLowerCase();

		switch (kind) {
			case "com":
				return in.substring(7);
			case "dat":
				return in;
			default:
				return in.substring(3);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if(values.length < 2) {
			return;
		}

		String label = values[0];
		String result = values[1];
		if(label == null || result == null) {
			return;
		}

		switch (label) {
			case UNPACK:
				// Without focus, no message is sent; the progress goes to info instead.
				if(MapleUnityActivity.hasFocus) {
					UnityPlayer.UnitySendMessage(UnityObject, "OnUnpackCallback", result);
				}else {
					info.SetProgress();
				}
				break;
			case ERROR:
				UnityPlayer.UnitySendMessage(UnityObject, "OnErrorCallback", result);
				break;
		}
	}

	/**
	 * Runs whatever extract returned, but not after cancellation.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// 다운로드 완료 콜백 전달
		UnityPlayer.UnitySendMessage(UnityObject, "OnDownloadCompleteCallback", "1");
		Log.d(TAG, "onPostExecute UnitySendMessage(OnDownloadCompleteCallback): Unpack finished");
		info.SetFinish();
	}
}
