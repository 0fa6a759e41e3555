/*
 * Implements KonectApi by sending each call as one blocking HTTP request through HttpExecutor,
 * registered with the shared RequestTracker so it can be aborted. Each method builds a URI with
 * UriBuilder, reports a build failure to CrashReporter and goes on with the URI left empty. It
 * then sends a JSON or form body. HTTP status failures are dropped silently, and any other
 * throwable is reported. Only requestAd returns data: the parsed JSON body, or null on any
 * failure.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class KonectApiClient implements KonectApi {
    /**
     * Static configuration shared by every instance; setAppId, setPackageId and setHosts must run
     * before any call, since each request reads these.
     */
    private static String appId;
    private static String packageId;
    private RequestTracker requestTracker;
    private static String apiHost;
    private static String logHost;
    private static String adHost;
    /**
     * Holds "1" or "0" once a Play services check completes, and stays null until then, so a check
     * that throws is retried next time.
     */
    private static String googlePlayAvailable = null;
    /**
     * Cached after the first successful lookup; a failed lookup leaves it null and is tried again
     * on the next ad request.
     */
    private static AdvertisingIdClient.Info adInfo = null;
    /**
     * Prefix of the delivery paths, e.g. "/1.0/deliveries/d1"; the users and logs paths do not use
     * it.
     */
    private final String apiVersion = "1.0";

    public KonectApiClient(RequestTracker requestTracker) {
        this.requestTracker = requestTracker;
    }
    
    public static void setAppId(String appId) {
        KonectApiClient.appId = appId;
    }
    
    public static void setPackageId(String packageId) {
        KonectApiClient.packageId = packageId;
    }

    public static void setHosts(String api, String log, String ad) {
        apiHost  = api;
        logHost  = log;
        adHost = ad;
    }

    @Override
    public void markDisplayed(String deliveryId) {
        UriBuilder builder = new UriBuilder();
        builder.setHost( KonectApiClient.adHost );
        builder.setPath( "/" + apiVersion + "/deliveries/" + deliveryId );
        String uri = "";
        try {
            uri = builder.build();
        } catch ( URISyntaxException e ) {
            CrashReporter.reportCrash(e);
        }
        try {
            HttpExecutor client = new HttpExecutor();
            HttpPut request = new HttpPut( uri );
            // The body is the JSON object {"displayed":"1"}, sent as a PUT to the delivery's own
            // resource.
            request.addHeader( "Content-Type", "application/json" );
            JSONObject displayed = new JSONObject();
            displayed.put( "displayed", "1" );

            StringEntity se = new StringEntity( displayed.toString() );
            request.setEntity( se );
            // A non-2xx reply or network failure arrives as HttpStatusException and is dropped
            // without retry; other throwables are reported.
            client.execute(requestTracker, request);
        } catch ( HttpStatusException statusError ) {
        } catch ( Throwable t ) {
            CrashReporter.reportCrash( t );
        }
    }

    @Override
    public void markCanceled(String deliveryId, String reason) {
        UriBuilder builder = new UriBuilder();
        builder.setHost(KonectApiClient.adHost);
        builder.setPath("/" + apiVersion + "/deliveries/" + deliveryId);
        String uri = "";
        try {
            uri = builder.build();
        } catch (URISyntaxException e) {
            CrashReporter.reportCrash(e);
        }
        try {
            HttpExecutor client = new HttpExecutor();
            HttpPut request = new HttpPut(uri);
            request.addHeader("Content-Type", "application/json");
            JSONObject canceled = new JSONObject();
            canceled.put("canceled", "1");
            // org.json removes a key whose value is null, so a null reason sends only
            // {"canceled":"1"}.
            canceled.put("reason", reason);

            StringEntity se = new StringEntity(canceled.toString());
            request.setEntity(se);
            client.execute(requestTracker, request);
        } catch (HttpStatusException statusError) {
        } catch (Throwable t) {
            CrashReporter.reportCrash(t);
        }
    }

	@Override
	public void setNotificationsEnabled( String notificationsId, boolean enabled ) {
		
		String user_id = KonectManager.getInstance().getPrefs().getUserId();
		
		UriBuilder builder = new UriBuilder();
		builder.setHost( KonectApiClient.apiHost );
		// Unlike the delivery calls, the user path carries no version prefix and goes to the API
		// host.
		builder.setPath( "/users/" + user_id );
		String uri = "";
		try {
			uri = builder.build();
		} catch ( URISyntaxException e ) {
			CrashReporter.reportCrash(e);
		}
		try {
			HttpExecutor client = new HttpExecutor();
			HttpPut request = new HttpPut( uri );
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair("app_id", KonectApiClient.appId) );
			params.add( new BasicNameValuePair("os", "1") );
			params.add( new BasicNameValuePair("package_id", KonectApiClient.packageId) );
			params.add( new BasicNameValuePair("notifications_id", notificationsId) );
			params.add( new BasicNameValuePair("notifications_enabled", enabled?"1":"0") );
			request.setEntity( new UrlEncodedFormEntity(params, "UTF-8") );
			client.execute(requestTracker, request);
			// The local preference changes only after execute returns normally, so a rejected or
			// failed request leaves the stored setting as it was.
			PushPreferences prefs = new PushPreferences( KonectManager.getInstance().getContext() );
			prefs.setNotificationsEnabled(enabled);
		} catch ( HttpStatusException statusError ) {
		} catch ( Throwable t ) {
			CrashReporter.reportCrash( t );
		}
	}
    
    @Override
    public JSONObject requestAd(String scene, int width, int height) {
        
        // Blocks for the Play services lookups and the whole request, so callers must stay off the
        // main thread.
        String user_id = KonectManager.getInstance().getPrefs().getUserId();
        
        UriBuilder builder = new UriBuilder();
        builder.setHost( KonectApiClient.adHost );
        builder.setPath( "/" + apiVersion + "/deliveries/" );
        String uri = "";
        try {
            uri = builder.build();
        } catch ( URISyntaxException e ) {
            CrashReporter.reportCrash(e);
        }
        JSONObject result = null;
        try {
            HttpExecutor client = new HttpExecutor();
            HttpPost request = new HttpPost(uri);
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add( new BasicNameValuePair("viewer_id", user_id) );
            params.add( new BasicNameValuePair("app_id", KonectApiClient.appId) );
            params.add( new BasicNameValuePair("os", "1") );
            params.add( new BasicNameValuePair("package_id", KonectApiClient.packageId) );
            
            Context context = KonectManager.getInstance().getContext();
            TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
            String market = "unknown";
            // Example: SIM country "jp" sends market "JP"; a missing telephony service or blank
            // country sends "unknown".
            if ( telephonyMgr!=null && telephonyMgr.getSimCountryIso()!=null && !telephonyMgr.getSimCountryIso().equals("") ) {
                market = telephonyMgr.getSimCountryIso().toUpperCase();
            }
            String os_ver = Build.VERSION.RELEASE;
            String device = Build.MODEL;
            String language = context.getResources().getConfiguration().locale.getLanguage();
            String timezone = TimeZone.getDefault().getID();
            String api_level = String.valueOf(Build.VERSION.SDK_INT);
            
            Configuration c = context.getResources().getConfiguration();
            // The masked value is Android's screen size class, from 1 for small to 4 for xlarge,
            // or 0 when undefined.
            String screen_size =  String.valueOf(c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // densityDpi is the screen's dots per inch, e.g. 480.
            String screen_density =  String.valueOf(dm.densityDpi);
            
            params.add( new BasicNameValuePair("market", market) );
            params.add( new BasicNameValuePair("device", device) );
            params.add( new BasicNameValuePair("os_version", os_ver) );
            params.add( new BasicNameValuePair("language", language) );
            params.add( new BasicNameValuePair("timezone", timezone) );
            params.add( new BasicNameValuePair("width", String.valueOf(width)) );
            params.add( new BasicNameValuePair("height", String.valueOf(height)) );
            params.add( new BasicNameValuePair("scene", scene) );
            params.add( new BasicNameValuePair("screen_size", screen_size) );
            params.add( new BasicNameValuePair("screen_density", screen_density) );
            params.add( new BasicNameValuePair("api_level", api_level) );
            params.add( new BasicNameValuePair("accept_size", "cb_mobile,300x250") );
            
            try {
                if ( googlePlayAvailable==null ) {
                    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context );
                    googlePlayAvailable = ( errorCode==ConnectionResult.SUCCESS )?"1":"0";
                }
                params.add( new BasicNameValuePair( "google_play_available", googlePlayAvailable ));
            } catch (Throwable t ) {
                // A throwable, e.g. the Play services library missing at runtime, sends "0" and
                // leaves the cache null.
                params.add( new BasicNameValuePair( "google_play_available", "0" ));
            }
            try {
                if ( adInfo==null ) {
                    // This lookup blocks. Any failure, including a null result, omits both ad id
                    // fields from the form.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo( KonectManager.getInstance().getContext() );
                }
                params.add( new BasicNameValuePair( "google_ad_id", adInfo.getId() ));
                params.add( new BasicNameValuePair( "google_ad_id_limited", adInfo.isLimitAdTrackingEnabled()?"1":"0" ));
            } catch (Throwable t ) {
            }
            
            request.setEntity( new UrlEncodedFormEntity(params, "UTF-8") );
            String ret = client.execute( requestTracker, request );
            // A body that is not a JSON object throws JSONException and leaves result null, as
            // does any status failure, so null means no ad.
            result = new JSONObject( ret );
        } catch ( HttpStatusException statusError ) {
        } catch ( JSONException e ) {
        } catch ( Throwable t ) {
            CrashReporter.reportCrash( t );
        }
        return result;
    }

    @Override
    public void logEvent(String type, JSONObject data) {
        String viewer_id = KonectManager.getInstance().getPrefs().getUserId();
        
        UriBuilder builder = new UriBuilder();
        builder.setHost( KonectApiClient.logHost );
        // The event type becomes the last path segment, e.g. "/logs/click" on the log host.
        builder.setPath( "/logs/" + type );
        String uri = "";
        try {
            uri = builder.build();
        } catch ( URISyntaxException e ) {
            CrashReporter.reportCrash(e);
        }
        try {
            HttpExecutor client = new HttpExecutor();
            HttpPost request = new HttpPost( uri );
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add( new BasicNameValuePair("viewer_id", viewer_id) );
            // A null data becomes an empty object so viewer_id can still be added.
            if ( data==null ) {
                data = new JSONObject();
            }
            params.add( new BasicNameValuePair("app_id", KonectApiClient.appId) );
            params.add( new BasicNameValuePair("os", "1") );
            params.add( new BasicNameValuePair("package_id", KonectApiClient.packageId) );
            // This writes into the caller's own JSONObject, replacing any viewer_id it had; the id
            // is also sent as its own form field.
            data.put( "viewer_id", viewer_id );
            params.add( new BasicNameValuePair("json", data.toString()) );
            request.setEntity( new UrlEncodedFormEntity(params, "UTF-8") );
            client.execute(requestTracker, request);
        } catch ( HttpStatusException statusError ) {
        } catch ( Throwable t ) {
            CrashReporter.reportCrash( t );
        }
    }
}
