/*
 * Hosts the app's site in a full-screen WebView and acts as a two-way bridge between that page and
 * native features. Page navigations to custom prefixes such as tel:, map:, addtocalendar:,
 * setcookie:, addbeacon: and modal: are caught in shouldOverrideUrlLoading and run native actions,
 * and native code answers by loading javascript: URLs into the main view. Modal dialogs with a
 * second WebView show pages opened from notifications or modal: links; currentURL and trackURLs
 * record what was opened, and the record is posted to the server when a modal is closed. Beacon
 * rules sent by the page are kept in beaconsMap, checked by the iBeacon listener, and turned into
 * notifications that relaunch this activity with a "bid" extra. onCreate sets up the SDKs and
 * views, onStart connects location and may start scanning, onStop stops scanning, and onDestroy
 * releases the proximity manager.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.jalmevia.mountainhousehighschoolmhhsconnect.activity.SFMakerActivity;
import com.jalmevia.mountainhousehighschoolmhhsconnect.gcm.RegistrationIntentService;
import com.jalmevia.mountainhousehighschoolmhhsconnect.geovisits.GeoVisit;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.DeviceUtils;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.IonAPIClient;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFPreferences;
import com.whamcitylights.lib.WhamController;
import com.whamcitylights.lib.activity.WhamActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Built once in onCreate, connected in onStart and disconnected in onStop; the beacon listener
	 * reads the last fused location through it.
	 */
	private GoogleApiClient mGoogleApiClient;
    /**
     * Overwritten on each beacon discovery when a location permission is held; it can be null when
     * no fix is available.
     */
    private Location mLastLocation;
	/**
	 * Main WebView; every javascript: callback into the page is loaded into this view.
	 */
	private WebView engine;
	/**
	 * Modal for notification launches, assigned only when onCreate finds a bid, mid or
	 * com.parse.Data extra; webViewClient and webChromeClient look up the progress bar through
	 * this field.
	 */
	private Dialog dialog;
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Request code for the Lollipop-and-later chooser from onShowFileChooser; onActivityResult
	 * uses it to pick the Uri[] path.
	 */
	private static final int INPUT_FILE_REQUEST_CODE = 10;
	/**
	 * Request code for the legacy openFileChooser overloads, answered through mUploadMessage.
	 */
	private static final int FILE_CHOOSER_RESULT_CODE = 1;
	/**
	 * Matched in onRequestPermissionsResult; a grant there starts beacon scanning.
	 */
	private static final int FINE_LOCATION_REQUEST_CODE = 7601;
	/**
	 * Matched in onRequestPermissionsResult; that case calls synthesizeFanCamClick on the page.
	 */
	private static final int READ_STORAGE_REQUEST_CODE = 7602;
	private static final int WRITE_STORAGE_REQUEST_CODE = 7603;
	/**
	 * Read from a string resource in onCreate; prefix for the index page, notification pages and
	 * script URLs checked inside modals.
	 */
	private String rootUrl;
	/**
	 * File path of the temp image handed to the camera, prefixed with "file:" so Uri.parse yields
	 * a file Uri; used as the result when the chooser returns no data.
	 */
	private String mCameraPhotoPath;
    /**
     * Pending callback from onShowFileChooser; the WebView expects one answer per request, so it
     * is answered and then set to null in onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pending callback from the legacy openFileChooser overloads; answered once and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private CallbackManager callbackManager;
	/**
	 * Set false whenever a file chooser is launched so the next onResume skips the onAndroidResume
	 * page call once, then flips back to true.
	 */
	private Boolean shouldRefreshOnReturn = true;
    /**
     * WebView of the most recently opened modal; back, forward and reload handlers of every modal
     * read this field rather than their own view.
     */
    private WebView wb;
    /**
     * Last URL loaded in a modal; the reload and export buttons strip any "modal:" prefix from it
     * before use.
     */
    private String currentURL = "";
    /**
     * True when the page that asked for a file has an original URL ending in "#fancam";
     * onActivityResult then sends the image to SFMakerActivity instead of back to the page.
     */
    private boolean fromFanCam = false;
    /**
     * Keyed by a millisecond clock value as text; each entry holds type, url and tx, and the whole
     * map is serialized by ionSendUrlTrack.
     */
    private final HashMap<String, HashMap<String, String>> trackURLs = new HashMap<>();
    /**
     * Keyed by lowercased proximity UUID; each value holds the rule fields from addbeacon: plus
     * the counters totalmessages, lasttx and entered, all as strings.
     */
    private final HashMap<String, HashMap<String, String>> beaconsMap = new HashMap<>();
    /**
     * ANDROID_ID, assigned in loadWebView, which onCreate calls before building the notification
     * URLs that include it.
     */
    private static String deviceUUID;
    /**
     * Created and given the iBeacon listener in onCreate, connected by startScanning, stopped in
     * onStop and released in onDestroy.
     */
    private ProximityManager proximityManager;
    /** GCM */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Registered through LocalBroadcastManager for SFPreferences.REGISTRATION_COMPLETE; its
     * onReceive body does nothing with the broadcast.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards registerReceiver so the calls from onCreate and onResume register only once; onPause
     * resets it after unregistering.
     */
    private boolean isReceiverRegistered;
    /** END GCM */
    IonAPIClient mIonAPIClient;
    /**
     * Starts from a string resource and is replaced and persisted when the page sends updateapid:.
     */
    private String nid;
    private Context mContext;
	
	/**
	 * Order matters: resources first, then SDK and location setup, then the layout and main view,
	 * then loadWebView, and finally an optional modal built from the launch extras.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because loadWebView and the notification URLs below are built from these
        // values.
        rootUrl = getResources().getString(R.string.rootUrl);
        nid = getResources().getString(R.string.nid);

        mContext = getBaseContext();

        // Initialize Wham City Lights
        WhamController.getInstance(this).checkForLightshowUpdates();

        /**
         * Initializing Kontakt SDK.
         */
        KontaktSDK.initialize(this);

        /*
          Creating Proximity Manager instance
         */
        proximityManager = ProximityManagerFactory.create(this);

        /*
          Setting up iBeacon listener.
         */
        proximityManager.setIBeaconListener(createIBeaconListener());

        // Builds the client only when none exists yet, so the same instance is later connected and
        // disconnected by onStart and onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        
        // Location tracking is started through GeoVisit on each onCreate.
        GeoVisit geoVisit = new GeoVisit(getBaseContext());
        geoVisit.startLocationTracking();

        /**
         * Ion
         */

        mIonAPIClient = new IonAPIClient(getBaseContext());


        /**
         * Google Cloud Messaging
         */
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            // Registration broadcasts are received but produce no action here.
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // Registers immediately; onResume will call this again, and the flag turns that second
        // call into a no-op.
        registerReceiver();

        // checkPlayServices may show a resolution dialog or finish the activity; the registration
        // service starts only when Play services are available.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The SDK is initialized before the CallbackManager and LoginManager below use it.
        FacebookSdk.sdkInitialize(getBaseContext());
        callbackManager = CallbackManager.Factory.create();

        // Login results reach this callback only after onActivityResult forwards them to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // On success the user's profile is fetched with a Graph request and handed to
                    // the page.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, loginResult.getAccessToken().getUserId());

                        // Graph path for the logged-in user, e.g. a user id 123 gives "/123".
                        String graphPath = "/" + loginResult.getAccessToken().getUserId();
                        Bundle parameters = new Bundle();
                        // Fields requested from the user node; the response JSON is passed to the
                        // page as-is.
                        parameters.putString("fields", "id,name,first_name,last_name,email,age_range,link,gender,locale,timezone,updated_time,verified");

                        GraphRequest request = new GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                graphPath,
                                null,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    // Runs after the request completes; engine was assigned later
                                    // in onCreate but login can only finish after that, so it is
                                    // set by now.
                                    public void onCompleted(GraphResponse response) {
                                        Log.i(TAG, response.getRawResponse());


                                        // Backslashes are escaped before single quotes so the
                                        // added escapes are not doubled; e.g. O'Brien becomes
                                        // O\'Brien inside the single-quoted JS argument. The other
                                        // arguments are ANDROID_ID, OS release, device model and
                                        // the rooted flag.
                                        String loginViaFacebook = "javascript:androidLoginViaFacebook('"+ Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "', '" +  response.getJSONObject().toString().replace("\\", "\\\\").replace("'", "\\'") + "', '" + Build.VERSION.RELEASE + "', '" + Build.MODEL + "', '" + String.valueOf(DeviceUtils.isDeviceRooted()) + "')";
                                        Log.d(TAG, loginViaFacebook);
                                        engine.loadUrl(loginViaFacebook);

                                    }
                        });
                        request.setParameters(parameters);
                        // Runs asynchronously; the callback above fires when the response arrives.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
		
		// Must precede findViewById, which returns views from this layout.
		setContentView(R.layout.activity_main);
		
		engine = findViewById(R.id.web_engine);
		engine.setWebChromeClient(webChromeClientEngine);
		engine.setWebViewClient(webViewClientEngine);
        // Lets page media play without a tap; JavaScript is required for the bridge calls.
        engine.getSettings().setMediaPlaybackRequiresUserGesture(false);
		engine.getSettings().setJavaScriptEnabled(true);
		// setAcceptThirdPartyCookies exists only from Lollipop, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(engine, true);
		engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Also assigns deviceUUID, which the notification URLs below need.
        loadWebView();
		
	    Bundle args = getIntent().getExtras();
        // The app is launched from a notification: "bid" comes from beacon notifications built in
        // sendBeaconMessage, "mid" and "com.parse.Data" from push messages.
        if(args != null && (args.containsKey("bid") || args.containsKey("mid") || args.containsKey("com.parse.Data"))){
        	String url = "";

            // The checks run in order, so mid overrides bid, and a non-empty mid inside
            // com.parse.Data overrides both.
            if (args.containsKey("bid")) url = rootUrl + "individual-beacon-notification.php?uuid=" + deviceUUID + "&platform=Android&bid=" + args.getString("bid");
            if (args.containsKey("mid")) url = rootUrl + "individual-push-notification.php?uuid=" + deviceUUID + "&platform=Android&mid=" + args.getString("mid");

            if (args.containsKey("com.parse.Data")) {
                String mid;
                try {
                    // getString throws JSONException when "mid" is absent; the catch below then
                    // leaves url at its earlier value.
                    mid = new JSONObject(args.getString("com.parse.Data")).getString("mid");
                    if (mid != null && !mid.isEmpty()) {
                        url = rootUrl + "individual-push-notification.php?uuid=" + deviceUUID + "&platform=Android&mid=" + mid;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The open event is recorded even when url is empty.
            currentURL = url;
            trackURL("open", currentURL);
        	
        	// Not cancelable, so back presses reach the key listener instead of closing the
        	// dialog.
        	dialog = new Dialog(this);
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.web_modal);
			dialog.setTitle(R.string.app_name);
			dialog.setCancelable(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back on key-up steps through the modal's history; with no history it returns
                    // false and the dialog stays open.
                    boolean handled = false;

                    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                        if (wb.canGoBack()) {
                            wb.goBack();
                            handled = true;
                        }
                    }

                    return handled;
                }
            });
			
			// Shown only for a non-empty url; e.g. com.parse.Data without a mid and no other key
			// leaves url "" and the dialog hidden.
			if(!url.isEmpty()) dialog.show();
			
			// wb now points at this dialog's view; the shared webViewClient and webChromeClient
			// find its spinner through the dialog field.
			wb = dialog.findViewById(R.id.webview);
			wb.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(wb, true);
	    	wb.getSettings().setLoadWithOverviewMode(true);
	    	wb.getSettings().setUseWideViewPort(true);
	    	wb.getSettings().setBuiltInZoomControls(true);
	    	// The plain webViewClient keeps every link inside the modal and does no tracking.
	    	wb.setWebViewClient(webViewClient);
			wb.setWebChromeClient(webChromeClient);
			if(!url.isEmpty()) wb.loadUrl(url);
			ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
			// Spinner is shown until the progress client hides it at 100.
			webviewSpinner.setVisibility(View.VISIBLE);
			
			Button backBtn = dialog.findViewById(R.id.backBtn);
	    	backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					if (wb.canGoBack()) wb.goBack();
	            }
	        });
	    	
	    	Button forwardBtn = dialog.findViewById(R.id.forwardBtn);
	    	forwardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					if (wb.canGoForward()) wb.goForward();
	            }
	        });
	    	
	    	Button reloadBtn = dialog.findViewById(R.id.reloadBtn);
	    	reloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					// Reloads the last modal URL rather than wb's current entry.
					wb.loadUrl(currentURL.replace("modal:", ""));
	            }
	        });
	    	
	    	Button exportBtn = dialog.findViewById(R.id.exportBtn);
	    	exportBtn.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
                    // Here only beacon notification pages can be exported to an external browser.
                    if (currentURL.contains(rootUrl + "individual-beacon-notification.php")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
                        startActivity(browserIntent);
                    }
	            }
	        });
	    	
	    	Button closeBtn = dialog.findViewById(R.id.closeBtn);
	    	closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					// Dismisses, posts the collected URL records, then tells the page the share
					// window closed without posting.
					dialog.dismiss();
                    ionSendUrlTrack();
					engine.loadUrl("javascript:closedShareWindow('false')");
	            }
	        });
			
		}
        
    }

    /**
     * Chrome client for the main view: file inputs, geolocation prompts and JavaScript dialogs.
     */
    private final WebChromeClient webChromeClientEngine = new WebChromeClient() {
    	
    	// Returns a 10x10 ARGB bitmap, which starts fully transparent, as the poster for videos
    	// without one.
    	public Bitmap getDefaultVideoPoster()
        {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); 
        }


    	// These openFileChooser overloads are the legacy file-input hooks; each stores the
    	// callback and opens a content picker answered under FILE_CHOOSER_RESULT_CODE.
    	public void openFileChooser( ValueCallback<Uri> uploadMsg) {
            shouldRefreshOnReturn = false;
    	    mUploadMessage = uploadMsg;
    	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    	    i.addCategory(Intent.CATEGORY_OPENABLE);
    	    i.setType("image/*");
    	    startActivityForResult(Intent.createChooser(i,"File Chooser"), FILE_CHOOSER_RESULT_CODE);
    	}
    	
    	 // acceptType is ignored; this overload accepts any MIME type while the other two restrict
    	 // the picker to images.
    	 public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
             shouldRefreshOnReturn = false;
    	    mUploadMessage = uploadMsg;
    	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    	    i.addCategory(Intent.CATEGORY_OPENABLE);
    	    i.setType("*/*");
    	    startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    	    }
    	             

        // acceptType and capture are ignored; the picker is always for images.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            shouldRefreshOnReturn = false;
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
         }


    	// Builds a chooser with image picking as the main intent and the camera as an extra option
    	// when a temp file could be created.
    	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
         public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
             Log.v(TAG, webView.getOriginalUrl());
             // Recorded here and read in onActivityResult to decide where the chosen image goes.
             fromFanCam = webView.getOriginalUrl().endsWith("#fancam");
             shouldRefreshOnReturn = false;
             // Double check that we don't have any existing callbacks
             if (mFilePathCallback != null) {
                 mFilePathCallback.onReceiveValue(null);
             }
             mFilePathCallback = filePathCallback;

             Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
             File photoFile = null;
             try {
                 // createImageFile can throw, e.g. when the Pictures directory is not writable;
                 // the camera option is then dropped.
                 photoFile = createImageFile();
                 takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
             } catch (IOException ex) {
                 // Error occurred while creating the File
             }

             // Continue only if the File was successfully created
             if (photoFile != null) {
                 // The camera writes the photo to this file, so onActivityResult can use the path
                 // when the result intent carries no data.
                 mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                 takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
             } else {
                 // A null camera intent leads to an empty initial-intents array below, leaving
                 // only image picking.
                 takePictureIntent = null;
             }

             Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
             contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
             contentSelectionIntent.setType("image/*");

             Intent[] intentArray;
             if (takePictureIntent != null) {
                 intentArray = new Intent[]{takePictureIntent};
             } else {
                 intentArray = new Intent[0];
             }

             Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
             chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
             chooserIntent.putExtra(Intent.EXTRA_TITLE, "Take or Choose Image");
             chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

             startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

             // True tells the WebView this activity will answer filePathCallback itself.
             return true;
         }

        // Grants location to any requesting origin without a prompt; the false third argument
        // means the grant is not retained.
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        // Shows a native dialog but confirms the result immediately, so page script continues
        // without waiting for OK.
        public boolean onJsAlert(WebView view, String url,String message, final JsResult result)
        {
            new AlertDialog.Builder(MainActivity.this)
            .setCancelable(false)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setNegativeButton("OK",
				                new DialogInterface.OnClickListener() {
    
				                    @Override
				                    public void onClick(DialogInterface dialog, int id) {
				                    	dialog.dismiss();
				                    }
				            }).show();
            result.confirm();
            return true;
        };
        
        // The page's confirm() waits for a button: OK confirms (true), Later cancels (false); the
        // dialog is not cancelable, so one button must be pressed.
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        	  AlertDialog alertDialog= new AlertDialog.Builder(MainActivity.this)
        	  .setCancelable(false)
        	  .setIcon(R.drawable.ic_launcher)
        	  .setTitle(R.string.app_name)
        	  .setMessage(message) 
        	  .setPositiveButton("OK", 
        	    new DialogInterface.OnClickListener()
        	   {
        	        public void onClick(DialogInterface dialog, int which)
        	        {
        	         result.confirm();
        	        }
        	   })
        	   .setNegativeButton("Later", 
        	    new DialogInterface.OnClickListener()
        	   {
        	        public void onClick(DialogInterface dialog, int which)
        	        {
        	        result.cancel();
        	        }
        	   })       	           
        	   .create();

        	  alertDialog.show();
        	  return true;
        	  }
	 
    };
    

    
    /**
     * Web client for the main view; its shouldOverrideUrlLoading is the dispatcher for every
     * bridge prefix the page uses.
     */
    private final WebViewClient webViewClientEngine = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error replaces the page with the bundled offline page from the app's
            // assets.
            view.loadUrl("file:///android_asset/nonetwork.htm");
            Log.v(TAG, "view: " + view.toString());
            Log.v(TAG, "errorCode: " + errorCode);
            Log.v(TAG, "description: " + description);
            Log.v(TAG, "failingUrl: " + failingUrl);
        }
    	
        // Picks a branch by URL prefix and returns true in nearly every case, so the WebView never
        // navigates on its own; ordinary links reach the final else.
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        	
        	// ACTION_DIAL opens the dialer prefilled with the number; it does not place the call.
        	if (url.startsWith("tel:")) {
        	    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        	    startActivity(intent);
        	} else if (url.startsWith("mailto:")) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                startActivity(intent);
        	} else if (url.startsWith("fblogin:")) {
                LoginManager.getInstance().logInWithReadPermissions(
                        MainActivity.this,
                        Arrays.asList("public_profile", "email"));
        	} else if (url.startsWith("fbregister:")) {
                LoginManager.getInstance().logInWithReadPermissions(
                        MainActivity.this,
                        Arrays.asList("public_profile", "email"));
            } else if (url.startsWith("map:")) {
        		
        		// Format is map:/lat/lon/label; e.g. "map:/37.7/-121.5/Gym" splits to ["map:",
        		// "37.7", "-121.5", "Gym"] and becomes geo:37.7,-121.5?q=37.7,-121.5(Gym).
        		String[] tokens = url.split("/");
        		String latitude = tokens[1];
        		String longitude = tokens[2];
        		String label = tokens[3];
        		
        		String uriBegin = "geo:" + latitude + "," + longitude;
        	    String query = latitude + "," + longitude + "(" + label + ")";
        	    String uriString = uriBegin + "?q=" + query;
        	    Uri uri = Uri.parse(uriString);
        	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        	    startActivity(intent);
            } else if (url.startsWith("addtocalendar:")) {
        		// Format is addtocalendar:/name/description/notes/location/start/end with the four
        		// text parts URL-encoded so they can contain slashes safely after encoding.
        		String[] tokens = url.split("/");
        		
        		String eventName = null;
        		String eventDescription = null;
        		String eventNotes = null;
        		String eventLocation = null;
        		try {
			        eventName = URLDecoder.decode(tokens[1], "UTF-8");
			        eventDescription = URLDecoder.decode(tokens[2], "UTF-8");
			        eventNotes = URLDecoder.decode(tokens[3], "UTF-8");
			        eventLocation = URLDecoder.decode(tokens[4], "UTF-8");
			    } catch (UnsupportedEncodingException e) {
			        e.printStackTrace();
			    }
        		
        		Intent intent = new Intent(Intent.ACTION_EDIT);
        		intent.setType("vnd.android.cursor.item/event");
        		// Times arrive in seconds and the calendar extras take milliseconds; e.g. "3600"
        		// becomes 3600000.
        		intent.putExtra("beginTime", Long.parseLong(tokens[5]) * 1000);
        		intent.putExtra("endTime", Long.parseLong(tokens[6]) * 1000);
    			// The event title joins name and description with " - ".
    			intent.putExtra("title", eventName + " - " + eventDescription);
    			intent.putExtra("description", eventNotes);
    			intent.putExtra("eventLocation", eventLocation);
        		startActivity(intent);
        	} else if (url.startsWith("updateapid:")) {
                String[] tokens = url.split("/");
                nid = tokens[1];
                SFPreferences.setNID(mContext, nid);
                ionUpdateAPID();
            } else if (url.startsWith("restartapp:")) {
                // Reloads the index page; firstLoad is already stored as "false" after the first
                // call.
                loadWebView();
            } else if (url.startsWith("startwhamcity:")) {
                startActivity(new Intent(MainActivity.this, WhamActivity.class));
            } else if (url.startsWith("getallcookies:")) {

                Log.v(TAG, "Getting all cookies");
                Context context = getBaseContext();
                Map<String,?> keys = PreferenceManager.getDefaultSharedPreferences(context).getAll();

                JSONObject jsonObject = new JSONObject();
                for(Map.Entry<String,?> entry : keys.entrySet()){
                    if (entry.getKey().startsWith("cookieData:")) {

                        try {
                            // replaceFirst takes a regex, but "cookieData:" has no special
                            // characters so it is removed literally; e.g. "cookieData:token"
                            // becomes "token".
                            jsonObject.put(entry.getKey().replaceFirst("cookieData:", ""), entry.getValue().toString());
                            Log.v(TAG, "entry key: " + entry.getKey());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.v(TAG, e.toString());
                        }
                    }
                }

                Log.v(TAG, jsonObject.toString());

                // Same escaping as the login call: backslashes first, then single quotes, to fit
                // the single-quoted JS argument.
                String json = jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'");
                engine.loadUrl(String.format("javascript:androidGetCookieCallback('%s')", json));

            } else if (url.startsWith("setcookie:")) {
                // Format is setcookie:/name/value; both parts must be non-empty and the value is
                // stored as received, without URL decoding.
                String[] tokens = url.split("/");

                if (!tokens[1].isEmpty() && !tokens[2].isEmpty()) {
                    Log.v(TAG, "Split 1: " + tokens[1]);
                    Log.v(TAG, "Split 2: " + tokens[2]);
                    Context context = getBaseContext();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("cookieData:" + tokens[1], tokens[2]);
                    editor.apply();
                    Log.v(TAG, "Finished editing SharePreferences");
                }

            } else if (url.startsWith("sendallcookies:")) {
                // Format is sendallcookies:/{json}; the JSON cannot contain "/" because the URL is
                // split on it.
                String[] tokens = url.split("/");

                if (!tokens[1].isEmpty()) {
                    Log.v(TAG, "Updating all cookies");
                    Log.v(TAG, "Split 1: " + tokens[1]);

                    try {

                        JSONObject jsonObject = new JSONObject(tokens[1]);

                        Context context = getBaseContext();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // Only string values are stored; e.g. {"a":"1","b":2} stores
                            // cookieData:a = "1" and skips b.
                            if (jsonObject.get(key) instanceof String) editor.putString("cookieData:" + key, jsonObject.getString(key));
                        }
                        editor.apply();
                        Log.v(TAG, "Finished editing SharePreferences for all cookies");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (url.startsWith("checklocationpermissions:")) {
                checkLocationPermissions();
            } else if (url.startsWith("checkreadstoragepermissions:")) {
                checkReadStoragePermissions();
            } else if (url.startsWith("getbeacontog:")) {
                Context context = getBaseContext();
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(context);

                // The toggle defaults to "true" when never set.
                String canUseBeacon = persistent.getString("canUseBeacon", "true");
                // Below API 18 the toggle is forced to "false" and persisted, the page gets an
                // explanation, and the call below then sends 'false' with an empty message.
                if (canUseBeacon.equals("true") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    persistent.edit().putString("canUseBeacon", "false").apply();
                    canUseBeacon = "false";
                    engine.loadUrl("javascript:setCanUseBeaconToggle('false', 'Your version of Android does not support context notifications (minimum 4.3)')");
                }
                engine.loadUrl("javascript:setCanUseBeaconToggle('" + canUseBeacon + "', '')");
            } else if (url.startsWith("updatecanusebeacon:")) {
                // Format is updatecanusebeacon:/true or /false; on API 18 and later any other
                // value leaves the stored toggle unchanged.
                String[] tokens = url.split("/");
                Context context = getBaseContext();
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(context);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    persistent.edit().putString("canUseBeacon", "true").apply();
                    engine.loadUrl("javascript:setCanUseBeaconToggle('false', 'Your version of Android does not support context notifications (minimum 4.3)')");
                } else {
                    if (tokens[1].equals("true")) {
                        persistent.edit().putString("canUseBeacon", "true").apply();
                    } else if (tokens[1].equals("false")) {
                        persistent.edit().putString("canUseBeacon", "false").apply();
                    }
                }
            } else if (url.startsWith("addbeacon:")) {
                String message;
                String[] tokens = url.split("/");
                try {
                    message = URLDecoder.decode(tokens[5], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Returning false lets the WebView try to load the URL itself.
                    return false;
                }

                // UUID.toString yields lowercase hex, so lowercasing the key lets the listener's
                // lookup by proximity UUID match.
                if (!beaconsMap.containsKey(tokens[1].toLowerCase())) {
                    beaconsMap.put(tokens[1].toLowerCase(), new HashMap<String, String>());
                }

                // The rule is rewritten and its counters zeroed only when the message differs, so
                // sending the same rule again keeps its count and last send time.
                if (!message.equals(beaconsMap.get(tokens[1].toLowerCase()).get("bmessage"))) {

                        beaconsMap.get(tokens[1].toLowerCase()).put("major", tokens[2]);
                        beaconsMap.get(tokens[1].toLowerCase()).put("minor", tokens[3]);
                        beaconsMap.get(tokens[1].toLowerCase()).put("bid", tokens[4]);
                        beaconsMap.get(tokens[1].toLowerCase()).put("bmessage", message);
                        beaconsMap.get(tokens[1].toLowerCase()).put("starttime", tokens[6]);
                        beaconsMap.get(tokens[1].toLowerCase()).put("endtime", tokens[7]);
                        beaconsMap.get(tokens[1].toLowerCase()).put("delay", tokens[8]);
                        beaconsMap.get(tokens[1].toLowerCase()).put("maxmessages", tokens[9]);
                        // totalmessages, lasttx and entered start at "0"; with lasttx "0" the
                        // delay check in checkContent passes on the first sighting.
                        beaconsMap.get(tokens[1].toLowerCase()).put("totalmessages", "0");
                        beaconsMap.get(tokens[1].toLowerCase()).put("lasttx", "0");
                        beaconsMap.get(tokens[1].toLowerCase()).put("entered", "0");

                }

                Context context = getBaseContext();
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(context);
                String canUseBeacon = persistent.getString("canUseBeacon", "true");
                if (canUseBeacon.equals("true") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                }
            } else if (url.startsWith("modal:") || url.startsWith("https://twitter.com/intent/")){
        		
	        	// A bare "modal:" opens nothing.
	        	if(url.equals("modal:")){
	        		return true;
	        	}
        		
	        	// A new local dialog per modal link; the inner listeners below capture this
	        	// instance, not the dialog field.
	        	final Dialog dialog = new Dialog(MainActivity.this);
		    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.web_modal);
				dialog.setTitle(R.string.app_name);
				dialog.setCancelable(false);

                // The prefix is dropped so reload, export and tracking use the real URL.
                currentURL = url.replace("modal:", "");
                trackURL("open", currentURL);
				
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean handled = false;
		
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                           if (wb.canGoBack()) {
                              wb.goBack();
                              handled = true;
                           }
                        }
		
                        return handled;
                     }
                });
				
				dialog.show();
				
				// Reassigning wb makes the back, forward and reload buttons of any open modal act
				// on this newest view.
				wb = dialog.findViewById(R.id.webview);
				wb.getSettings().setJavaScriptEnabled(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(wb, true);
		    	wb.getSettings().setLoadWithOverviewMode(true);
		    	wb.getSettings().setUseWideViewPort(true);
		    	wb.getSettings().setBuiltInZoomControls(true);
		    	wb.setWebViewClient(new WebViewClient() {
		    		
		    		// Navigation rules inside this modal; view below is the main WebView passed to
		    		// the outer method.
		    		@Override
		            public boolean shouldOverrideUrlLoading(WebView modalView, String modalUrl) {
		    			// "modalclose:target" closes the modal and loads target in the main view
		    			// unless its scheme is javascript in any case or spacing; e.g.
		    			// "modalclose:javascript:foo()" only closes.
		    			if(modalUrl.startsWith("modalclose:")){
		    				dialog.dismiss();
		    				String closeTarget = modalUrl.replace("modalclose:", "");
		    				String closeScheme = Uri.parse(closeTarget).getScheme();
		    				if (closeScheme == null || !closeScheme.trim().equalsIgnoreCase("javascript")) {
		    					view.loadUrl(closeTarget);
		    				}
		    			} else if(modalUrl.startsWith(rootUrl + "assets/scripts/fb-closewindow.php")){
                            engine.loadUrl("javascript:fbLoginResponse()");
		    				dialog.dismiss();
		    			} else if(modalUrl.startsWith(rootUrl + "assets/scripts/fb-close-sharewindow.php")){
		    				String postedToFB = "false";
		    				// A "?post_id=" in the URL marks the share as posted, giving 'true'.
		    				if(modalUrl.contains("?post_id="))
		    					postedToFB = "true";
		    				engine.loadUrl("javascript:closedShareWindow('" + postedToFB + "')");
		    				dialog.dismiss();
		    			} else if(modalUrl.startsWith("https://twitter.com/intent/tweet/complete")) {
                            // JSONObject.quote turns the URL into an escaped double-quoted JS
                            // string literal for the callback.
                            engine.evaluateJavascript("closedTwitterShareWindow('true', 'tweet', " + JSONObject.quote(modalUrl) + ")", null);
                            dialog.dismiss();
                        } else if(modalUrl.startsWith("https://twitter.com/intent/retweet/complete")) {
                            engine.evaluateJavascript("closedTwitterShareWindow('true', 'retweet', " + JSONObject.quote(modalUrl) + ")", null);
                            dialog.dismiss();
                        } else if(modalUrl.startsWith("https://twitter.com/intent/favorite/complete")) {
                            engine.evaluateJavascript("closedTwitterShareWindow('true', 'favorite', " + JSONObject.quote(modalUrl) + ")", null);
                            dialog.dismiss();
                        } else {
                            currentURL = modalUrl;
		
	    					ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
	    					webviewSpinner.setIndeterminate(true);
	    					webviewSpinner.setVisibility(View.VISIBLE);
		
		            		trackURL("beforeload", modalUrl);
                            modalView.getSettings().setDomStorageEnabled(true);
		            		modalView.loadUrl(modalUrl);
		    			}
		    			// The load was started above, so the WebView must not navigate again.
		    			return true;
		            }

                    @Override
                    public void onPageFinished(WebView modalView, String modalUrl) {
                        // Every finished page in the modal is recorded as "loaded".
                        trackURL("loaded", modalUrl);

                        ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
                        webviewSpinner.setVisibility(View.GONE);

                        // Only this exact action page is inspected; its DOM is read back with
                        // evaluateJavascript.
                        if (modalUrl.equals("https://api.sample-vendor.example/saml/simplesaml/www/action.php")) {
                            Log.v("SAML", "SAML2 Action Page");
                            modalView.evaluateJavascript(
                                "(function() { return document.documentElement.innerHTML; })();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        String prettyHTML = s.replace("\\u003C", "<").replace("\\\"", "\"");

                                        // Matches only the exact body layout with a location div
                                        // saying action and a json div holding type, response and
                                        // a user with numeric uid, username, email and a
                                        // 60-character alphanumeric login_key; group 1 is the
                                        // whole JSON object.
                                        Pattern regex = Pattern.compile("<head><\\/head><body><div id=\"location\">action<\\/div><div id=\"json\">(\\{\"type\":\"(.+?)\",\"response\":\"(.+?)\",\"user\":\\{\"uid\":\"(\\d+)\",\"username\":\"(.*?)\",\"email\":\"(.*?)\",\"login_key\":\"([a-zA-Z0-9]{60})\"\\}\\})<\\/div><\\/body>");
                                        Matcher matcher = regex.matcher(prettyHTML);
                                        if (matcher.find()) {
                                            Log.d("SAML", "Matched");
                                            // The captured JSON is passed on and the modal closes.
                                            shibboleth(matcher.group(1), dialog);
                                        }
                                    }
                                }
                            );
                        }
                    }
		        });
                wb.setWebChromeClient(new WebChromeClient() {
					@Override
		             public void onProgressChanged(WebView modalView, int progress) {
						ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
						webviewSpinner.setIndeterminate(false);
						
						// Progress under 100 re-shows a hidden spinner and 100 hides it; e.g. 40
						// shows it at 40, then 100 hides it.
						if (progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE) {
							webviewSpinner.setVisibility(ProgressBar.VISIBLE);
	                        }
			
						webviewSpinner.setProgress(progress);
						if (progress == 100) {
					    	webviewSpinner.setVisibility(View.GONE);
			    	    }
	        		}
				});


				// loadUrl does not pass through shouldOverrideUrlLoading, so this first page gets
				// no "beforeload" entry, only the "open" and later "loaded" ones.
				wb.loadUrl(url.replace("modal:", ""));
				ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
				webviewSpinner.setVisibility(View.VISIBLE);
				
				Button backBtn = dialog.findViewById(R.id.backBtn);
		    	backBtn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if (wb.canGoBack()) wb.goBack();
		            }
		        });
		    	
		    	Button forwardBtn = dialog.findViewById(R.id.forwardBtn);
		    	forwardBtn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if (wb.canGoForward()) wb.goForward();
		            }
		        });
		    	
		    	Button reloadBtn = dialog.findViewById(R.id.reloadBtn);
		    	reloadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						wb.loadUrl(currentURL.replace("modal:", ""));
		            }
		        });
		    	
		    	Button exportBtn = dialog.findViewById(R.id.exportBtn);
		    	// Unlike the notification modal, this export opens any current URL in an external
		    	// app.
		    	exportBtn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
						startActivity(browserIntent);
		            }
		        });
		    	
		    	Button closeBtn = dialog.findViewById(R.id.closeBtn);
		    	closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						// Same close sequence as the notification modal: dismiss, post tracked
						// URLs, report an unposted share.
						dialog.dismiss();
                        ionSendUrlTrack();
						engine.loadUrl("javascript:closedShareWindow('false')");
		            }
		        });
        	} else {
        		// Ordinary URLs load in the main view itself.
        		view.loadUrl(url);
        	}
			return true;
        	
            
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	findViewById(R.id.imagebutton).setVisibility(View.GONE);
        }
    };

    /**
     * Client for the notification modal: every navigation stays in the modal and updates
     * currentURL, with no special prefixes or tracking.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView modalView, String modalUrl) {
            currentURL = modalUrl;
            // Relies on the dialog field, which onCreate set before attaching this client.
            ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
            webviewSpinner.setIndeterminate(true);
            webviewSpinner.setVisibility(View.VISIBLE);
            modalView.loadUrl(modalUrl);
            return true;
        }

        @Override
        public void onPageFinished(WebView modalView, String modalUrl) {
            ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
            webviewSpinner.setVisibility(View.GONE);
        }
    };

    /**
     * Progress handling for the notification modal, same rule as the modal: spinner; 100 hides it.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView modalView, int progress) {
            ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
            webviewSpinner.setIndeterminate(false);

            if (progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE) {
                webviewSpinner.setVisibility(ProgressBar.VISIBLE);
            }

            webviewSpinner.setProgress(progress);
            if (progress == 100) {
                webviewSpinner.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Scanning starts only with a location permission on API 18 or later, and startScanning also
     * checks the stored beacon toggle.
     */
    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        PackageManager pm = getPackageManager();
        if ((pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED
                || pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            startScanning();
        }
        super.onStart();
    }

    /**
     * An empty result array means the request was cancelled; the location case then shows the
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case FINE_LOCATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanning();
                } else {
                    Toast.makeText(this, "Sorry, location services are necessary for full functionality.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case READ_STORAGE_REQUEST_CODE: {
                // The fan cam click is sent to the page whether storage was granted or not; a
                // denial only adds a toast.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Sorry, access to read your storage is necessary for full functionality.", Toast.LENGTH_LONG).show();
                }
                engine.loadUrl("javascript:synthesizeFanCamClick()");
                return;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Paired with registerReceiver in onResume; clearing the flag lets that call register
        // again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

	/**
	 * Also runs right after onCreate, so the page gets onAndroidResume on first launch too.
	 */
	@Override
	public void onResume() {
		super.onResume();

        registerReceiver();
		
		// On resume should not be triggered if the file chooser is triggered and a photo is chosen
		if(shouldRefreshOnReturn){
            Log.v(TAG, "OnResume: resuming");
            engine.loadUrl("javascript:onAndroidResume()");
		} else {
			shouldRefreshOnReturn = true;
		}
		
	}

    @Override
    protected void onStop() {
        // Scanning stops whenever the activity is no longer visible; onStart may restart it.
        mGoogleApiClient.disconnect();

        proximityManager.stopScanning();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        /*
          Destroying Proximity Manager instance and releasing all resources.
         */
        proximityManager.disconnect();
        // Cleared after disconnecting so the released manager is not reused.
        proximityManager = null;
        super.onDestroy();
    }

    /**
     * Results go first to the login callback manager, then to the file-chooser callbacks.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // onActivityResult returns true when the result belonged to the login flow, and nothing
        // else runs then.
        if (!callbackManager.onActivityResult(requestCode, resultCode, intent)) {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        		// Other request codes, or a result with no pending callback, end here.
        		if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
        			super.onActivityResult(requestCode, resultCode, intent);
        			return;
        		}

                Uri[] results = null;
        		// Check that the response is a good one
	    		if (resultCode == Activity.RESULT_OK) {

    				// A camera capture writes to EXTRA_OUTPUT, so its result intent carries no
    				// data string and the stored photo path is used instead.
    				if (intent == null || intent.getDataString() == null) {
    					// If there is not data, then we may have taken a photo
    					if (mCameraPhotoPath != null) {
    						results = new Uri[]{Uri.parse(mCameraPhotoPath)};
    					}

    				} else {
    					String dataString = intent.getDataString();
    					if (dataString != null) {
    						results = new Uri[]{Uri.parse(dataString)};
    					}
    				}
	    		}

				// For the fan cam, the page's file input gets null and the image Uri array and
				// photo path go to SFMakerActivity.
				if (results != null && results.length > 0 && fromFanCam) {
                    mFilePathCallback.onReceiveValue(null);
					final Intent fanCamIntent = new Intent(mContext, SFMakerActivity.class);
					fanCamIntent.putExtra("filePath", results);
					fanCamIntent.putExtra("absolutePath", mCameraPhotoPath);
					startActivity(fanCamIntent);
				} else {
					// A null results array tells the WebView no file was chosen, e.g. when the
					// user cancels.
					mFilePathCallback.onReceiveValue(results);
				}

	    		// Cleared so the next onShowFileChooser starts without a pending callback.
	    		mFilePathCallback = null;
        	} else {
        		// Pre-Lollipop path answering the legacy single-Uri callback.
        		if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadMessage == null) {
        			return;
        		}
            
	    		Uri result = null;
            
	    		// Check that the response is a good one
	    		if (resultCode == Activity.RESULT_OK) {
	    			
	    			if (intent != null) {
        				result = intent.getData();
        			}
	    		}
	    		// Passes null when cancelled, which lets the file input be used again.
	    		mUploadMessage.onReceiveValue(result);
	    		mUploadMessage = null;
		    }
        }
	}
    
    /**
     * Builds the index URL with device details, loads it, then stores firstLoad "false" so only
     * the first load on an install sends "true".
     */
    private void loadWebView(){

        // deviceUUID must be set here before onCreate builds notification URLs with it.
        deviceUUID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Context context = getBaseContext();
        SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(context);
        String firstLoad = persistent.getString("firstLoad", "true");
        Log.v(TAG, "COOOOKIES: " + firstLoad);
        try {
            Log.v(TAG, "root: " + rootUrl);
            engine.loadUrl(
                    rootUrl + "index.html?"
                            + "uuid=" + deviceUUID
                            + "&platform=Android"
                            + "&platformVersion=" + Build.VERSION.RELEASE
                            + "&phoneModel=" + URLEncoder.encode(DeviceUtils.getDeviceName(), Charset.defaultCharset().name())
                            + "&architecture=" + URLEncoder.encode(System.getProperty("os.arch"), Charset.defaultCharset().name())
                            + "&isJailbroken=" + DeviceUtils.isDeviceRooted()
                            + "&firstLoad=" + firstLoad
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        persistent.edit().putString("firstLoad", "false").apply();
    }

    /**
     * data is inserted as a JavaScript expression, so the page receives the matched JSON as an
     * object.
     */
    private void shibboleth(String data, Dialog dialog){
        dialog.dismiss();
        engine.loadUrl("javascript:shibboleth(" + data + ")");
    }

	/**
	 * Creates an empty file in the public Pictures directory named JPEG_ plus a yyyyMMdd_HHmmss
	 * stamp and random digits from createTempFile, ending in .jpg.
	 */
	private File createImageFile() throws IOException {
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

    /**
     * Records one navigation event; two calls in the same millisecond share a key, so the later
     * one replaces the earlier.
     */
    private void trackURL(String type, String url){

        // The cast keeps only the low 32 bits of the millisecond clock, giving the map key.
        int ctm = (int) System.currentTimeMillis();
        String ctmS = Integer.toString(ctm);
        int cts = (int) Math.floor(System.currentTimeMillis() / 1000L);
        // tx is the time rounded down to whole seconds and written back as milliseconds; e.g.
        // 1234567 ms gives "1234000".
        String ctsS = Integer.toString(cts) + "000";

        trackURLs.put(ctmS, new HashMap<String, String>());
        trackURLs.get(ctmS).put("type", type);
        trackURLs.get(ctmS).put("url", url);
        trackURLs.get(ctmS).put("tx", ctsS);
    }

    /**
     * Listener for discovered and lost beacons, matching them against the rules in beaconsMap.
     */
    private IBeaconListener createIBeaconListener() {
        return new IBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
                // toString gives lowercase hex, matching the lowercased keys stored by addbeacon:.
                String uuid = iBeacon.getProximityUUID().toString();

                if (beaconsMap.containsKey(uuid)) {
                    HashMap<String, String> deviceInfo = beaconsMap.get(uuid);

                    // A notification is sent only when checkContent finds the rule active now.
                    if (checkContent(deviceInfo)) {
                        sendBeaconMessage(deviceInfo, uuid);
                    }
                }
                // The last known location is fetched when either location permission is held.
                if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ||
                        ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (mLastLocation != null) {
                    }
                }
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {
            }

            @Override
            public void onIBeaconLost(IBeaconDevice iBeacon, IBeaconRegion region) {
                // On loss, an exit is reported only if the rule still passes checkContent, which
                // includes its delay since the last message.
                String uuid = iBeacon.getProximityUUID().toString();

                if (beaconsMap.containsKey(uuid)) {
                    HashMap<String, String> deviceInfo = beaconsMap.get(uuid);

                    if (checkContent(deviceInfo)) {
                        // Elapsed seconds since the last message as a double string; e.g. now 1000
                        // and lasttx "900.0" give "100.0".
                        double currenttime = Math.floor(System.currentTimeMillis() / 1000L);
                        String elapsedTime = String.valueOf(currenttime - Double.parseDouble(deviceInfo.get("lasttx")));
                        ionBeaconExit(deviceInfo.get("bid"), deviceInfo.get("lasttx"), elapsedTime);
                    }
                }
            }
        };
    }

    /**
     * Reads the toggle, default "true", and only then connects; scanning starts once the service
     * reports ready.
     */
    private void startScanning() {
        Context context = getBaseContext();
        SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(context);
        String canUseBeacon = persistent.getString("canUseBeacon", "true");

        if (canUseBeacon.equals("true")) {
            proximityManager.connect(new OnServiceReadyListener() {
                @Override
                public void onServiceReady() {
                    proximityManager.startScanning();
                }
            });
        }
    }

    /**
     * True only when all fields exist, start < now < end, more than delay seconds have passed
     * since lasttx, and totalmessages < maxmessages; e.g. start 100, end 500, now 300, delay 60
     * and lasttx 250 fails since 60 >= 50, while lasttx 200 passes.
     */
    private boolean checkContent(HashMap<String, String> deviceInfo) {
        double currenttime = Math.floor(System.currentTimeMillis() / 1000L);
        return !(deviceInfo.get("starttime") == null
                || deviceInfo.get("endtime") == null
                || deviceInfo.get("lasttx") == null
                || deviceInfo.get("delay") == null
                || deviceInfo.get("totalmessages") == null
                || deviceInfo.get("maxmessages") == null
                || Double.parseDouble(deviceInfo.get("starttime")) >= currenttime
                || Double.parseDouble(deviceInfo.get("endtime")) <= currenttime
                || Double.parseDouble(deviceInfo.get("delay")) >= currenttime - Double.parseDouble(deviceInfo.get("lasttx"))
                || Double.parseDouble(deviceInfo.get("totalmessages")) >= Double.parseDouble(deviceInfo.get("maxmessages")));
    }

    /**
     * Posts a notification for the beacon rule, updates its counters and reports the message to
     * the server.
     */
    private void sendBeaconMessage(HashMap<String, String> deviceInfo, String uuid) {
        Intent MyIntent = new Intent(getBaseContext(), MainActivity.class);
        MyIntent.putExtra("bid", deviceInfo.get("bid"));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its bid extra
        // becomes the latest beacon's for every notification that shares it.
        PendingIntent StartIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                MyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String notificationText = deviceInfo.get("bmessage");
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        Notification mNotification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(StartIntent)
                .setSmallIcon(R.drawable.android_transparent_notification)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        Random r = new Random();
        int Low = 0;
        int High = 1000;
        // The notification id is 0 to 999, so notifications usually stack but one can replace
        // another with the same id.
        int randomInt = r.nextInt(High - Low) + Low;

        notificationManager.notify(randomInt, mNotification);

        // Counts this message toward maxmessages and stamps lasttx with the current seconds, e.g.
        // "1234.0", which checkContent parses as a double.
        beaconsMap.get(uuid).put("totalmessages", Integer.toString(Integer.parseInt(deviceInfo.get("totalmessages")) + 1));
        beaconsMap.get(uuid).put("lasttx", Double.toString(Math.floor(System.currentTimeMillis() / 1000L)));

        String[] params = new String[2];
        params[0] = deviceInfo.get("bid");
        params[1] = deviceInfo.get("bmessage");
        ionBeaconMessage(params);
    }

    /**
     * Back first steps through the main view's history; only with none left does the default
     * handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK && engine.canGoBack()) {
            engine.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * INTEGRATION METHODS
     */

    private void ionUpdateAPID() {

        // The push token defaults to "" when not yet saved; after sending it under the current nid
        // the page is asked to pull cookies again.
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString(SFPreferences.GCM_TOKEN, "");
        HashMap<String, String> bodyParameters = new HashMap<>();

        bodyParameters.put("platform", "Android");
        bodyParameters.put("version", Build.VERSION.RELEASE);
        bodyParameters.put("uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        bodyParameters.put("apid", token);

        mIonAPIClient.buildAPIRequest("exec/update-apn.php?nid=" + nid, bodyParameters);

        Log.d(TAG, "ionUpdateAPID Finished");

        engine.loadUrl("javascript:androidPullCookies()");
    }

    /**
     * params[0] is the beacon id and params[1] the message text, posted as b and bmsg.
     */
    private void ionBeaconMessage(String... params) {
        String b = params[0];
        String bmsg = params[1];
        HashMap<String, String> bodyParameters = new HashMap<>();

        bodyParameters.put("b", b);
        bodyParameters.put("bmsg", bmsg);

        mIonAPIClient.buildAPIRequest("bmessage.php?nid=" + nid, bodyParameters);
    }

    private void ionSendUrlTrack(){
        // The whole trackURLs map is serialized as nested JSON objects keyed by the clock value.
        JSONObject urls = new JSONObject(trackURLs);
        String stringUrls = urls.toString();

        HashMap<String, String> bodyParameters = new HashMap<>();

        bodyParameters.put("eid", "0");
        bodyParameters.put("urls", stringUrls);

        // Sent with eid "0" to the same endpoint as beacon messages.
        mIonAPIClient.buildAPIRequest("bmessage.php?nid=" + nid, bodyParameters);
    }

    /**
     * params are beacon id, last send time and elapsed seconds, posted as b, e and t.
     */
    private void ionBeaconExit(String... params) {
        String beacon = params[0];
        String exit = params[1];
        String txTime = params[2];
        HashMap<String, String> bodyParameters = new HashMap<>();

        bodyParameters.put("b", beacon);
        bodyParameters.put("e", exit);
        bodyParameters.put("t", txTime);

        mIonAPIClient.buildAPIRequest("bmessage.php?nid=" + nid, bodyParameters);
    }

    /**
     * Registers for registration-complete broadcasts at most once until onPause clears the flag.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(SFPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only when Play services are available; a resolvable error shows the system
     * dialog, otherwise the activity finishes.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Location Methods
     */

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * PERMISSION METHODS
     */

    private void checkLocationPermissions() {
        // With both location permissions held only a toast is shown; otherwise fine location is
        // requested, even when coarse is already granted.
        PackageManager pm = getPackageManager();
        if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED
                && pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(mContext, "Sorry, we can't seem to check you in at the moment", Toast.LENGTH_LONG).show();

        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_REQUEST_CODE);

        }
    }

    /**
     * Without read access the permission is requested and onRequestPermissionsResult sends the fan
     * cam click; with access the click is sent right away.
     */
    private void checkReadStoragePermissions() {
        PackageManager pm = getPackageManager();

        if (pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_STORAGE_REQUEST_CODE);

        } else {
            engine.loadUrl("javascript:synthesizeFanCamClick()");
        }
    }
}
