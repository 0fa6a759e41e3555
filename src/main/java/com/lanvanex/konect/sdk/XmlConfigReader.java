/*
 * Flattens an XML resource into a map from element name to trimmed text with a pull parser. A
 * missing resource or a parse error returns whatever was collected so far, possibly an empty map.
 * The parser is always closed.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ApplicationId 関係の設定ファイルを取得するクラス
 */
public class XmlConfigReader {

	public static Map<String, String> readConfig (Context context, int id) {
		int eventType = -1;
		String strContent = "";
		String strTag = "";
		XmlResourceParser xrp = null;
		HashMap<String, String> items = new HashMap<String, String>();

		try {
			xrp = context.getResources().getXml(id);
			
			eventType = xrp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				switch (eventType) {
				case XmlPullParser.START_TAG :
					// Only the latest open tag's name is kept; a repeated name overwrites the
					// earlier value, so the last one wins.
					strTag = xrp.getName();
					break;

				case XmlPullParser.TEXT :
					strContent = xrp.getText();
					// 文字列中の "\\r" "\\n" を取り除き、前後の空白を削る
					strContent = strContent.replace("\\r", "");
					strContent = strContent.replace("\\n", "");
					strContent = strContent.trim();
					// Example: <IsTest> true </IsTest> stores IsTest mapped to "true".
					items.put(strTag, strContent);
					break;

				case XmlPullParser.END_TAG :
					// Text after a closing tag (whitespace between tags) belongs to no value.
					strTag = "";
					break;
				}

				eventType = xrp.next();
			}
			
		} catch (Resources.NotFoundException e) {
			return items;
		} catch (XmlPullParserException e) {
			return items;
		} catch (IOException e) {
			return items;
		} finally {
			if (xrp != null) {
				xrp.close();
			}
		}
		return items;
	}
}
