/*
 * Checks that AuthInterceptor signs two requests running through it at the same time without
 * either one picking up the other's data. Two latches force the order: the first request's thread
 * parks when its chain is asked for the request a second time, the second request is signed and
 * sent on the test thread, and only then does the first continue. The chain is a dynamic proxy
 * that records each request passed to proceed, so the test can compare what went out with what
 * came in.
 */
package com.welnebex.digitalpublishingguide.helpers.retrofit;

import static org.junit.Assert.assertEquals;

import com.welnebex.digitalpublishingguide.AppTestSupport;
import com.welnebex.digitalpublishingguide.base.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class AuthInterceptorTest {

    @Test
    public void twoRequestsSignedAtOnceEachGoOutAsThemselves() throws Exception {
        // Config.BASE_URL is read once per JVM: it follows the backend as in every other test
        AppTestSupport.startBackend();
        AuthInterceptor interceptor = new AuthInterceptor();
        Request first = post("customer/purchases", "{\"purchases\":[]}");
        Request second = post("customer/promocodes", "code=SPRING");
        // A copy-on-write list, because both threads add to it concurrently.
        List<Request> sent = new CopyOnWriteArrayList<>();
        CountDownLatch firstStarted = new CountDownLatch(1);
        CountDownLatch secondSent = new CountDownLatch(1);

        // The first request's thread is held inside its signing while the second one is signed
        Thread thread = new Thread(() -> {
            try {
                interceptor.intercept(chain(first, sent, () -> {
                    firstStarted.countDown();
                    try {
                        secondSent.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // Blocks until the first thread is parked inside its signing, so the second intercept
        // below really overlaps it.
        firstStarted.await();
        interceptor.intercept(chain(second, sent, () -> { }));
        // Released only after the second request has been sent, which fixes the order in sent: the
        // second request first, then the first.
        secondSent.countDown();
        thread.join();

        // Each sent request keeps its own URL, so neither signing picked up the other request.
        assertEquals(second.url(), sent.get(0).url());
        assertEquals(first.url(), sent.get(1).url());
        // Signed as if it had been alone
        interceptor.intercept(chain(first, sent, () -> { }));
        assertEquals(sent.get(2).header("Authorization"), sent.get(1).header("Authorization"));
    }

    private static Request post(String path, String body) {
        // Built on Config.BASE_URL, so the URLs match the backend started in the test; both bodies
        // are sent as application/json.
        return new Request.Builder().url(Config.BASE_URL + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
    }

    /** A chain that hands out the request, runs onSecondRead when it is asked for it again, and keeps what proceeds. */
    private static Interceptor.Chain chain(Request request, List<Request> sent, Runnable onSecondRead) {
        // An array so the lambda can count reads; the second read runs onSecondRead, which is
        // where an interceptor that asks for the request twice gets held.
        int[] reads = {0};
        return (Interceptor.Chain) Proxy.newProxyInstance(Interceptor.Chain.class.getClassLoader(),
                new Class<?>[]{Interceptor.Chain.class}, (proxy, method, args) -> {
                    if (method.getName().equals("request")) {
                        if (++reads[0] == 2) onSecondRead.run();
                        return request;
                    }
                    // Every other method, including proceed, returns null, which the test never
                    // uses.
                    if (method.getName().equals("proceed")) sent.add((Request) args[0]);
                    return null;
                });
    }
}
