/*
 * Shows one ad page as a system-alert overlay window holding a WebView, with the layout chosen by
 * ad size and display shape. The view stays invisible until the first page load. That load
 * enqueues an impression and slides the view in through a ViewFlipper. The popup can go away
 * through close(), the cancel button's slide-out, an outer link, or a one-second timer that sees
 * the orientation change. The view, timer and animating fields are shared by all these paths, each
 * of which nulls view and cancels the timer. closeReported keeps onCloseAd to a single call.
 */
package com.lanvanex.konect.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates and manages the webview to be shown as a popup on the user's screen.
 */
class PopupView {
	
	/**
	 * Non-null exactly while the popup counts as showing; every close path nulls it after removing
	 * it from the window.
	 */
	private View view = null;
	/**
	 * True during a slide-in or slide-out; while set, the cancel button and dismiss() do nothing.
	 */
	private boolean animating = false;
	private boolean closeReported = false;
	private WindowManager windowManager = null;
	private Timer timer = null;
	private String transactionId = null;
	/**
	 * The rotation seen when the request was built; the timer closes the popup once the display
	 * reports another value.
	 */
	private int orientation = Surface.ROTATION_0;
	/**
	 * Stays 0 unless set to 300x250, which is the only size that selects the small layouts.
	 */
	private int width = 0;
	private int height = 0;
	private String scene = null;
	
	/**
	 * Slide durations in milliseconds.
	 */
	private long inDuration = 500;
	private long outDuration = 500;
	
	enum SlideDirection {
		Left, Top, Right, Bottom
	}
	
	public PopupView(int orientation, String scene) {
		this.orientation = orientation;
		this.scene = scene;
	}
	
	/**
	 * Only makes the view invisible: it stays attached, so isShowing() still returns true.
	 */
	public void hide() {
		if (view != null && view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Calls the notify opened callback.
	 */
	private void notifyOpened() {
		KonectEventListener callback = ProviderRegistry.getCallback();
		callback.onShowAd(scene);
	}

	/**
	 * Calls the notify closed callback.
	 */
	private void notifyClosed(String reason) {
		// A popup reports one close: close() during the slide-out leaves the fallback nothing to say.
		if (closeReported) return;
		closeReported = true;
		KonectEventListener callback = ProviderRegistry.getCallback();
		callback.onCloseAd(scene, reason);
	}
	
	/**
	 * Remove the view.
	 */
	public void close(String reason) {
		// Does nothing once view is null, so repeated or late calls send no second report.
		if (view != null) {
			if (windowManager != null) {
				try {
					windowManager.removeView(view);
				} catch (IllegalArgumentException e) {
					// Do nothing, we might already have closed it.
				}
			}
			view = null;
		
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			
			notifyClosed(reason);
		}
	}
	
	private SlideDirection transitionIn = SlideDirection.Bottom;
	private SlideDirection transitionOut = SlideDirection.Bottom;
	
	/**
	 * Matching ignores case; for example "SLIDE-LEFT" gives Left, and any unrecognised value such
	 * as "fade" gives Bottom.
	 */
	public static SlideDirection parseDirection(String direction) {
		if (direction.equalsIgnoreCase("slide-left")) {
			return SlideDirection.Left;
		} else if (direction.equalsIgnoreCase("slide-top")) {
			return SlideDirection.Top;
		} else if (direction.equalsIgnoreCase("slide-bottom")) {
			return SlideDirection.Bottom;
		} else if (direction.equalsIgnoreCase("slide-right")) {
			return SlideDirection.Right;
		} else {
			return SlideDirection.Bottom; // default
		}
	}	
	
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
	public void setInDuration(long durationIn) {
		inDuration = durationIn;
	}

	public void setOutDuration(long durationOut) {
		outDuration = durationOut;
	}

	public void setTransitionIn(SlideDirection transitionIn) {
		this.transitionIn = transitionIn;
	}
	
	public void setTransitionOut(SlideDirection transitionOut) {
		this.transitionOut = transitionOut;
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	public void show(final Context context, String url) {
		// A NullPointerException anywhere in setup is caught and handed to CrashReporter.ignore.
		try {
			// Show the popup
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);
			
			// Kept after the first show so the close paths can remove the view through the same
			// manager.
			if (windowManager == null) {
				windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			}
	
			// Only create the view if it isn't displaying yet.
			if (view == null) {
				
	            // Pick the popup layout for the ad size and screen orientation.
	            String layout = null;
	            Display disp = windowManager.getDefaultDisplay();
	            // A display wider than it is tall counts as landscape, for example 1920x1080.
	            if (width == 300 && height == 250) {
		            if (disp.getWidth() > disp.getHeight()) {
		            	layout = "com_lanvanex_konect_sdk_popup_webview_300_250_landscape";
		            } else {
		            	layout = "com_lanvanex_konect_sdk_popup_webview_300_250_portrait";
		            }
	            } else {
		            if (disp.getWidth() > disp.getHeight()) {
		            	layout = "com_lanvanex_konect_sdk_popup_webview_landscape";
		            } else {
		            	layout = "com_lanvanex_konect_sdk_popup_webview_portrait";
		            }	            	
	            }

	            LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(KonectManager.getResourceId(layout, "layout"), null);
				view.setVisibility(View.INVISIBLE); // don't show the view until the page has loaded
				
				// Attached while still invisible, so nothing appears until onPageFinished.
				windowManager.addView(view, params);
				
				timer = new Timer();
				
				// Close the popup once the screen orientation changes.
				final Handler handler = new Handler();
				final TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// The timer thread only posts, so the check and the removal run on the
						// thread that called show().
						handler.post(new Runnable() {
							public void run() {
								// For example, ROTATION_0 at request time and ROTATION_90 now
								// removes the view and reports a rotate close.
								if (windowManager.getDefaultDisplay().getOrientation() != orientation && view != null) {
									try {
										windowManager.removeView(view);
									} catch (IllegalArgumentException e) {
										// Do nothing, we might already have closed it.
									}
									
									view = null;
									// Cancelling the Timer ends its thread too; a close or dismiss
									// may already have cancelled and dropped it.
									if (timer != null) timer.cancel();
									timer = null;
									notifyClosed(KonectNotificationsAPI.AD_CLOSE_REASON_ROTATE_DEVICE);
								}
							}
						});
					}
				};
				
				// The first check runs after 1 s and then repeats every second until some close
				// path cancels the timer.
				timer.scheduleAtFixedRate(task, 1000, 1000);
			}
			
	        // The listener is set on every show call, including calls that reuse an existing view.
	        Button buttonCancel = (Button)view.findViewById(KonectManager.getResourceId("com_lanvanex_konect_sdk_popup_button_negative", "id"));
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Taps during a slide are ignored, so dismiss cannot start over a running
	            	// animation.
	            	if (!animating) {
	            		dismiss(context);
	            	}
	            }
	        });
	
	        WebView webview = (WebView)view.findViewById(KonectManager.getResourceId("com_lanvanex_konect_sdk_webview", "id"));
	        webview.getSettings().setJavaScriptEnabled(true);
	        webview.loadUrl(url);
	        
	        // Hide scrollbars
			webview.setVerticalScrollBarEnabled(false);
			webview.setHorizontalScrollBarEnabled(false);
	        
	        // Clickable overlay over the webview that catches touches until
	        // the slide-in animation has ended.
			final LinearLayout overlay = new LinearLayout(context);
			overlay.setClickable(true);
			overlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// The clickable child covers the page and takes clicks until onAnimationEnd of the
			// slide-in hides it.
			webview.addView(overlay);
			webview.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					// Move events are consumed so the page cannot be dragged; taps and other
					// actions reach the WebView.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					} else {
						return false;
					}
				}
			});
	        
	        webview.setWebViewClient(new WebViewClient() {
	            // Per client, so the impression and the slide-in happen once even if the page
	            // loads again.
	            boolean firstLoad = true;
	            
	            @Override
	        	public boolean shouldOverrideUrlLoading (WebView view, String url) {	                
	                if (isOuterLink(context, url)) {
	                	// Open the link outside of the popup and close the popup.
	                	Uri uri = Uri.parse(url);
	                	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                	// Needed because the context passed in need not be an Activity.
	                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	context.startActivity(intent);
	                	
	        			if (PopupView.this.view != null) {
	                		try {
		        				windowManager.removeView(PopupView.this.view);
	        				} catch (IllegalArgumentException e) {
		        				// Do nothing, we might already have closed it.
		        			}
	
	                		PopupView.this.view = null;
	                		notifyClosed(KonectNotificationsAPI.AD_CLOSE_REASON_BY_OPEN_AD);
	        			}
	                	
                		if (timer != null) {
                			timer.cancel();
                			timer = null;
                		}
	                	
	                	// True means the WebView does not load the outer link itself; false lets
	                	// other links load inside the popup.
	                	return true;
	                }
	                
	                return false;
	            }

	            @Override
	            public void onPageFinished(WebView view, String url) {
            		// Skips pages that finish after the popup has already been closed.
            		if (PopupView.this.view != null && firstLoad) {
            			firstLoad = false;
            			
            			// Call the impression.
            			ImpressionCommand impression = new ImpressionCommand(transactionId);
                        // Sent with whatever id was set; showPopup sets it only when the reply
                        // carried transaction_id.
                        KonectManager.getInstance().getDispatcher().enqueue(impression, null, 1);
                        
                        // Now show the popup view.
                        PopupView.this.view.setVisibility(View.VISIBLE);
                        
                        final ViewFlipper flipper = (ViewFlipper)PopupView.this.view.findViewById(KonectManager.getResourceId("com_lanvanex_konect_sdk_flipper", "id"));

                        float deltaFromX = 0.0f;
                        float deltaToX = 0.0f;
                        float deltaFromY = 0.0f;
                        float deltaToY = 0.0f;
                        if (transitionIn == SlideDirection.Bottom) {
                        	// The view starts one full height below its place, for example 1920
                        	// px, and slides to offset 0.
                        	deltaFromY = PopupView.this.view.getHeight();
                        } else if (transitionIn == SlideDirection.Top) {
                        	deltaFromY = -PopupView.this.view.getHeight();
                        } else if (transitionIn == SlideDirection.Left) {
                        	deltaFromX = -PopupView.this.view.getWidth();
                        } else if (transitionIn == SlideDirection.Right) {
                        	deltaFromX = PopupView.this.view.getWidth();
                        }
                        
                        TranslateAnimation animation = new TranslateAnimation(		
                        		deltaFromX, deltaToX, deltaFromY, deltaToY);
                        animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								if (PopupView.this.view != null) {
									PopupView.this.view.setClickable(false);
								}
								// Blocks the cancel button until the slide-in ends.
								animating = true;
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
	
							@Override
							public void onAnimationEnd(Animation animation) {
								if (PopupView.this.view != null) {
									PopupView.this.view.setClickable(true);
									overlay.setVisibility(View.INVISIBLE);
								}
								// onShowAd fires only after the slide-in ends, not when the page
								// loads.
								notifyOpened();
								animating = false;
							}
                        });

                        // An animation already running keeps the popup from starting a second
                        // slide-in.
                        if (!animating) {
                            animation.setDuration(inDuration);
                    		animation.setInterpolator(new AccelerateDecelerateInterpolator());
	                        flipper.setInAnimation(animation);
	                        flipper.setOutAnimation(null);
	                        flipper.showNext();
	                        
	                        final Handler handler = new Handler();
	                        Runnable animate = new Runnable() {
								@Override
								public void run() {
									if (animating) {
										flipper.invalidate();
									}
								}
	                        };
	                        // The flipper is redrawn ten times across the slide, for example at 0,
	                        // 50, … 450 ms when inDuration is 500.
	                        for (int i = 0; i < 10; i++) {
	                        	handler.postDelayed(animate, (i * inDuration) / 10);
	                        }
                        }
            		}
	            }
	        });
        } catch (NullPointerException e) {
			CrashReporter.ignore(null);
        }
	}
	
	/**
	 * Checks the text after the first '?' for a pair that is exactly outerlink=true, ignoring
	 * case. For example "a?x=1&OuterLink=TRUE" gives true, while "outerlink=true#top" gives false,
	 * because "true#top" is not "true".
	 */
	private boolean isOuterLink(Context context, String url) {
        if (url.contains("?")) {
        	String queryString = url.substring(url.indexOf("?") + 1);
        	String[] parts = queryString.split("&");
        	for (int i = 0; i < parts.length; i++) {
        		String[] param = parts[i].split("=");
        		if (param.length == 2 && param[0].equalsIgnoreCase("outerlink") && param[1].equalsIgnoreCase("true")) {
        			return true;
        		}
        	}
        }
        return false;
	}
	
    /**
     * Slides the popup out and removes it. The close is reported by the delayed fallback below,
     * unless close() reported it first.
     */
    private void dismiss(final Context context) {
		// Ignored during a slide and once the view is gone, so a second tap starts no second
		// slide-out.
		if (!animating) {
			if (windowManager != null && view != null) {
				final ViewFlipper flipper = (ViewFlipper)view.findViewById(KonectManager.getResourceId("com_lanvanex_konect_sdk_flipper", "id"));
	
		        float deltaFromX = 0.0f;
		        float deltaToX = 0.0f;
		        float deltaFromY = 0.0f;
		        float deltaToY = 0.0f;
		        if (transitionOut == SlideDirection.Bottom) {
		        	// Slides from the view's place down by one full height, leaving the screen.
		        	deltaToY = view.getHeight();
		        } else if (transitionOut == SlideDirection.Top) {
		        	deltaToY = -view.getHeight();
		        } else if (transitionOut == SlideDirection.Left) {
		        	deltaToX = -view.getWidth();
		        } else if (transitionOut == SlideDirection.Right) {
		        	deltaToX = view.getWidth();
		        }
		        
		        TranslateAnimation animation = new TranslateAnimation(deltaFromX, deltaToX, deltaFromY, deltaToY);
		        animation.setDuration(outDuration);
		        animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						PopupView.this.view.setClickable(false);
						animating = true;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
	
					@Override
					public void onAnimationEnd(Animation animation) {
						if (PopupView.this.view != null) {
							// When the slide-out finishes normally, the view is removed here, and
							// the delayed fallback finds view null.
							windowManager.removeView(view);
							view = null;
						}
						animating = false;
					}
				});
				
				animation.setDuration(outDuration); // make sure
		        flipper.setInAnimation(null);
		        flipper.setOutAnimation(animation);
		        // Going back to the previous child plays the slide-out animation.
		        flipper.showPrevious();
		        
		        // Remove the view after the animation in case it did not finish, then report the close.
		        final Handler handler = new Handler();
		        Runnable animate = new Runnable() {
					@Override
					public void run() {
						// Still animating means the slide-out never ended, so the view is removed
						// here.
						if (animating) {
							if (PopupView.this.view != null) {
								try {
									windowManager.removeView(view);
								} catch (IllegalArgumentException e) {
									// Do nothing, we might already have closed it.
								}
								view = null;
							}
							animating = false;
						}
						notifyClosed(KonectNotificationsAPI.AD_CLOSE_REASON_BY_USER);
					}
		        };
		        // Runs 100 ms after the slide-out should have ended. It removes the view if the
		        // animation did not, and reports the close as user.
		        handler.postDelayed(animate, outDuration + 100);
		        // Cancelled at once so the rotation check cannot close the popup during the
		        // slide-out.
		        if (timer != null) {
		            timer.cancel();
		            timer = null;
		        }
			}
		}
    }
    
    public boolean isShowing() {
    	return view != null;
    }

	/**
	 * Must be called before show(), because show() chooses the layout only when it creates the
	 * view.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}
