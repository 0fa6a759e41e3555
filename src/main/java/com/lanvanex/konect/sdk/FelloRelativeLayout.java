/*
 * Turns the back key into a tap on the popup's negative button: dispatchKeyEvent consumes every
 * back key event, and when a release follows a press seen here, it clicks the button with the
 * com_lanvanex_konect_sdk_popup_button_negative id.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

public class FelloRelativeLayout extends RelativeLayout {
    /**
     * Set on a back press and cleared on the matching release, so a release whose press this
     * layout never saw clicks nothing.
     */
    private boolean backKeyDown = false;

    public FelloRelativeLayout(Context context) {
		super(context);
	}

	public FelloRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FelloRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // если пользователь нажал кнопку назад (пустили), нажмем и отмену
                backKeyDown = true;
            }

            if (backKeyDown && event.getAction() == KeyEvent.ACTION_UP)
            {
                backKeyDown = false;
                Button buttonCancel = (Button) findViewById(KonectManager.getResourceId("com_lanvanex_konect_sdk_popup_button_negative", "id"));
                if (buttonCancel != null) buttonCancel.performClick();
            }

            // Both press and release report as handled, so the back key does not fall through to
            // the activity's own back handling.
            return true;
        }
        else
        {
            return super.dispatchKeyEvent(event);
        }
    }
}
