/*
 * Turns a Throwable into a JSON crash record with OS, device, app and stack details, and queues it
 * as an event under the tag crash.report. initHandler must run before reportCrash, since
 * reportCrash posts its work to the Handler that initHandler creates. That Handler binds to the
 * looper of the thread calling initHandler, and KonectManager.init calls it during setup.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 例外の情報をデバイス情報とスタックトレースとともにログサーバへ送信する。
 * 
 */
class CrashReporter {
	/**
	 * Shared by all reports and null until initHandler runs; a post before that fails and is only
	 * printed by the catch below.
	 */
	private static Handler handler;
	
	public static void initHandler() {
		handler = new Handler();
	}
	
	/**
	 * eventCommandと、マニフェストのパッケージ情報、apiのバージョンとともにログサーバに送る。
	 * @param throwable 送信する例外
	 */
	public static void reportCrash(final Throwable throwable) {
		Runnable delayreportRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Every exception is caught and printed below, so the posted task never passes a
				// failure on to the Handler's thread.
				try {
					Context context = KonectManager.getInstance().getContext();
					String appPackage = context.getPackageName();
					// Flag 0 asks for no extra package details; only versionCode is read from the
					// result.
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(appPackage, 0); //バージョンコード
					int versionCode = pInfo.versionCode;

					String tag = "crash.report";
					JSONObject record = new JSONObject();
					//OS
					record.put("os", "Android");
					record.put("os_version", android.os.Build.VERSION.SDK_INT);
					//デバイス情報
					record.put("brand", android.os.Build.BRAND);
					record.put("device", android.os.Build.DEVICE);

					//また、アプリ情報
					record.put("app_package", appPackage);
					record.put("app_version", versionCode);
					record.put("sdk_version", "1.0.0");

					record.put("description", throwable.toString());
					record.put("message", throwable.getMessage());

					// スタックトレースを作成
					JSONArray stacktrace = new JSONArray();
					// Each frame becomes an object with file, class, method and line, kept in
					// getStackTrace order, innermost call first.
					for (StackTraceElement element : throwable.getStackTrace()) {
						JSONObject log = new JSONObject();
						log.put("file", element.getFileName());
						log.put("class", element.getClassName());
						log.put("method", element.getMethodName());
						log.put("line", element.getLineNumber());
						stacktrace.put(log);
					}
					record.put("stacktrace", stacktrace);

					// イベントロガーを実行
					EventCommand command = new EventCommand(tag, record);
					// Queued with a null callback and the value 1, the same arguments every
					// enqueue call in this code uses.
					KonectManager.getInstance().getDispatcher().enqueue(command, null, 1);
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
		try{
			handler.post(delayreportRunnable);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Accepts any object and does nothing; callers use it as an explicit no-op.
	 */
	public static void ignore(Object object) {
	}
}
