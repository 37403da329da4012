package com.welnebex.digitalpublishingguide.base;

/**
 * Build-wide constants. BASE_URL is read from the "backend.url" system property, so a test run can
 * point the app at the stub server on this machine.
 */
public class Config {

    /**
     * Must end with "/" and be spelt exactly as OkHttp's HttpUrl.toString() prints it (lower-case
     * host, no default port), because AuthInterceptor strips this prefix from every request URL
     * before signing it.
     */
    public static final String BASE_URL = System.getProperty("backend.url", "http://localhost:8080/");

    /**
     * HMAC secret of store-scope signatures.
     */
    public static final String STORE_SECRET = "YOUR_STORE_SECRET";

    /**
     * Password of the downloaded PDF files.
     */
    public static final String PDF_PASS = "YOUR_PDF_PASSWORD";
}
