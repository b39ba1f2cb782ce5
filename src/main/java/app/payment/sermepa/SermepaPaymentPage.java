/*
 * Runs a card payment inside a WebView and ends the host activity with a result code.
 * buildPaymentForm turns the launching intent's extras into an HTML form that posts itself on
 * load. The nested clients then watch each page that follows: a redirect to the fixed OK or KO URL
 * finishes with 1 or -2, and an SSL error also finishes with -2. After every page load the page's
 * HTML goes to PaymentJsBridge, which sets paymentSucceeded or paymentFailed or asks hideHandler
 * to hide watchedView. The activity, container, watchedView and hideHandler fields are shared by
 * all the nested classes.
 */
package app.payment.sermepa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sylerio.android.tpvv.TPVVSermepaActivity.SermepaActivityHost;

import app.config.ConfigResources;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public abstract class SermepaPaymentPage {
	/**
	 * Forwards load progress to the host activity and puts windows the page opens into a second
	 * WebView laid over the container.
	 */
	public class PaymentChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			/* Activities and WebViews measure progress with different scales.
             * The progress meter will measure 0 - 10000 */
			// The page is always run by the payment activity host
			((SermepaActivityHost) SermepaPaymentPage.this).host.setProgress(progress * 100);
			
			// For example, progress 40 becomes 4000 on the 0-10000 scale and leaves the bars
			// shown. At 100 the page has fully loaded, so both the determinate and the
			// indeterminate bars are hidden.
			if ( progress == 100 ) {
				((SermepaActivityHost) SermepaPaymentPage.this).host.setProgressBarIndeterminateVisibility (false);
				((SermepaActivityHost) SermepaPaymentPage.this).host.setProgressBarVisibility (false);
			}
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
		{
			// The popup is given JavaScript and this same chrome client, so its progress and any
			// popups it opens are handled the same way. Only the latest popup is kept in
			// popupWebView.
			popupWebView = new WebView(activity);
			popupWebView.getSettings().setJavaScriptEnabled(true);
			popupWebView.setWebChromeClient(this);
			popupWebView.setWebViewClient(new WebViewClient());
			// -1 is MATCH_PARENT, so the popup fills the container and covers the payment page.
			popupWebView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			container.addView(popupWebView);
			((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
			resultMsg.sendToTarget();
			return true;
		}
		
		@Override
		public void onCloseWindow(WebView window)
		{
			// Only the tracked popup is removed, and a close request for any other window is
			// ignored.
			if ( window == popupWebView ) {
				container.removeView(popupWebView);
			}
		}
	}
	
	/**
	 * Called from page JavaScript through the object the page sees as window.jsInterface.
	 * JavascriptInterface methods run on a WebView thread rather than the UI thread, so visibility
	 * changes are posted to hideHandler instead of being made directly.
	 */
	public class PaymentJsBridge {
		@android.webkit.JavascriptInterface
		public void checkHTML(String data) {
			// If the page mentions only the OK URL, the payment is marked as succeeded. If it
			// mentions only the KO URL, the payment is marked as failed and watchedView is hidden.
			// A page with both URLs or with neither falls through to the last branch.
			if ( (data.contains("https://example/URL_OK")) && (!data.contains("https://example/URL_KO")) ) {
				paymentSucceeded = true;
			} else if ( (!data.contains("https://example/URL_OK")) && (data.contains("https://example/URL_KO")) ) {
				paymentFailed = true;
				
				if ( (watchedView != null) && (watchedView.getVisibility() == View.VISIBLE) ) {
					hideHandler.sendEmptyMessage(ViewAction.HIDE_VIEW.ordinal());
				}
			} else if ( (!data.contains("Ds_MerchantParameters")) && (watchedView != null) && (watchedView.getVisibility() == View.VISIBLE) && (hideHandler != null) ) {
				// The form from buildPaymentForm contains Ds_MerchantParameters, so watchedView
				// stays visible while that form submits. Any later page without that name hides
				// it.
				hideHandler.sendEmptyMessage(ViewAction.HIDE_VIEW.ordinal());
			}
		}
	}
	
	// Messages handled by the view's hide handler
	public enum ViewAction {
		/**
		 * Sent as its ordinal in Message.what.
		 */
		HIDE_VIEW
	}
	
	// Hides a view
	public static class ViewHideHandler extends Handler {
		public View view = null;
		
		public ViewHideHandler(View aView) {
			view = aView;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored. INVISIBLE keeps the view's layout space, unlike
			// GONE.
			if ( msg.what == ViewAction.HIDE_VIEW.ordinal() ) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public class PaymentWebView extends WebView {
		
		public PaymentWebView(Context context) {
			super(context);
		}	
	}
	
	/**
	 * Catches navigation to the two result URLs, sends each loaded page to the JavaScript bridge,
	 * and answers HTTP auth and SSL error callbacks.
	 */
	public class PaymentWebViewClient extends WebViewClient {
		
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These are the URLs buildPaymentForm writes into DS_MERCHANT_URLKO and
			// DS_MERCHANT_URLOK. Returning true stops the WebView from loading them, while any
			// other URL returns false and loads normally.
			if ( url.startsWith("https://example/URL_KO") ) {
				finishWithResult(-2);
				return true;
			} else if ( url.startsWith("https://example/URL_OK") ) {
				finishWithResult(1);
				return true;
			} else {
				return false;
			}
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Passes the html element's inner markup, wrapped in head tags, to checkHTML. This
			// needs JavaScript enabled on webView and a PaymentJsBridge registered under the name
			// jsInterface.
			if ( webView != null ) {
				webView.loadUrl("javascript:window.jsInterface.checkHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			
			// When enabled, fixed values are put into the card number, expiry month and year, and
			// CVV fields. Each field is checked for first, so pages that lack it are left alone.
			if ( autoFillTestCard ) {
				view.loadUrl(
	                "javascript:(function() { "
	                +  "if (document.getElementsByName('Sis_Tarjeta_CVV2')) {"
	                +   "if (document.getElementsByName('Sis_Numero_Tarjeta') && document.getElementsByName('Sis_Numero_Tarjeta').length){"
	                +           "document.getElementsByName('Sis_Numero_Tarjeta')[0].value='4548812049400004';"
	                +   "}"
	                +   "if (document.getElementsByName('Sis_Caducidad_Tarjeta_Mes') && document.getElementsByName('Sis_Caducidad_Tarjeta_Mes').length) {"
	                +     "document.getElementsByName('Sis_Caducidad_Tarjeta_Mes')[0].value='12';"
	                +   "}"
	                +   "if (document.getElementById('selectPagosNewMesCaducidad')) {"
	                +     "document.getElementById('selectPagosNewMesCaducidad').value='12';"
	                +   "}"
	                +    "if (document.getElementsByName('Sis_Caducidad_Tarjeta_Anno') && document.getElementsByName('Sis_Caducidad_Tarjeta_Anno').length) {"
	                +           "document.getElementsByName('Sis_Caducidad_Tarjeta_Anno')[0].value='20'; "
	                +    "}"
	                +   "if (document.getElementById('selectPagosNewAnioCaducidad')) {"
	                +     "document.getElementById('selectPagosNewAnioCaducidad').value='20';"
	                +   "}"
	                +    "if (document.getElementsByName('Sis_Tarjeta_CVV2') && document.getElementsByName('Sis_Tarjeta_CVV2').length) {"
	                +           "document.getElementsByName('Sis_Tarjeta_CVV2')[0].value='123';"
	                +    "}"
	                +   "}"
	                + "})()");
			}
		}
		
		@Override
		public void onPageStarted(WebView view, java.lang.String url, android.graphics.Bitmap favicon) {
		}
		
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Credentials are given only when both the challenge host, with any port suffix
			// removed, and the realm match the configured values. In every other case the handler
			// is not answered here.
			if ( (host != null) && (realm != null) ) {
				String configuredHost = ConfigResources.getConfigString(activity, "config_tpvv_sermepa_host");
				String configuredRealm = ConfigResources.getConfigString(activity, "config_tpvv_sermepa_realm");
				
				// For example, "h:8443" splits to "h", which is compared with
				// config_tpvv_sermepa_host.
				String[] parts = host.split(":");
				if ( parts[0].equals(configuredHost) && realm.equals(configuredRealm) ) {
					handler.proceed(ConfigResources.getConfigString(activity, "config_tpvv_sermepa_user"),
							ConfigResources.getConfigString(activity, "config_tpvv_sermepa_password"));
				}
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The default WebViewClient handling cancels the load, and the activity then finishes
			// with -2, the same code as a KO redirect.
			super.onReceivedSslError(view, handler, error);
			
			// Finish with error result
			finishWithResult(-2);
		}
	}
	
	
	public Activity activity = null;
	public PaymentWebView webView = null;
	public FrameLayout container;
	public WebView popupWebView;
	
	/**
	 * Written only by PaymentJsBridge, and no shown code sets either flag back to false once it is
	 * true.
	 */
	public boolean paymentSucceeded = false;
	public boolean paymentFailed = false;
	
	/**
	 * Turns on the card auto-fill script in onPageFinished.
	 */
	public boolean autoFillTestCard = false;
	
	/**
	 * checkHTML reads this view's visibility to decide whether to send a hide message, so
	 * hideHandler should wrap this same view.
	 */
	public View watchedView = null;
	public ViewHideHandler hideHandler = null;
	
	/**
	 * paymentSucceeded is already false from its initializer. webView, container, watchedView and
	 * hideHandler are left for the creator to set.
	 */
	public SermepaPaymentPage(Activity pageActivity) {
		activity = pageActivity;
		paymentSucceeded = false;
	}

	/**
	 * Reads the launching intent's extras and builds the merchant parameters as a JSON string. It
	 * Base64-encodes that string and places it, with the signature version and signature passed in
	 * unchanged, into a form aimed at config_tpvv_sermepa_url.
	 */
	public final String buildPaymentForm() {
		try {
			// get parameters from the launching intent
			Bundle tpvvBundle = activity.getIntent().getExtras();
			
			String charset = tpvvBundle.getString("charset");
			if ( charset == null ) charset = "UTF-8";
			final double amountd = tpvvBundle.getDouble("amount");
			// The amount is sent in cents. For example, 12.5 becomes 1250.0, which rounds to
			// "1250". A missing amount extra reads as 0.0 and gives "0".
			final String amount = Integer.toString((int) Math.round(amountd*100.0));
			// The order extra is required, since a missing one makes trim throw and rethrow passes
			// that exception up.
			String orderId = tpvvBundle.getString("order").trim();
			String url_callbackUrl;
			// An explicit url_callback extra wins over the configured default, even when its value
			// is null.
			if (tpvvBundle.containsKey("url_callback")){
				url_callbackUrl = tpvvBundle.getString("url_callback");
			} else {
				url_callbackUrl = ConfigResources.getConfigString(activity, "config_tpvv_sermepa_url_callback");
			}
			String signature_version = tpvvBundle.getString("signature_version");
			String signature = tpvvBundle.getString("signature");
			// The JSON is built by joining strings. Optional keys appear only when their extra is
			// present, while URLKO, URLOK, AMOUNT, ORDER and MERCHANTURL are always written.
			String merchantParameters = "{";
			if (tpvvBundle.containsKey("merchant_code")){
				merchantParameters += "\"DS_MERCHANT_MERCHANTCODE\":\"" + tpvvBundle.getString("merchant_code") + "\"";
			}
			if (tpvvBundle.containsKey("merchant_terminal")){
				merchantParameters += ",\"DS_MERCHANT_TERMINAL\":\"" + tpvvBundle.getString("merchant_terminal") + "\"";
			}
			if (tpvvBundle.containsKey("currency")){
				merchantParameters += ",\"DS_MERCHANT_CURRENCY\":\"" + tpvvBundle.getString("currency") + "\"";
			}
			merchantParameters += ",\"DS_MERCHANT_URLKO\":\"" + "https://example/URL_KO\"";
			merchantParameters += ",\"DS_MERCHANT_URLOK\":\"" + "https://example/URL_OK\"";
			merchantParameters += ",\"DS_MERCHANT_AMOUNT\":\"" + amount + "\"";
			// Only the order id is URL-encoded, using the charset extra or UTF-8. An unknown
			// charset name throws UnsupportedEncodingException.
			merchantParameters += ",\"DS_MERCHANT_ORDER\":\"" + URLEncoder.encode(orderId, charset) + "\"";
			if (tpvvBundle.containsKey("merchant_transaction_type")){
				merchantParameters += ",\"DS_MERCHANT_TRANSACTIONTYPE\":\"" + tpvvBundle.getString("merchant_transaction_type") + "\"";
			}
			merchantParameters += ",\"DS_MERCHANT_MERCHANTURL\":\"" + url_callbackUrl + "\"";
			merchantParameters += "}";
				
			String form = "<html><head>";
			form += "</head>";
			// The onload handler submits form1 as soon as the HTML is rendered, so the WebView
			// goes straight on to the gateway.
			form += "<body onload='form1.submit()'>";
			form += "<form id='form1' action='" + ConfigResources.getConfigString(activity, "config_tpvv_sermepa_url") + "' method='POST'>";
			// set signature version
			form += "<input type='hidden' name='Ds_SignatureVersion' value='" + signature_version + "'/>";
			// set merchant parameters, sent as Base64 encoded JSON
			form += "<input type='hidden' name='Ds_MerchantParameters' value='" + new String(Base64.encode(merchantParameters.getBytes(), Base64.NO_WRAP)) + "'>";
			// set signature
			form += "<input type='hidden' name='Ds_Signature' value='" + signature + "'/>";

			form += "</form>";
			form += "</body>";
			form += "</html>";
			
			return form;

		} catch (Throwable e) {
			// rethrow throws the original throwable unchanged, checked ones included, and never
			// returns normally. The throw keyword only gives the method a statement that ends it.
			throw rethrow(e);
		}
	}
	

	/**
	 * The result intent carries no extras, so the outcome is carried only by the code: 1 for OK,
	 * and -2 for KO or an SSL error.
	 */
	public final void finishWithResult(int code) {
		Intent intent = new Intent();

		activity.setResult(code, intent);
		activity.finish();
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is erased at runtime, so the cast never fails and any Throwable escapes without being
		// wrapped.
		throw (T) thrown;
	}
}
