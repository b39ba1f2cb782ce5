/*
 * Shows a payment web page inside an activity. onCreate builds a full-screen frame holding a web
 * view that is wired to the payment page's own view client, chrome client and script bridge, loads
 * a locally built HTML form into it, and adds an optional loading overlay. All view state lives on
 * the browser object rather than on the activity. The back key maps that object's success and
 * failure flags to the values passed to finishWithResult, but first closes an attached popup
 * window if there is one.
 */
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

	/**
	 * The inner class needs an outer instance. A field initializer runs inside the constructor
	 * after super(), so TPVVSermepaActivity.this is already available here.
	 */
	public SermepaPaymentPage browser = new SermepaActivityHost();

	/** The payment page, run by this activity. */
	public class SermepaActivityHost extends SermepaPaymentPage {
		public final TPVVSermepaActivity host = TPVVSermepaActivity.this;

		public SermepaActivityHost() {
			super(TPVVSermepaActivity.this);
		}
	}

	public TPVVSermepaActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing setting, or a null Integer reaching intValue, throws and is swallowed
			// below. Only the exact value 1 turns on autoFillTestCard.
			if (ConfigResources.getConfigInteger(this.browser.activity, "config_tpvv_sermepa_debug").intValue() == 1) {
				this.browser.autoFillTestCard = true;
			}
		} catch (Exception e) {
			// Debug mode stays off when the setting is missing
		}
		// requestWindowFeature only takes effect before setContentView, which is why both features
		// are requested here and the content view is set at the end of onCreate.
		this.browser.activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.browser.activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		this.browser.container = new FrameLayout(this.browser.activity);
		this.browser.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		try {
			// PaymentWebView and the clients are inner classes of the payment page, so they are
			// created through browser.new and share its state.
			this.browser.webView = this.browser.new PaymentWebView(this.browser.activity);
			this.browser.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.browser.webView.setWebViewClient(this.browser.new PaymentWebViewClient());
			this.browser.webView.setWebChromeClient(this.browser.new PaymentChromeClient());
			this.browser.webView.getSettings().setJavaScriptEnabled(true);
			// Scripts in the loaded form reach the bridge object under the global name
			// jsInterface, which is why JavaScript is enabled just above.
			this.browser.webView.addJavascriptInterface(this.browser.new PaymentJsBridge(), "jsInterface");
			this.browser.webView.getSettings().setSupportMultipleWindows(true);
			this.browser.webView.getSettings().setSavePassword(false);
			this.browser.webView.getSettings().setSaveFormData(false);
			this.browser.webView.clearFormData();
			this.browser.webView.loadData(this.browser.buildPaymentForm(), "text/html", "utf-8");
			this.browser.container.addView(this.browser.webView);
			// Optional loading overlay provided by the hosting app
			int loadingLayoutId = this.browser.activity.getResources().getIdentifier("tpvv_web_loading_info", "layout", this.browser.activity.getPackageName());
			// getIdentifier returns 0 when the host app defines no such layout, so the overlay is
			// skipped and the page shows without it.
			if (loadingLayoutId > 0) {
				// The web view is passed only to supply layout params; attachToRoot is false, so
				// the overlay is added explicitly on the next lines.
				this.browser.watchedView = this.browser.activity.getLayoutInflater().inflate(loadingLayoutId, this.browser.webView, false);
				this.browser.watchedView.setVisibility(View.VISIBLE);
				this.browser.webView.addView(this.browser.watchedView);
				this.browser.hideHandler = new SermepaPaymentPage.ViewHideHandler(this.browser.watchedView);
			}
		} catch (Exception e) {
			// On any setup failure the error is logged and shown as a toast. The frame is still
			// set as content, possibly without a web view.
			String tag = this.browser.getClass().getSimpleName();
			StringUtils.logError(e, StringUtils.builder("Browser: "), tag);
			Toast.makeText(this.browser.activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		this.browser.activity.setContentView(this.browser.container);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.browser.paymentSucceeded) {
				this.browser.finishWithResult(1);
			} else if (this.browser.paymentFailed) {
				this.browser.finishWithResult(-2);
			} else {
				WebView popup = this.browser.popupWebView;
				// A popup counts as open only while it is attached to a parent. Its window.close()
				// runs and the key is consumed without finishing the activity.
				if (popup != null && popup.getParent() != null) {
					this.browser.popupWebView.loadUrl("javascript:(function() { window.close(); })()");
					return true;
				}
				this.browser.finishWithResult(-1);
			}
			return true;
		}
		// Keys other than back keep the default behaviour.
		return super.onKeyDown(keyCode, event);
	}

}
