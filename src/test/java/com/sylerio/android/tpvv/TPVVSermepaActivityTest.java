/*
 * Drives the card payment activity through Robolectric. startPayment launches it with amount,
 * order, merchant and signature extras, and the activity loads an HTML form into its WebView.
 * submitForm replays that form as a real POST to the server that StubServerRule runs. It then
 * hands the URL in the gateway's reply to the activity's own WebViewClient, which is where the
 * activity sets its result code. The tests check that code for an unpaid payment, a paid one and
 * the back key.
 */
package com.sylerio.android.tpvv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sylerio.plaguemanagement.testing.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

/** The card payment screen, started by a caller with the payment extras, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class TPVVSermepaActivityTest {

	/**
	 * The server runs for each test, and only the paid test switches it to answer payments as
	 * paid.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	private static TPVVSermepaActivity startPayment() {
		// The amount is given in currency units as a double, and the encoded parameters are
		// expected to carry it in cents, "1999".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TPVVSermepaActivity.class)
				.putExtra("amount", 19.99).putExtra("order", "0001AB").putExtra("merchant_code", "999008881")
				.putExtra("merchant_terminal", "1").putExtra("currency", "978").putExtra("merchant_transaction_type", "0")
				.putExtra("signature_version", "HMAC_SHA256_V1").putExtra("signature", "c2lnbmF0dXJl");
		// setup takes the activity through create, start and resume, so its WebView has been given
		// the form.
		return Robolectric.buildActivity(TPVVSermepaActivity.class, intent).setup().get();
	}

	/**
	 * Does what the WebView does with the page the screen built: submits its form to the form's
	 * action, and goes where the answer leads through the screen's own WebViewClient.
	 */
	private static void submitForm(TPVVSermepaActivity payment) throws Exception {
		WebView webView = payment.browser.webView;
		// Robolectric records the HTML that the activity passed to loadData.
		String page = shadowOf(webView).getLastLoadData().data;
		Matcher action = Pattern.compile("action='([^']*)'").matcher(page);
		assertTrue(action.find());
		StringBuilder form = new StringBuilder();
		// The pattern expects single-quoted name and value attributes in that order, and inputs
		// written any other way are left out of the post.
		Matcher input = Pattern.compile("name='([^']*)' value='([^']*)'").matcher(page);
		while (input.find()) {
			// Values are URL-encoded because base64 text may hold '+', '/' and '='.
			form.append(form.length() > 0 ? "&" : "").append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2), "UTF-8"));
		}
		HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = post.getInputStream()) {
			in.transferTo(answer);
		}
		// The reply is expected to carry the next address as url=... closed by a single quote.
		Matcher next = Pattern.compile("url=([^']*)'").matcher(answer.toString("UTF-8"));
		assertTrue(next.find());
		// This is the call the WebView would make on navigation, and the activity's handling of it
		// sets the result.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next.group(1));
	}

	@Test
	public void theFormIsPostedAndTheUnpaidGatewayFails() throws Exception {
		TPVVSermepaActivity payment = startPayment();

		String page = shadowOf(payment.browser.webView).getLastLoadData().data;
		Matcher parameters = Pattern.compile("name='Ds_MerchantParameters' value='([^']*)'").matcher(page);
		assertTrue(parameters.find());
		// The merchant parameters field holds base64 JSON, and decoded it must show the extras
		// given at start.
		String json = new String(Base64.decode(parameters.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8);
		assertTrue(json, json.contains("\"DS_MERCHANT_AMOUNT\":\"1999\"") && json.contains("\"DS_MERCHANT_ORDER\":\"0001AB\"")
				&& json.contains("\"DS_MERCHANT_MERCHANTCODE\":\"999008881\""));

		submitForm(payment);

		assertTrue(payment.isFinishing());
		// The activity's codes are -2 after an unpaid payment, -1 after back and 1 after a paid
		// payment.
		assertEquals(-2, shadowOf(payment).getResultCode());
	}

	@Test
	public void backCancels() {
		TPVVSermepaActivity payment = startPayment();

		// The key-down event is sent straight to onKeyDown, as a back press would be.
		payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(-1, shadowOf(payment).getResultCode());
	}

	@Test
	public void aPaidGatewaySucceeds() throws Exception {
		// This static flag makes the server answer payments as paid.
		StubServer.setPaymentsPaid(true);
		TPVVSermepaActivity payment = startPayment();

		submitForm(payment);

		assertEquals(1, shadowOf(payment).getResultCode());
	}
}
