/*
 * Shows a web page in a WebView inside an activity. The page address, heading and an optional
 * button label come from the launching intent's extras, with built-in fallbacks when they are
 * absent. Links open inside the same view. The activity finishes once a page whose address ends in
 * ok.php or fail.php has loaded, or when the navigation button is pressed. Loading progress drives
 * the window's progress bar and title, and an id extra above zero cancels the notification with
 * that id, both on creation and when a new intent arrives.
 */
package com.prirerio.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prirerio.R;
import com.prirerio.widgets.SbImageButton;

public class WebClient extends Activity {
	private static final String THIS_FILE = "WEB CLIENT";
	
	private    Context    mContext;
	private    String     mTitle;
	private    WebView    mWeb;	
	private    TextView   mWebTitle;
	private    SbImageButton    mBtnNavi;

	final Activity activity = this;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// The progress feature must be requested before setContentView; requesting it afterwards
		// throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.web_client_activity);

		mWebTitle = (TextView)findViewById(R.id.web_title);
		mBtnNavi = (SbImageButton)findViewById(R.id.btn_web_navi);

		mWeb = (WebView) findViewById(R.id.web_view);

		
		WebSettings set = mWeb.getSettings();

		set.setJavaScriptEnabled(true);		// javascript allow	
		set.setAllowFileAccess(false);		// file access deny

		mWeb.clearCache(true);
		mWeb.setVerticalScrollbarOverlay(true);

		mWeb.setBackgroundColor(0);

		mWeb.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress
				// with different scales.

				activity.setTitle(R.string.loading);
				// WebView reports progress from 0 to 100 while the activity bar runs from 0 to
				// 10000, so 50 becomes 5000.
				activity.setProgress(progress * 100);
				// Every update sets the title back to the loading text, and only the final value
				// of 100 restores the app name.
				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}
		});

		mWeb.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			// Loading the URL here and returning true keeps every followed link inside this
			// WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The check runs on each finished load, and either suffix closes the screen.
				if (url.endsWith("ok.php")) {
					finish();
				}
				if (url.endsWith("fail.php")) {
					finish();
				}
			}
			
		});

		mWeb.requestFocus(View.FOCUS_DOWN);

		mWeb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returning false lets the WebView still handle the touch, so the listener only
				// makes sure the view has focus first.
				return false;
			}
		});

		String default_url   = "http://m.webcall.example/index.html";
		String default_title = "WebCall";
		
		Intent intent = getIntent();
		
		String url    = intent.getStringExtra("url");
		mTitle        = intent.getStringExtra("title");
		String button = intent.getStringExtra("button");
		int fromId = intent.getIntExtra("id", 0);
 			
		// Zero is the default when no id extra is given, so only a positive id cancels a
		// notification.
		if(fromId>0) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);			
			notificationManager.cancel(fromId);
		}

		if(url==null) url = default_url;
		if (mTitle==null) mTitle = default_title;
		
		// With no button label, the button is hidden but still takes up its layout space, because
		// INVISIBLE is used rather than GONE.
		if(button == null)
			mBtnNavi.setVisibility(View.INVISIBLE);
		else {
			mBtnNavi.setState(button, 2, R.drawable.btn_web_navi_normal, R.drawable.btn_web_navi_pressed, R.drawable.btn_web_navi_normal);
			mBtnNavi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
			}
			});
		}
   
		mWebTitle.setText(mTitle);
		mWeb.loadUrl(url);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

		// Only the notification id is read from a new intent, so the page and title shown stay
		// unchanged.
		if(intent != null) {
    		int fromId = intent.getIntExtra("id", 0);
    		
    		if(fromId>0) {
    			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    			notificationManager.cancel(fromId);
    		}
    	}
    }


}
