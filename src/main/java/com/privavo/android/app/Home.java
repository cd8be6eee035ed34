/*
 * Hosts the app's web UI in a WebView and bridges the page to native features: photo capture and
 * upload, in-app purchases, Facebook sign-in and location search. Navigation drives everything:
 * the WebViewClient inspects each URL and, by substrings and a session segment starting with "S-",
 * either lets the WebView load it, sends it to the browser, or starts a native flow. Native flows
 * go out through startActivityForResult and return through onActivityResult. The managers and the
 * photo uploader report back as EventBus events, handled by the onEventMainThread methods, which
 * load a result page into the WebView. When there is no connection, a retry view replaces the
 * WebView and webView stays null, so callers check it.
 */
package com.privavo.android.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.privavo.android.app.app.IAppContext;
import com.privavo.android.app.billing.BillingManager;
import com.privavo.android.app.billing.FailedPurchaseEvent;
import com.privavo.android.app.billing.IBillingManager;
import com.privavo.android.app.billing.SuccessfulPurchaseEvent;
import com.privavo.android.app.device.DeviceManager;
import com.privavo.android.app.device.IDeviceManager;
import com.privavo.android.app.facebook.FacebookDownloadResult;
import com.privavo.android.app.facebook.FacebookManager;
import com.privavo.android.app.facebook.FinishedFacebookPhotoUploadEvent;
import com.privavo.android.app.facebook.IFacebookManager;
import com.privavo.android.app.facebook.LoadedFacebookUserEvent;
import com.privavo.android.app.location.LocationTracker;
import com.privavo.android.app.media.FailedPhotoUploadEvent;
import com.privavo.android.app.media.FinishedPhotoUploadEvent;
import com.privavo.android.app.media.IPhotoUploader;
import com.privavo.android.app.media.PhotoUploader;
import com.privavo.android.app.media.StartingPhotoUploadEvent;
import com.privavo.android.app.settings.ISettings;
import com.privavo.android.app.settings.Settings;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The main activity for the app, contains the webview.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Home extends Activity implements IActivityProvider
{
	private static final String TAG = null;
	private WebView webView;
	private ISettings settings = null;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on the request code
	 * alone, so these must stay distinct from BillingManager.BILLING_REQUEST_CODE and
	 * Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE.
	 */
	private static final int CAMERA_PHOTO = 0;
	private static final int GALLERY = 1;
	/**
	 * Set by getPhotoFromCamera just before the camera starts, and read in
	 * processCameraPhotoForUpload when the result returns; being static, it is shared by every
	 * instance of the activity in the process.
	 */
	private static Uri photoUri;
	/**
	 * Page to show once an upload finishes; handlePrivavoDomain sets it before the picker opens,
	 * and getUploadRedirectUrl hands it to the uploader.
	 */
	private String photoRedirectUrl = null;
	/**
	 * Set only by the retry button, so the "still no connection" toast appears once per failed
	 * retry and never on the first offline load.
	 */
	private boolean showNoConnectDialog = false;
	private IAppContext app;
	/**
	 * Lets the anonymous WebChromeClient set the title on this activity.
	 */
	private Home activity;
	private IPhotoUploader photoUploader;
	private IBillingManager billingManager;
	private IFacebookManager facebookManager;
	private IDeviceManager deviceManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Registered before the managers are created so their events reach the onEventMainThread
		// handlers; unregistered in onDestroy.
		EventBus.getDefault().register(this);
		Resources resources = getResources();

		app = (PrivavoApplication)getApplication();
		activity = this;

		settings = new Settings(app.GetContext().getSharedPreferences(Settings.USER_SETTINGS, Context.MODE_PRIVATE));
		photoUploader = PhotoUploader.Get(String.format(resources.getString(R.string.uploadFileName), PrivavoApplication.DateFormat.getDateFormat()));

		billingManager = BillingManager.Get(this, Arrays.asList(resources.getStringArray(R.array.productKeys)));
		facebookManager = FacebookManager.Get(this, Arrays.asList(resources.getStringArray(R.array.fbPermissions)));
		deviceManager = DeviceManager.Get(app);

		// The first view comes from the launching intent; onNewIntent and the retry button call
		// the same method later.
		loadView(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
		case R.id.home:
			// Offline, no WebView was made.
			if (webView != null)
				webView.loadUrl(GetUrlBuilder().GetHomeUrl());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Managers are released after super.onDestroy, once the activity no longer needs their
		// results.
		billingManager.Dispose();
		facebookManager.Dispose();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onPause()
	{
		// The foreground flag is kept in the shared settings, so code outside this activity can
		// read it.
		settings.SetIsActivityInForeground(false);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		settings.SetIsActivityInForeground(true);
		// The location tracker is activated on every resume, not only on first start.
		app.ActivateLocationTracker();
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// A new intent rebuilds the whole view, so an "initialUrl" extra in it replaces the
		// current page and its back history.
		loadView(intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Purchase and Facebook sign-in results go on whatever their result code.
		if (resultCode == Activity.RESULT_OK || requestCode == BillingManager.BILLING_REQUEST_CODE || requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{
			if (requestCode == GALLERY)
			{
				setTitle(getString(R.string.uploadingFile));
				setProgressBarIndeterminateVisibility(true);
				// Only JPEG images picked from the gallery are uploaded.
				ContentResolver cR = getContentResolver();
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// The gallery result's MIME type is mapped to a file extension, e.g. "image/jpeg"
				// usually maps to "jpg"; only "jpg" or "jpeg" continue to upload.
				String type = mime.getExtensionFromMimeType(cR.getType(data.getData()));
				if (type == null)
					type = "*/*";

				if (type.equals("jpeg") || type.equals("jpg"))
					processGalleryPhotoForUpload(data);
			}
			else if (requestCode == CAMERA_PHOTO)
			{
				setTitle(getString(R.string.uploadingFile));
				setProgressBarIndeterminateVisibility(true);
				// The camera wrote its image to photoUri, chosen before it was launched, so the
				// result intent isn't read here.
				processCameraPhotoForUpload();
			}
			else if (requestCode == BillingManager.BILLING_REQUEST_CODE)
				billingManager.ProcessPurchaseResult(resultCode, data);
			else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the URL to which a user selected file can be posted.
	 * 
	 * @return the url to upload to
	 */
	public String getUploadPhotoUrl()
	{
		// Stored URLs may carry HTML-escaped ampersands, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2"
		// before posting.
		return settings.GetUploadPhotoUrl().replace("&amp;", "&");
	}

	/**
	 * Sets the URL to which a user selected file can be posted.
	 * 
	 * @param uploadPhotoUrl
	 *            the url to upload to
	 */
	public void setUploadPhotoUrl(String uploadPhotoUrl)
	{
		settings.SetUploadPhotoUrl(uploadPhotoUrl);
	}

	/**
	 * Entry point for loading all the views for the app.
	 * 
	 * @param intent
	 *            the intent passed to the activity, may contain an initial url.
	 */
	private void loadView(Intent intent)
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ConnectionProcessor connProcessor = new ConnectionProcessor(app.GetContext());

		// Online builds a fresh WebView and loads the start URL; offline shows the retry view and
		// leaves webView as it was.
		if (connProcessor.isConnected())
		{
			// Initialize the webView.
			RelativeLayout layout = prepareWebView(layoutParams);
			setContentView(layout, layoutParams);
			webView.loadUrl(getWebViewUrl(intent));
		}
		else
		{
			// Cleared right after the toast, so the next automatic offline load shows no toast.
			if (showNoConnectDialog)
			{
				Toast.makeText(this, getString(R.string.stillNoConnectionMessage), Toast.LENGTH_LONG).show();
				showNoConnectDialog = false;
			}

			// If there is no internet connection inform the user and offer a
			// button to try again.
			RelativeLayout layout = loadNoConnectionView(layoutParams);
			setContentView(layout, layoutParams);
		}
	}

	private RelativeLayout prepareWebView(RelativeLayout.LayoutParams layoutParams)
	{
		// Each call replaces the field with a new WebView, so back history from the previous one
		// is lost.
		webView = new WebView(this);
		webView.setLayoutParams(layoutParams);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(layoutParams);
		layout.addView(webView);
		return layout;
	}

	private RelativeLayout loadNoConnectionView(RelativeLayout.LayoutParams layoutParams)
	{
		TextView message = new TextView(this);
		message.setText(getString(R.string.noConnectionMessage));
		message.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		Button tryAgain = new Button(this);
		tryAgain.setText(getString(R.string.tryAgainMessage));
		tryAgain.setLayoutParams(buttonLayoutParams);
		tryAgain.setOnClickListener(reconnectListener);
		tryAgain.setPadding(20, 0, 20, 0);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(layoutParams);
		layout.addView(message);
		layout.addView(tryAgain);
		return layout;
	}

	private void processGalleryPhotoForUpload(Intent data)
	{
		Uri chosenImageUri = data.getData();

		try
		{
			// The picked image is decoded into a bitmap and posted with its content URI string as
			// a name, to the stored upload URL with the stored redirect page.
			photoUploader.Upload(MediaStore.Images.Media.getBitmap(getContentResolver(), chosenImageUri),
								 chosenImageUri.toString(),
								 getUploadPhotoUrl(),
								 getUploadRedirectUrl());
		}
		catch (FileNotFoundException fnfe)
		{
			// On a read failure only the spinner is hidden; no event or message follows.
			setProgressBarIndeterminateVisibility(false);
		}
		catch (IOException ioe)
		{
			setProgressBarIndeterminateVisibility(false);
		}
	}

	private String getUploadRedirectUrl()
	{
		return photoRedirectUrl;
	}

	private void processCameraPhotoForUpload()
	{
		try
		{
			ContentResolver resolver = getContentResolver();
			resolver.notifyChange(photoUri, null);

			photoUploader.Upload(MediaStore.Images.Media.getBitmap(resolver, photoUri),
								 photoUri.toString(),
								 getUploadPhotoUrl(),
								 getUploadRedirectUrl());
		}
		catch (Exception ex)
		{
			setProgressBarIndeterminateVisibility(false);
		}
	}

	private void handlePhotoUpload(String uploadPhotoUrl)
	{
		setUploadPhotoUrl(uploadPhotoUrl);

		// Devices with a camera get a source dialog; others go straight to the gallery picker,
		// which here accepts any content type.
		if (app.GetContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			displayPhotoSourceDialog();
		else
			getPhotoOrVideoFromGallery();
	}

	private void handleProfilePhotoUpload(String uploadPhotoUrl)
	{
		setUploadPhotoUrl(uploadPhotoUrl);

		// Profile uploads differ only in limiting the gallery picker to images.
		if (app.GetContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			displayProfilePhotoSourceDialog();
		else
			getPhotoFromGallery();
	}

	private void displayProfilePhotoSourceDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.profile_photo_upload_dialog);
		dialog.setTitle(R.string.photoSource);
		dialog.setCancelable(true);

		Button photoFromCamera = dialog.findViewById(R.id.PhotoFromCamera);
		Button fromGallery = dialog.findViewById(R.id.fromGallery);

		photoFromCamera.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPhotoFromCamera();
				dialog.dismiss();
			}
		});
		fromGallery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPhotoFromGallery();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void displayPhotoSourceDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.photo_upload_dialog);
		dialog.setTitle(R.string.photoSource);
		dialog.setCancelable(true);

		Button photoFromCamera = dialog.findViewById(R.id.PhotoFromCamera);
		Button fromGallery = dialog.findViewById(R.id.fromGallery);

		photoFromCamera.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPhotoFromCamera();
				dialog.dismiss();
			}
		});
		fromGallery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPhotoOrVideoFromGallery();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/* Takes a photo with the camera and saves it in this app's folder. */
	private void getPhotoFromCamera()
	{
		Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named from the current time, e.g. "<date>.jpg" in the app folder, so
		// successive shots get distinct names as long as the format includes enough precision.
		File photo = new File(getFolderLocation(), String.format("%1$s.jpg", getDateFormat()));
		photoUri = Uri.fromFile(photo);
		takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(takePictureFromCameraIntent, CAMERA_PHOTO);
	}

	private String getDateFormat()
	{
		// The pattern comes from resources, and the device's default locale is used.
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.fileDateFormat));
		return sdf.format(new Date());
	}

	private void getPhotoFromGallery()
	{
		// Intrinsic Gallery activity
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		// Get Content Type
		intent.setType("image/*");
		startActivityForResult(intent, GALLERY);
	}

	private void getPhotoOrVideoFromGallery()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		// Get Content Type
		intent.setType("*/*");
		startActivityForResult(intent, GALLERY);
	}

	private String getWebViewUrl(Intent intent)
	{
		String initialUrl = null;

		// Use the initial url passed in the intent extras, if any and if it points to a Privavo domain.
		Bundle extras = intent.getExtras();
		if (extras != null)
			initialUrl = extras.getString("initialUrl");

		// A missing extra or a URL outside the app's domains falls back to the base register URL,
		// so an intent can't open an arbitrary site in this WebView.
		if (initialUrl == null || !isPrivavoWebUrl(initialUrl))
			initialUrl = app.GetUrlBuilder().getBaseRegisterAppleUrl();
		return initialUrl;
	}

	private boolean isPrivavoWebUrl(String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null)
			return false;
		scheme = scheme.toLowerCase();
		host = host.toLowerCase();
		return (scheme.equals("http") || scheme.equals("https"))
			&& (host.endsWith(".privavo.com") || host.endsWith(".privavo.de"));
	}

	/**
	 * Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL itself;
	 * false lets it load normally.
	 */
	private WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean isOverridingUrl = false;
			Log.d(TAG, "url override " + url);
			String smallCapsUrl = url.toLowerCase();

			if (isPrivavoDomain(smallCapsUrl))
			{
				// No progress indicator for /rt/ and /api/ requests.
				if (!smallCapsUrl.contains("/rt/") && !smallCapsUrl.contains("/api/"))
					setProgressBarIndeterminateVisibility(true);

				isOverridingUrl = handlePrivavoDomain(url, smallCapsUrl);
			}
			else if (isKillableDomain(smallCapsUrl))
			{
				// These links are swallowed and never loaded.
				setProgressBarIndeterminateVisibility(true);
				isOverridingUrl = true;
			}
			else if (isNotInAppDomain(smallCapsUrl))
			{
				// Anything outside the app and the listed domains is handed to an external app via
				// ACTION_VIEW.
				setProgressBarIndeterminateVisibility(true);
				openInBrowser(url);
				isOverridingUrl = true;
			}

			return isOverridingUrl;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			String smallCapsUrl = url.toLowerCase();
			String[] urlSegments = url.split("/");

			// handleSessionId also stores the session segment it finds, so the device id is
			// recorded only after a session is known and the page ends registration or login.
			if (handleSessionId(urlSegments) &&
				(smallCapsUrl.contains("register_complete") || smallCapsUrl.contains("loginopenshomepage")))
				deviceManager.RecordDeviceId();
		}

		private boolean handlePrivavoDomain(String url, String smallCapsUrl)
		{
			boolean isOverridingUrl = false;
			String[] urlSegments = url.split("/");

			// Order matters: "register_complete" is tested before the generic "register" branch,
			// and that branch excludes "complete" so it can't catch the completion page.
			if (smallCapsUrl.contains("register_facebook"))
			{
				facebookManager.Login();
				isOverridingUrl = true;
			}
			else if (smallCapsUrl.contains("register_complete") && !smallCapsUrl.contains("deviceid"))
			{
				app.ProcessChangedUser(true);
				webView.loadUrl(GetUrlBuilder().getRegisterCompleteUrl(url));
			}
			else if (smallCapsUrl.contains("register") && !smallCapsUrl.contains("complete"))
				webView.loadUrl(GetUrlBuilder().getBaseRegisterAppleUrl());
			else if (smallCapsUrl.contains("logout"))
			{
				app.ProcessChangedUser(false);
				// Logging out clears the stored session, and the session check below sees the
				// URL's own segments.
				GetUrlBuilder().SetSessionId(null);
			}

			// If session id exists then process request.
			if (handleSessionId(urlSegments))
			{
				// Captures login event.
				if (smallCapsUrl.contains("loginopenshomepage"))
					app.ProcessChangedUser(true);
				// Photo Upload is separated out between that done from Sent Messages and that for Profile Home.
				else if (smallCapsUrl.contains("photomessage_upload"))
				{
					// Split on "/" puts "https:" at index 0, an empty string at 1 and the host at
					// 2, so indexes 5 and 6 are the third and fourth path segments.
					photoRedirectUrl = GetUrlBuilder().getSentMessageUrl(urlSegments[6]);
					handlePhotoUpload(GetUrlBuilder().getUploadReplyUrl(urlSegments[5], urlSegments[6]));
					isOverridingUrl = true;
				}
				else if (smallCapsUrl.contains("profile_photo_upload"))
				{
					// Tested before the "photo_upload" branch, because "profile_photo_upload" also
					// contains "photo_upload" and would otherwise take the normal-upload path.
					photoRedirectUrl = processPicAddedUrl(GetUrlBuilder().getProfileUrl());
					int galleryId = tryGetGalleryId(smallCapsUrl);
					handleProfilePhotoUpload(GetUrlBuilder().getUploadProfileUrl(galleryId));
					isOverridingUrl = true;
				}
				else if (smallCapsUrl.contains("photo_upload"))
				{
					// A normal upload returns to the page being shown, marked with picadded.
					photoRedirectUrl = processPicAddedUrl(webView.getUrl());
					int galleryId = tryGetGalleryId(smallCapsUrl);
					handlePhotoUpload(GetUrlBuilder().getUploadNormalUrl(galleryId));
					isOverridingUrl = true;
				}
				else if (smallCapsUrl.contains("button=2") && !smallCapsUrl.contains("p="))
					isOverridingUrl = handleLocationSearch();
				else if (smallCapsUrl.contains("check_fp") && !smallCapsUrl.contains("gpid") && billingManager.CanPurchase())
				{
					// Only a "check_fp" URL without "gpid" is redirected, so the rewritten URL is
					// expected to carry "gpid" and won't be caught again.
					webView.loadUrl(GetUrlBuilder().getGooglePlayBillingUrl(url));
					isOverridingUrl = true;
				}
				else if (shouldInterceptPaymentUrl(smallCapsUrl) && billingManager.CanPurchase())
				{
					handleInAppBilling(url);
					isOverridingUrl = true;
				}
				else if (smallCapsUrl.contains("home?facebookregistrationfinished=firsttime"))
				{
					int galleryId = tryGetGalleryId(smallCapsUrl);
					facebookManager.DownloadProfilePhoto(galleryId);
					deviceManager.RecordDeviceId();
				}

				// An empty stored hash key after any session URL also triggers a changed-user
				// update.
				if (app.GetSettings().GetHashKey().isEmpty())
					app.ProcessChangedUser(true);
			}
			else
			{
				// No session id in the url, so clear the stored one.
				GetUrlBuilder().SetSessionId(null);
			}

			return isOverridingUrl;
		}

		private boolean shouldInterceptPaymentUrl(String url)
		{
			return billingManager.CanPurchase() && url.contains("google_play");
		}

		private boolean isPrivavoDomain(String url)
		{
			return isPrivavoWebUrl(url);
		}

		private boolean isKillableDomain(String url)
		{
			return url.contains("itms://");
		}

		private boolean isNotInAppDomain(String url)
		{
			// True for every URL that mentions none of these domains, so it acts as the "open
			// outside" test.
			return !url.contains(".facebook.com") && !url.contains(".facebook.net") && !url.contains(".paypal.com");
		}

		private void openInBrowser(String url)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}

		private void handleInAppBilling(String url)
		{
			String[] urlSegments = url.split("/");
			// The SKU is the second-to-last "/" piece, e.g. ".../google_play/gold_1/confirm" gives
			// "gold_1"; String.split drops trailing empty pieces, so a trailing slash shifts which
			// piece is taken.
			String sku = urlSegments[urlSegments.length - 2];
			billingManager.StartPurchase(sku);
		}

		private boolean handleSessionId(String[] urlSegments)
		{
			boolean hasHandledSession = false;

			// Only the first piece starting with "S-" is used; the stored id is written only when
			// it differs.
			for (String urlSegment : urlSegments)
			{
				if (urlSegment.startsWith("S-"))
				{
					if (!GetUrlBuilder().GetSessionId().equals(urlSegment))
						GetUrlBuilder().SetSessionId(urlSegment);

					hasHandledSession = true;
					break;
				}
			}

			return hasHandledSession;
		}

		private String processPicAddedUrl(String url)
		{
			String output = url;

			// Append picadded=1 if it is not already present.
			if (!url.toLowerCase().contains("picadded"))
			{
				// "…/home" becomes "…/home?picadded=1", "…?a=1" becomes "…?a=1&picadded=1", and a
				// URL already containing "picadded" in any case is returned unchanged.
				output += url.contains("?") ? "&" : "?";
				output += "picadded=1";
			}

			return output;
		}

		private int tryGetGalleryId(String smallCapsUrl)
		{
			int galleryId = 0;

			if (smallCapsUrl.contains("gid="))
			{
				// The query is split at "&" and the first parameter containing "gid=" wins, e.g.
				// "…?x=1&gid=12" gives 12; without "gid=" the result is 0.
				String[] params = smallCapsUrl.split("\\?")[1].split("&");

				for (String param : params)
				{
					if (param.contains("gid="))
					{
						galleryId = Integer.parseInt(param.split("=")[1]);
						break;
					}
				}
			}

			return galleryId;
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			// The title reads "loading" on every progress step and is replaced by the page title
			// only at 100, when the spinner is also hidden.
			activity.setTitle(getString(R.string.loading));
			Log.d(TAG, "url " + view.getUrl() + ", progress " + progress);

			if (progress == 100)
			{
				activity.setTitle(webView.getTitle());
				setProgressBarIndeterminateVisibility(false);
			}
		}
	};

	/**
	 * Returns the UrlBuilder implementation from the IAppContext
	 * 
	 * @return a UrlBuilder implementation
	 */
	private UrlBuilder GetUrlBuilder()
	{
		return app.GetUrlBuilder();
	}

	/**
	 * Returns the location of the file folder for this app in external storage.
	 * 
	 * @return the file path
	 */
	private String getFolderLocation()
	{
		// The path is external storage plus the resource string with no separator added, so that
		// string must begin with one.
		return String.format("%1$s%2$s", Environment.getExternalStorageDirectory(), getString(R.string.fileLocation));
	}

	@Override
	public Activity GetActivity()
	{
		return this;
	}

	@Override
	public Context GetContext()
	{
		return this;
	}

	private boolean handleLocationSearch()
	{
		boolean hasHandledLocationSearch = false;
		LocationTracker locationTracker = app.GetLocationTracker();

		if (locationTracker != null)
		{
			// setLocation is called first so the latitude and longitude read from settings are
			// current.
			locationTracker.setLocation();
			double latitude = settings.GetLatitude();
			double longitude = settings.GetLongitude();
			String url = app.GetUrlBuilder().getLocationUrl(latitude, longitude);

			// If the built URL reports "nogps=error", false is returned and the WebView loads the
			// original search URL instead.
			if (!url.toLowerCase().contains("nogps=error"))
			{
				webView.loadUrl(url);
				hasHandledLocationSearch = true;
			}
		}

		return hasHandledLocationSearch;
	}

	private View.OnClickListener reconnectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Set before reloading so loadView can tell this retry from an automatic load.
			showNoConnectDialog = true;
			loadView(getIntent());
		}
	};

	/**
	 * This catches the notification that a purchase succeeded and shows the
	 * payment result page.
	 */
	public void onEventMainThread(SuccessfulPurchaseEvent successfulPurchaseEvent)
	{
		// EventBus delivers onEventMainThread handlers on the main thread, which the WebView calls
		// need.
		String pageToShow = app.GetUrlBuilder().getPaymentResultUrl(successfulPurchaseEvent.getOrderId(),
																	"success",
																	successfulPurchaseEvent.getToken(),
																	successfulPurchaseEvent.getSignature(),
																	successfulPurchaseEvent.getOriginalJson());
		webView.loadUrl(pageToShow);
	}

	/**
	 * This catches the notification that a purchase failed.
	 */
	public void onEventMainThread(FailedPurchaseEvent failedPurchaseEvent)
	{
		// A failure reuses the result page with empty order, token, signature and JSON, passing
		// the failure as the status.
		webView.loadUrl(app.GetUrlBuilder().getPaymentResultUrl("", failedPurchaseEvent.getFailure(), "", "", ""));
	}

	/**
	 * This catches the notification that the Facebook photo has been downloaded
	 * from Facebook to the local device, it then uploads it as the profile photo.
	 */
	public void onEventMainThread(FinishedFacebookPhotoUploadEvent finishedFacebookPhotoUploadEvent)
	{
		FacebookDownloadResult result = finishedFacebookPhotoUploadEvent.getResult();

		// The avatar has no file name and no redirect page, so the upload happens without a later
		// page change from here.
		photoUploader.Upload(result.getFacebookAvatar(),
							 null,
							 app.GetUrlBuilder().getUploadProfileUrl(result.getGalleryId()),
							 null);
	}

	/**
	 * This catches the notification that the Facebook user has been logged in
	 * and loads the registration screen.
	 */
	public void onEventMainThread(LoadedFacebookUserEvent loadedFacebookUserEvent)
	{
		webView.loadUrl(app.GetUrlBuilder().getFacebookRegisterUrl(loadedFacebookUserEvent.getUser()));
	}

	/**
	 * This catches the notification that the upload has started and updates UI.
	 */
	public void onEventMainThread(StartingPhotoUploadEvent startingPhotoUploadEvent)
	{
		// Repeats the UI state set in onActivityResult, so uploads started elsewhere, such as the
		// Facebook avatar, also show progress.
		setTitle(getString(R.string.uploadingFile));
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * This catches the notification that the image has been uploaded and updates
	 * UI.
	 */
	public void onEventMainThread(FinishedPhotoUploadEvent finishedPhotoUploadEvent)
	{
		setProgressBarIndeterminateVisibility(false);
		String redirectUrl = finishedPhotoUploadEvent.getRedirectUrl();

		// A null redirect leaves the current page in place.
		if (redirectUrl != null)
			webView.loadUrl(redirectUrl);
	}

	public void onEventMainThread(FailedPhotoUploadEvent failedPhotoUploadEvent)
	{
	}
}
