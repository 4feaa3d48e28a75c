/*
 * Shows one WebView screen and routes its links either into the view or out to other apps. The
 * WebView loads a bundled asset page named in the launching intent, a restored session, or a
 * default URL taken from a string resource. onCreate configures the view and installs
 * PageChromeClient and PageViewClient. PageChromeClient answers geolocation prompts through the
 * runtime permission flow. PageViewClient decides, URL by URL, whether the WebView or another app
 * handles it. The clients share activity state: currentUrl and pageLoading drive the refresh item,
 * resumed gates the error dialog, and geoCallback/geoOrigin hold a geolocation answer until
 * onRequestPermissionsResult delivers it.
 */
package net.mivorio.dev278432.app444400;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website463532 extends MivorioActivity {

	/**
	 * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs. updateRefreshItem and onPageFinished check for null, so
	 * page events that arrive before the menu exists only change pageLoading.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means the ad type has not been fetched yet; onCreate asks AppInfo only while it is still
	 * -1.
	 */
	int adType=-1;
	
	/**
	 * Requested together under request code 1, the same code onRequestPermissionsResult matches.
	 */
	private static String [] locationPermissions = new String []
	{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	
    /**
     * The last page started other than about:blank. Refresh reloads it, and handleLoadError
     * compares a failing URL against it to tell a main-page failure from others.
     */
    private String currentUrl;
    private int pendingRequestCode = -1;
    
	/**
	 * When true, handleUrl lets sms/smsto links fall through to the branch that sends every
	 * non-local URL to an outside browser.
	 */
	private boolean externalAppLinks = false;

	/**
	 * True between onPageStarted and onPageFinished, so a menu built mid-load starts with the
	 * progress view.
	 */
	private boolean pageLoading = false;

	/**
	 * True between onResume and onPause; handleLoadError only shows its dialog while this is true.
	 */
	private boolean resumed;
	/**
	 * Gates both the WebView geolocation setting in onCreate and PageChromeClient; while false,
	 * every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives five zoom and viewport settings at once in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's answer callback for one geolocation prompt while permissions are asked.
	 * A newer prompt overwrites it, and onRequestPermissionsResult clears it after use.
	 */
	private android.webkit.GeolocationPermissions.Callback geoCallback = null;

	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing when
	 * webView is null, and it ignores a missing method, an exception thrown by the method, or
	 * denied access, so every call is best effort.
	 */
	private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch(NoSuchMethodException e) {
                //Ignore;
            } catch(InvocationTargetException e) {
                //Ignore
            } catch(IllegalAccessException e) {
                //Ignore
            }
        }
    }
	
    /**
     * Swaps the refresh icon for an indeterminate progress view; onPageFinished restores the icon
     * by setting the action view back to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
        	MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }
    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website463532_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared helper.
        return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
    public void onBackPressed() {
    	// Reached only when onKeyDown has not already consumed Back for in-page history.
    	super.onBackPressed();
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                           

        if (adType == -1) {
        	// Fetched at most once per instance, because the check above skips it once a value is
        	// stored.
        	adType = AppInfo.getAdType(this);
        }
        
    	setToolbarTitle(R.string.Website463532_activity_title);
        
        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) this.findViewById(R.id.webView1);
		
		this.webView.setWebChromeClient(new PageChromeClient());

        // Set from the field's value at creation time; changing the field later does not change
        // the WebView setting.
        if (geolocationEnabled) {
    		this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, for example "/data/data/" + package + "/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" +
                this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // These setters exist only from API 21: mixed HTTP/HTTPS content loads in compatibility
        // mode and third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are enabled only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoom on and display controls off, pinch zoom works without on-screen buttons; wide
        // viewport with overview mode fits wide pages to the screen.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        
        // Hands each download to any app that takes ACTION_VIEW for the URL and MIME type. If no
        // app matches, it falls back to BrowserLauncher.openUrl with the same URL.
        this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	BrowserLauncher.openUrl(webView.getContext(), url);
                }
			}
		});

    	String page = "";
    	Intent i = this.getIntent();
    	if (i != null) {
    		page = i.getStringExtra("net.mivorio.dev278432.app444400.NAVIGATION_PAGE");
    	}
    	if (page != null && !page.equals("")) {
        	String pageUrl = "file:///android_asset/" + "Website463532" + page;
        	this.webView.loadUrl(pageUrl);
        } else {
	        if (savedInstanceState != null) {
	        	this.webView.restoreState(savedInstanceState);
	        } else {
	        	this.webView.loadUrl(this.getString(R.string.Website463532_webview_content));
	        }
        }

        // onDelayedAdLoad attaches the same content banner again later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here so page callbacks can switch the item between its icon and the progress
        // view.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);		
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	          // Back steps through WebView history while there is any, and returns true to consume
	          // the key. Otherwise it falls to the default handling, which leaves the screen.
	          if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
	            this.webView.goBack();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
		    case R.id.refresh: {
		    	if (this.webView != null) {
		    		// Prefers currentUrl because, after a load error, the view shows about:blank,
		    		// and reload() would only reload that blank page.
		    		if (this.currentUrl != null) {
		    			this.webView.loadUrl(this.currentUrl);
		    		} else {
		    			this.webView.reload();
		    		}
		    	}
		    	return true;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
    @Override
	protected void onPause() {
		super.onPause();
        // Pauses the WebView and cookie syncing. resumed turns false, so load errors arriving in
        // the background show no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
	    // Handles only request code 1, and only while a geolocation answer is pending; all other
	    // results go to the superclass.
	    if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
	        boolean granted = false;

	        // Location counts as granted only if at least one result came back and every one is
	        // PERMISSION_GRANTED. An empty array from an interrupted request counts as denied.
	        if (grantResults.length > 0) {
	        	granted = true;
	    	    for (int r : grantResults)
	    	    	if (r != PackageManager.PERMISSION_GRANTED) {
	    	    		granted = false;
	    	    		break;
	    	    	}
	        }
	        // The final false tells the WebView not to remember the decision. Both fields are then
	        // cleared so a later result cannot answer the same prompt twice.
	        this.geoCallback.invoke(this.geoOrigin,  granted,  false);
	        this.geoCallback = null;
	        this.geoOrigin = null;
    		return;
    	}
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();        	
        resumed = true;
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
        // This state is restored in onCreate only when the intent carries no NAVIGATION_PAGE
        // extra.
        this.webView.saveState(outState);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	
    @Override
	protected void onStop() {
		super.onStop();	 
	}
	
    @Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}
	
	/**
	 * Answers storage quota and geolocation requests coming from page content.
	 */
	private class PageChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
		     // Grants twice the size the page estimates, for example 5 MB requested becomes a 10
		     // MB quota.
		     quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final android.webkit.GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (  (android.support.v4.content.ContextCompat.checkSelfPermission(Website463532.this, Manifest.permission.ACCESS_FINE_LOCATION)  == android.content.pm.PackageManager.PERMISSION_GRANTED)
	           		&&(android.support.v4.content.ContextCompat.checkSelfPermission(Website463532.this, Manifest.permission.ACCESS_COARSE_LOCATION)  == android.content.pm.PackageManager.PERMISSION_GRANTED)	) {
					// Both location permissions are already held, so the origin is allowed at once
					// without being remembered.
					callback.invoke(origin,  true, false);
				} else { 
					// set the callback so it's available for when this is all over
					geoCallback = callback;
					geoOrigin = origin;
					
					// tell the user that we're about to ask for the permissions
		            if (ActivityCompat.shouldShowRequestPermissionRationale(Website463532.this, Manifest.permission.ACCESS_FINE_LOCATION)
		                    || ActivityCompat.shouldShowRequestPermissionRationale(Website463532.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		            	String message = getString(R.string.location_permission_request);
		            	
		            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// permission refused
									geoCallback.invoke(geoOrigin,  false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// ask again
					                ActivityCompat.requestPermissions(Website463532.this,
					                        locationPermissions,
					                        1);
									break;
								}
							}
		            	};
		            	
		            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin,  false,  false);
							}
		            	};
						
	            		new AlertDialog.Builder(Website463532.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		            } else {
		                // request the permissions
		                ActivityCompat.requestPermissions(Website463532.this,
		                        locationPermissions,
		                        1);		            	
		            }
				}
			} else {
				// Geolocation is turned off for this screen, so the origin is refused.
				callback.invoke(origin,  false, false);
			}
		}
		
	
	}
	
	/**
	 * Decides, URL by URL, where a navigation goes, and keeps the refresh item, cookies and
	 * history in step with page loads.
	 */
	private class PageViewClient extends WebViewClient {
		
		/**
		 * The last URL handed off or passed through. When the view later lands on about:blank,
		 * this value is replayed.
		 */
		String pendingUrl = "";
		
		private void handleLoadError(WebView view, String url) {
            // Acts only when the failing URL is the current main page, so failures of other URLs
            // leave the page alone. The blank page that follows does not change currentUrl, so
            // Retry reloads the page that failed.
            if (Website463532.this.currentUrl != null && Website463532.this.currentUrl.equals(url)) {
            	view.loadUrl("about:blank");
            	if (resumed && !isFinishing()) {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(Website463532.this);
	                builder.setTitle("No Internet connection");
		            builder.setMessage("Please check your connection and try again.");
		            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			                if (Website463532.this.currentUrl != null) {
			                	view.loadUrl(Website463532.this.currentUrl);
			                }
						}
					});
		            builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
	                builder.create().show();
            	}
            }
		}
		
		/**
		 * Records pendingUrl before the attempt so a later about:blank can replay it. Any
		 * exception from building or starting the intent shows a toast and returns false.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			this.pendingUrl = uri.toString();
			
			try {
				Intent intent = BrowserLauncher.createIntent(uri,  scheme);
				
				Website463532.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();			
			}
			return false;
		}
		
		/**
		 * An errorResourceId of 0 suppresses the toast when no activity can take the intent.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorResourceId)
		{
			this.pendingUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				
				Website463532.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();	
				}
			}
			return false;
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself, false to let it load. Checks
		 * run in a fixed order: external URIs, then tel, sms/smsto, mailto, geo, market,
		 * vnd.youtube, then the externalAppLinks rule, and last the in-view cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// A failure to open is reported by toast, but the URI is still consumed and recorded.
			if (UriChecker.opensExternally(uri)) {
				
				if (!BrowserLauncher.openUri(Website463532.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecker.getDisplayText(uri)),
							Toast.LENGTH_SHORT)
							.show();
				}
				this.pendingUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				
				// tel links go to the dialer with ACTION_DIAL, which shows the number without
				// placing the call.
				this.launchActionIntent(Intent.ACTION_DIAL, UriHelper.addTag(UriChecker.getDialUri(uri), 5432),
					R.string.dialer_not_available);
				return true;
				
			} else if (!Website463532.this.externalAppLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				
				this.launchIntent(UriHelper.addTag(uri, 5432), scheme);
				return true;
	    		
			} else if ("mailto".equals(scheme)) {
	
				this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.addTag(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
				
			} else if ("geo".equals(scheme)) {

				this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.addTag(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
				
			} else if ("market".equals(scheme)) {
	
				this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.addTag(uri,  5432),
						R.string.no_app_found_to_open_market_link);
				return true;
				
			} else if ("vnd.youtube".equals(scheme)) {
	
				this.launchActionIntent(Intent.ACTION_VIEW, UriHelper.addTag(uri,  5383),
						R.string.no_app_found_to_open_url);
				return true;
				
			} else if (Website463532.this.externalAppLinks) {
				
				Uri targetUri = null;
				String targetUrl = null;
				
	    		// Local URIs stay in the WebView, and all other URIs are converted and opened in a
	    		// browser. An exception anywhere in this block falls through to the toasts below.
	    		try {
		    		
		    		if (UriChecker.isLocal(uri))
	    			{
	    				this.pendingUrl = url;
	    				return false;
	    			}
	
					targetUri = UriHelper.toExternalUri(uri);
					targetUrl = targetUri.toString();
					
		            try {
		            	BrowserLauncher.openUrl(view.getContext(), targetUrl);
		            } catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		            }
					
					this.pendingUrl = targetUrl;
					return true;
	
	    		} catch (Exception e) { }
			
	    		// The toast names the converted target when conversion got that far, otherwise the
	    		// original URI; every path here consumes the URL.
	    		if (UriChecker.isLocal(uri)) {
	    			Toast.makeText(getApplicationContext(),  getString(R.string.failed_to_open_url,
	    					UriChecker.formatForDisplay(UriChecker.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
	    		} else if (targetUri != null) {
	    			Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecker.getDisplayText(targetUri)),
							Toast.LENGTH_SHORT)
							.show();
	    			this.pendingUrl = targetUrl;
					return true;
	    		} else {
	    			Toast.makeText(getApplicationContext(),  getString(R.string.failed_to_open_url,
	    					UriChecker.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
	    		}
	    		
	    		this.pendingUrl = url;
				return true;
			} else {
				// This exact asset path is always left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)
						&&	(
								   "mivorio".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "tel".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "mailto".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "geo".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "market".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "vnd.youtube".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "sms".equals(Uri.parse(this.pendingUrl).getScheme())
								|| "smsto".equals(Uri.parse(this.pendingUrl).getScheme()))
								) {
					// If the view was sent to about:blank after pendingUrl held one of the listed
					// app schemes, that URI is dispatched again instead of showing a blank page.
					// For example, pendingUrl "tel:123" opens the dialer again.
					handleUrl(view, Uri.parse(this.pendingUrl));
					return true;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// For any other pendingUrl, the blank page is replaced by loading the pending
					// URL.
					view.loadUrl(this.pendingUrl);
					return true;
				} else {
					// An ordinary link: it is recorded and the WebView loads it.
					this.pendingUrl = url;
					return false;
				}
			}
		}
		
		
        @Override
        public void onLoadResource (WebView view, String url) {

        }
    
    	@Override
        public void onPageFinished(WebView view, String url) {
            Website463532.this.pageLoading = false;
    		if (refreshItem != null) {
    			MenuItemCompat.setActionView(refreshItem, (View) null);
    		} 
    		// Cookies are flushed once the page is done.
    		CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears history when the error page (about:blank) finishes, so Back cannot step
				// into it or the pages before it.
				view.clearHistory();
			}
    	}
    	
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is skipped so that currentUrl keeps naming the real page for Refresh and
        	// Retry.
        	if (!url.equals("about:blank")) {
        		Website463532.this.currentUrl = url;
        	}
        	Website463532.this.pageLoading = true;
        	updateRefreshItem();
        }
        
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        	// Older error callback, reporting the main frame. Both overloads share
        	// handleLoadError, which filters by currentUrl.
        	this.handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            // The error code is read but not used; only the request URL matters for handling.
            error.getErrorCode();
            this.handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
             super.onReceivedSslError(view, handler, error);
        }
          
        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload and the String overload both end in handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed (returns true), so the WebView loads nothing, and it
        	// is stored as pendingUrl.
        	if (url != null && !url.equals("")) {
        		return this.handleUrl(view, Uri.parse(url));
        	} else {
        		this.pendingUrl = url;
	        	return true;
        	}
        }
    }
}
