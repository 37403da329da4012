/*
 * OkHttp interceptor that adds a signed "Dupest" Authorization header to some requests. POSTs
 * whose path has a segment containing "store" or "customer" are signed in that scope, GETs to the
 * customer purchases or info endpoints are signed as customer, and every other request passes on
 * unchanged. The signature is an HMAC over the scope, the timestamp, the method, the path relative
 * to the base URL and a hash of the body. The customer identity and secret come from the
 * DataManager ids that RepositorySharedPreferences saves, and the current request sits in a
 * ThreadLocal so the helpers can read it.
 */
package com.welnebex.digitalpublishingguide.helpers.retrofit;

import android.text.TextUtils;

import com.welnebex.digitalpublishingguide.base.Config;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.utils.CryptoUtils;
import com.welnebex.digitalpublishingguide.utils.PresspadVariablesUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

class AuthInterceptor implements Interceptor {

    private static final String POST_KEY = "POST";
    private static final String GET_KEY = "GET";
    private static final String STORE_TOKEN = "store";
    private static final String CUSTOMER_TOKEN = "customer";
    /**
     * Placeholders in order: scope, identity, timestamp as a long, signature.
     */
    private static final String DUPEST_AUTH_FORM = "Dupest scope=\"%s\", identity=\"%s\", timestamp=\"%d\", signature=\"%s\"";
    /**
     * Appended to the device id before hashing to form the customer secret.
     */
    private static final String KEY_PRESSPOLI = PresspadVariablesUtils.getPresspoli();
    // One per thread: the client runs requests on several threads at once through this instance.
    private final ThreadLocal<Request> request = new ThreadLocal<>();
    /**
     * The same field fills both the header and the signed base string, so the server can rebuild
     * the string from the header.
     */
    private long timestamp = System.currentTimeMillis();

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Stored so createEncodedSignature and getBody can read the request without receiving the
        // chain.
        request.set(chain.request());
        String dupestAuth = "";
        // The first path segment naming a store or a customer decides the signing scope
        if (chain.request().method().equals(POST_KEY)) {
            // Matching uses contains, so a segment such as "customers" counts. For segments
            // ["api","customer","store"] the customer scope wins because it comes first.
            for (String segment : chain.request().url().pathSegments()) {
                if (segment.contains(STORE_TOKEN)) {
                    dupestAuth = getStoreDupestAuth(POST_KEY);
                    break;
                } else if (segment.contains(CUSTOMER_TOKEN)) {
                    dupestAuth = getCustomerDupestAuth(POST_KEY);
                    break;
                }
            }
        } else if (chain.request().method().equals(GET_KEY) && isSpecialGet(chain)){
            dupestAuth = getCustomerDupestAuth(GET_KEY);
        }

        if (TextUtils.isEmpty(dupestAuth)) {
            return chain.proceed(request.get());
        } else {
            return chain.proceed(request.get().newBuilder().header("Authorization", dupestAuth).build());
        }
    }

    private boolean isSpecialGet(Chain chain) {
        String url = chain.request().url().toString();

        // The purchases path matches anywhere in the URL, but info only at the very end, so a
        // query string after "/customer/info" stops the match.
        return url.contains("/customer/purchases") || url.endsWith("/customer/info");
    }

    public String getStoreDupestAuth(String methodType) {
        return getDupest(STORE_TOKEN, "YOUR_STORE_API_KEY", Config.STORE_SECRET, methodType);
    }

    public String getCustomerDupestAuth(String methodType) {
        // The customer id and device id must already be set in DataManager, or the header carries
        // null values and a hash of "null" plus the key.
        return getDupest(CUSTOMER_TOKEN, DataManager.customerId,
                CryptoUtils.SHA1(DataManager.deviceId + KEY_PRESSPOLI), methodType);
    }

    public String getDupest(String scope, String identity, String secret, String methodType){
        String signature = createEncodedSignature(secret, scope, methodType);

        return String.format(DUPEST_AUTH_FORM,
                scope, identity, this.timestamp, signature);
    }

    // HMAC-SHA256 over scope, timestamp, method, encoded path and SHA1 of the body
    private String createEncodedSignature(String secret, String scope, String methodType) {
        String body = getBody();
        // Only the part after Config.BASE_URL is signed; if the URL does not start with it, the
        // full URL is encoded.
        String encodedUrl = CryptoUtils.percentEncode(request.get().url().toString().replace(Config.BASE_URL, ""));
        String baseString;

        // With no body the base string still ends in "&", e.g. "customer&<ts>&GET&<encodedPath>&".
        if (body != null && !body.isEmpty() && !body.equals("")) {
            String shaPayload = CryptoUtils.SHA1(body);

            baseString = scope + "&" + this.timestamp + "&"
                    + methodType + "&" + encodedUrl + "&" + shaPayload;
        } else {
            baseString = scope + "&" + this.timestamp + "&"
                    + methodType + "&" + encodedUrl + "&";
        }

        // Stays null if either crypto exception is caught.
        String signature = null;

        try {
            signature = CryptoUtils.encodeIntoHmacSHA256(secret, baseString);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return signature;
    }

    public String getBody() {
        String body = "";
        try {
            // Writes the body into an okio Buffer and reads it back as UTF-8; a missing body or an
            // IOException leaves the empty string.
            Request copy = request.get().newBuilder().build();
            Buffer buffer = new Buffer();
            if (copy.body() != null) {
                copy.body().writeTo(buffer);
                body = buffer.readUtf8();
            }
        } catch (IOException e) {
        }

        return body;
    }
}
