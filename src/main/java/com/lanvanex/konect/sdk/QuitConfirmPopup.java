/*
 * Shows a full-screen confirmation overlay as a system-alert window through WindowManager. The
 * positive button requests the quit-scene ad and both buttons remove the overlay. The view and
 * window manager are static, so at most one overlay exists at a time.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

class QuitConfirmPopup {
	private static View popupView = null;
	static WindowManager windowManager = null;
	
	public static void show() {
		// A TYPE_SYSTEM_ALERT window draws over other apps and needs the system-alert-window
		// permission; it fills the screen in a translucent format.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams( 
		            WindowManager.LayoutParams.MATCH_PARENT, 
		            WindowManager.LayoutParams.MATCH_PARENT, 
		            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
		            PixelFormat.TRANSLUCENT); 
		
		if ( windowManager==null ) {
			windowManager = (WindowManager)KonectManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		}
		
		// A non-null view means the overlay is already on screen, so it is neither inflated nor
		// added again; only the listeners below are rebound.
		if ( popupView==null ) {
			LayoutInflater li = LayoutInflater.from(KonectManager.getInstance().getContext());
			popupView = li.inflate( KonectManager.getResourceId("com_lanvanex_konect_sdk_confirm_quit_popup", "layout"), null );
			windowManager.addView(popupView, params);
		}
		
		// registering click handler
		Button buttonPositive = (Button)popupView.findViewById( KonectManager.getResourceId("com_lanvanex_konect_sdk_popup_button_positive", "id") );
		buttonPositive.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				// The quit-scene ad is requested before the overlay is removed.
				KonectNotificationsAPI.requestAd(KonectNotificationsAPI.AD_SCENE_QUIT);
				hide();
			}
		});

		Button buttonCancel = (Button)popupView.findViewById( KonectManager.getResourceId("com_lanvanex_konect_sdk_popup_button_negative", "id") );
		buttonCancel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				hide();
			}
		});
	}
	
	private static void hide() {
		windowManager.removeView( popupView );
		// Clearing the view lets the next show inflate and add a fresh overlay.
		popupView = null;
	}
}
