package com.sylerio.android.tpvv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.util.StringUtils;
import app.config.ConfigResources;
import app.payment.sermepa.SermepaPaymentPage;

public class TPVVSermepaActivity extends Activity {

	public SermepaPaymentPage browser = new SermepaPaymentPage(this) {

	};

	public TPVVSermepaActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (ConfigResources.getInteger(this.browser.activity, "config_tpvv_sermepa_debug").intValue() == 1) {
				this.browser.debug = true;
			}
		} catch (Exception e) {
			// Debug mode stays off when the setting is missing
		}
		this.browser.activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.browser.activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		this.browser.container = new FrameLayout(this.browser.activity);
		this.browser.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		try {
			this.browser.webView = this.browser.new PaymentWebView(this.browser.activity);
			this.browser.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.browser.webView.setWebViewClient(this.browser.new PaymentWebViewClient());
			this.browser.webView.setWebChromeClient(this.browser.new PaymentWebChromeClient());
			this.browser.webView.getSettings().setJavaScriptEnabled(true);
			this.browser.webView.addJavascriptInterface(this.browser.new JavascriptBridge(), "jsInterface");
			this.browser.webView.getSettings().setSupportMultipleWindows(true);
			this.browser.webView.getSettings().setSavePassword(false);
			this.browser.webView.getSettings().setSaveFormData(false);
			this.browser.webView.clearFormData();
			this.browser.webView.loadData(this.browser.getHtml(), "text/html", "utf-8");
			this.browser.container.addView(this.browser.webView);
			// Optional loading overlay provided by the hosting app
			int loadingLayoutId = this.browser.activity.getResources().getIdentifier("tpvv_web_loading_info", "layout", this.browser.activity.getPackageName());
			if (loadingLayoutId > 0) {
				this.browser.loadingView = this.browser.activity.getLayoutInflater().inflate(loadingLayoutId, this.browser.webView, false);
				this.browser.loadingView.setVisibility(View.VISIBLE);
				this.browser.webView.addView(this.browser.loadingView);
				this.browser.loadingInfo = new SermepaPaymentPage.LoadingInfo(this.browser.loadingView);
			}
		} catch (Exception e) {
			String tag = this.browser.getClass().getSimpleName();
			StringUtils.logError(e, StringUtils.builder("Browser: "), tag);
			Toast.makeText(this.browser.activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		this.browser.activity.setContentView(this.browser.container);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.browser.completed) {
				this.browser.finishWithResult(1);
			} else if (this.browser.failed) {
				this.browser.finishWithResult(-2);
			} else {
				WebView popup = this.browser.popupWebView;
				if (popup != null && popup.getParent() != null) {
					this.browser.popupWebView.loadUrl("javascript:(function() { window.close(); })()");
					return true;
				}
				this.browser.finishWithResult(-1);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
