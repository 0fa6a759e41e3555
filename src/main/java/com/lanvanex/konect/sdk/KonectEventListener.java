package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * プッシュ通知と広告に関するイベントを受け取るためのインターフェースです
 *
 */
public interface KonectEventListener {

	/**
	 * プッシュ通知の選択によってアプリが起動されたときに呼び出されるメソッドです。
	 */
    void onLaunchFromNotification(String id, String message, JSONObject extra);

	/**
	 * 広告リクエスト完了時に呼び出されるメソッドです。
	 */
    void onCompleteAdRequest(String scene, boolean success);

	/**
	 * 広告の表示時に実行されるメソッドです。
	 */
	void onShowAd(String scene);

	/**
	 * 広告が終了またはキャンセルされた際に実行されるメソッドです。
	 */
	void onCloseAd(String scene, String reason);
}
