/*
 * Part of the stand-in for the app's back-end server (not the real server): a plain stand-in for
 * the card payment gateway, a billing service that is not rebuilt. It takes the posted payment form
 * and answers UNPAID: a page that leads to the failure return URL (DS_MERCHANT_URLKO). Only a
 * test's own call to StubServer.setPaymentsPaid(true) makes it lead to DS_MERCHANT_URLOK instead.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import stubs.server.StubServer.Call;
import stubs.server.StubServer.HttpError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class PaymentPage {
    private PaymentPage() {
    }

    static void handle(Call c) throws IOException {
        if (!c.method.equals("POST")) throw new HttpError(405, "POST the payment form");
        Map<String, String> form = Call.parseForm(new String(c.body, StandardCharsets.UTF_8), false);
        // Ds_Signature is only checked for being present and is never verified against the
        // parameters, unlike the real gateway, which rejects a bad signature; no card details are
        // asked for before the redirect either.
        for (String field : new String[]{"Ds_SignatureVersion", "Ds_MerchantParameters", "Ds_Signature"})
            if (form.get(field) == null || form.get(field).isEmpty()) throw new HttpError(400, "Missing " + field);
        JsonNode params;
        try {
            String json = new String(Base64.getMimeDecoder().decode(form.get("Ds_MerchantParameters")), StandardCharsets.UTF_8);
            params = StubServer.JSON.readTree(json);
        } catch (IllegalArgumentException | IOException e) {
            throw new HttpError(400, "Payment not made: Ds_MerchantParameters is not Base64 JSON");
        }
        boolean paid = StubServer.paymentsPaid();
        String target = params.path(paid ? "DS_MERCHANT_URLOK" : "DS_MERCHANT_URLKO").asText("");
        if (target.isEmpty()) throw new HttpError(400, "No return URL in Ds_MerchantParameters");
        String url = target.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;");
        String html = "<html><head><meta http-equiv='refresh' content='0;url=" + url + "'></head><body>"
                + "<p>" + (paid ? "Payment accepted" : "Payment not made") + " (stand-in payment page).</p>"
                + "<a href='" + url + "'>Continue</a></body></html>";
        c.send(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
