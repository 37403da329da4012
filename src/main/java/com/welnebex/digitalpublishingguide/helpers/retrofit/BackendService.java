package com.welnebex.digitalpublishingguide.helpers.retrofit;

import com.welnebex.digitalpublishingguide.model.issues.download_info.DownloadMagazine;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.promocode.DownloadedPromocode;
import com.welnebex.digitalpublishingguide.model.purchases.PurchaseBody;
import com.welnebex.digitalpublishingguide.model.purchases.UserPurchases;
import com.welnebex.digitalpublishingguide.model.registration.ExistingUserValidation;
import com.welnebex.digitalpublishingguide.model.registration.UserRegistered;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.DownloadedStoreSubscriptions;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend API, relative to Config.BASE_URL. The app id and the API key travel in headers, so
 * they never become path segments that AuthInterceptor could mistake for a scope.
 *
 * <pre>
 * method                    HTTP  path                          signed (AuthInterceptor)
 * getStoreInfo              GET   store                         no
 * getStoreIssues            GET   store/issues[?offset=n]       no
 * getStoreSubscriptions     GET   store/subscriptions           no
 * getCustomersPurchases     GET   customer/purchases            customer ("/customer/purchases")
 * checkExistingCustomer     GET   customer/info                 customer (ends with "/customer/info")
 * consumePurchases          POST  customer/purchases            customer, JSON {"purchases": [...]}
 * downloadPreviewInfo       POST  customer/issues/{id}/preview  customer, empty body
 * downloadFullMagazineInfo  POST  customer/issues/{id}/full     customer, empty body
 * postPromocode             POST  customer/promocodes           customer, form code
 * postNewCustomer           POST  store/customers               store, form device_id, platform_type
 * migrateCustomer           POST  store/customers/migrate       store, form device_id, platform_type, customer_id
 * postCustomersPushToken    POST  customer/push_token           customer, form push_token
 * </pre>
 * Headers: X-App-Id on the app-id methods, X-Api-Key on the last three. Download info is a POST
 * so that it is signed with the customer's identity: the server answers for that customer only.
 * Registration uses a "store" segment first, since no customer id exists yet.
 */
public interface BackendService {

    String APP_ID_HEADER = "X-App-Id";
    String API_KEY_HEADER = "X-Api-Key";

    @GET("store")
    Single<StoreInfo> getStoreInfo(@Header(APP_ID_HEADER) String appId);

    @GET("store/issues")
    Single<ShopIssuesInfo> getStoreIssues(@Header(APP_ID_HEADER) String appId,
                                          @Query("offset") int pageOffset);

    @GET("store/issues")
    Single<ShopIssuesInfo> getStoreIssues(@Header(APP_ID_HEADER) String appId);

    @GET("store/subscriptions")
    Single<DownloadedStoreSubscriptions> getStoreSubscriptions(@Header(APP_ID_HEADER) String appId);

    @GET("customer/purchases")
    Single<UserPurchases> getCustomersPurchases(@Header(APP_ID_HEADER) String appId);

    @GET("customer/info")
    Single<ExistingUserValidation> checkExistingCustomer(@Header(APP_ID_HEADER) String appId);

    @POST("customer/purchases")
    Single<UserPurchases> consumePurchases(@Header(APP_ID_HEADER) String appId,
                                           @Body PurchaseBody body);

    @POST("customer/issues/{issue_id}/preview")
    Single<DownloadMagazine> downloadPreviewInfo(@Header(APP_ID_HEADER) String appId,
                                                 @Path("issue_id") String issueId);

    @POST("customer/issues/{issue_id}/full")
    Single<DownloadMagazine> downloadFullMagazineInfo(@Header(APP_ID_HEADER) String appId,
                                                      @Path("issue_id") String issueId);

    @FormUrlEncoded
    @POST("customer/promocodes")
    Single<DownloadedPromocode> postPromocode(@Header(APP_ID_HEADER) String appId,
                                              @Field("code") String code);

    @FormUrlEncoded
    @POST("store/customers/migrate")
    Single<UserRegistered> migrateCustomer(@Header(API_KEY_HEADER) String apiKey,
                                           @Field("device_id") String deviceId,
                                           @Field("platform_type") String platformType,
                                           @Field("customer_id") String storedCustomerId);

    @FormUrlEncoded
    @POST("store/customers")
    Single<UserRegistered> postNewCustomer(@Header(API_KEY_HEADER) String apiKey,
                                           @Field("device_id") String deviceId,
                                           @Field("platform_type") String platformType);

    @FormUrlEncoded
    @POST("customer/push_token")
    Single<ResponseBody> postCustomersPushToken(@Header(API_KEY_HEADER) String apiKey,
                                                @Field("push_token") String pushToken);
}
