/*
 * Declares the client's HTTP endpoints for Retrofit to turn into calls. Methods whose last
 * parameter is a Callback return void and deliver the parsed response asynchronously. Methods that
 * return a response type run synchronously and block the calling thread, so they belong off the
 * Android main thread. Several endpoints exist in both forms. @Path arguments fill placeholders in
 * the path, @Query arguments are appended to the URL, and @Field or @Body arguments make up the
 * request body; the two nested classes are body payloads.
 */
package com.zenvivex.patephone.infrastructure.api;

import android.support.annotation.Keep;

import com.zenvivex.patephone.infrastructure.models.AuthorResponse;
import com.zenvivex.patephone.infrastructure.models.BannersResponse;
import com.zenvivex.patephone.infrastructure.models.BookResponse;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.infrastructure.models.CollectionResponse;
import com.zenvivex.patephone.infrastructure.models.CollectionsResponse;
import com.zenvivex.patephone.infrastructure.models.EditorsChoiceResponse;
import com.zenvivex.patephone.infrastructure.models.GenresResponse;
import com.zenvivex.patephone.infrastructure.models.PlaylistResponse;
import com.zenvivex.patephone.infrastructure.models.ProfileResponse;
import com.zenvivex.patephone.infrastructure.models.RemoteResponse;
import com.zenvivex.patephone.infrastructure.models.SalesResponse;
import com.zenvivex.patephone.infrastructure.models.SearchAuthorsResponse;
import com.zenvivex.patephone.infrastructure.models.SubscriptionStatusResponse;
import com.zenvivex.patephone.infrastructure.models.SubscriptionsResponse;
import com.zenvivex.patephone.infrastructure.models.UserResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

@Keep
public interface ApiService {

    @GET("/client-api/newandworthy/banner")
    void getBanners(
            final Callback<BannersResponse> callback
    );

    /**
     * The playlist name fills {playlist}, e.g. "fav" gives /client-api/playlist/fav/products.
     */
    @GET("/client-api/playlist/{playlist}/products")
    void getBooks(
            @Path("playlist") final String playlist,
            final Callback<PlaylistResponse> playlistResponseCallback
    );

    /**
     * Both stats endpoints send a whole list of StatsRecord in one request, serialized as the body
     * by the adapter's converter.
     */
    @POST("/client-api/stat/writeDuration/bulk")
    void sendStats(
            @Body final List<StatsRecord> records,
            final Callback<RemoteResponse> responseCallback
    );

    @POST("/client-api/ad/stat/bulk")
    void sendAdStats(
            @Body final List<StatsRecord> records,
            final Callback<RemoteResponse> responseCallback
    );

    @FormUrlEncoded
    @POST("/client-api/ad/track")
    void sendAdTrack(
            @Field("provider") final String provider,
            @Field("adType") final String adType,
            @Field("click") final boolean click,
            @Field("duration") final double duration,
            final Callback<RemoteResponse> responseCallback
    );

    /**
     * Same request as the overload above, but blocking: it returns the parsed RemoteResponse, or
     * throws RetrofitError if the call fails.
     */
    @FormUrlEncoded
    @POST("/client-api/ad/track")
    RemoteResponse sendAdTrack(
            @Field("provider") final String provider,
            @Field("adType") final String adType,
            @Field("click") final boolean click,
            @Field("duration") final double duration
    );

    @FormUrlEncoded
    @POST("/client-api/feedback/post")
    void sendFeedback(
            @Field("email") final String email,
            @Field("message") final String message,
            final Callback<RemoteResponse> callback
    );

    @GET("/client-api/ad/token")
    void getAdToken(
            final Callback<RemoteResponse> responseCallback
    );

    /**
     * Blocking twin of getAdToken(Callback), meant for a background thread.
     */
    @GET("/client-api/ad/token")
    RemoteResponse getAdToken();

    /**
     * The list lets one request carry several purchases, each a data string paired with its
     * signature.
     */
    @POST("/client-api/inapp/sync/play")
    void buyProducts(
            @Body final List<BuySubscriptionRequest> request,
            final Callback<SubscriptionStatusResponse> responseCallback);

    /**
     * {playlist} and {id} are matched by name, not by parameter order. So bookId 42 with "fav"
     * gives /client-api/playlist/fav/add/42, and the payload string is still sent as the body.
     */
    @POST("/client-api/playlist/{playlist}/add/{id}")
    void addToPlaylist(
            @Path("id") final int bookId,
            @Path("playlist") final String playListName,
            @Body final String payload,
            final Callback<RemoteResponse> responseCallback
    );

    /**
     * Blocking overload; the callback overload below requests the same URL.
     */
    @GET("/client-api/books/{id}")
    BookResponse getBook(
            @Path("id") final int bookId
    );

    @GET("/client-api/books/{id}")
    void getBook(
            @Path("id") final int bookId,
            final Callback<BookResponse> responseCallback
    );

    /**
     * Uses HTTP DELETE with no body; its path parameters mirror addToPlaylist.
     */
    @DELETE("/client-api/playlist/{playlist}/remove/{id}")
    void removeFromPlaylist(
            @Path("id") final int bookId,
            @Path("playlist") final String playlistName,
            final Callback<RemoteResponse> responseCallback
    );

    @GET("/client-api/books/{id}/recommendations")
    void getRecommendationsForBook(
            @Path("id") final long id,
            final Callback<BooksResponse> booksResponseCallback
    );

    @GET("/client-api/collections/recent")
    void getRecentCollections(
            final Callback<CollectionsResponse> collectionsResponseCallback
    );

    @GET("/client-api/collections")
    void getCollections(
            final Callback<CollectionsResponse> collectionsResponseCallback
    );

    /**
     * Paged by the p query value, e.g. id 7 and page 2 give /client-api/collections/7/books?p=2.
     */
    @GET("/client-api/collections/{id}/books")
    void getBooksInCollection(
            @Path("id") final long id,
            @Query("p") final int page,
            final Callback<BooksResponse> booksResponseCallback
    );

    @GET("/client-api/collections/{id}")
    void getCollection(
            @Path("id") final long collectionId,
            final Callback<CollectionResponse> collectionResponseCallback
    );

    @GET("/client-api/author/{id}")
    AuthorResponse getAuthor(
            @Path("id") final long authorId
    );

    @GET("/client-api/author/{id}/books")
    void getAuthorBooks(
            @Path("id") final long authorId,
            @Query("p") final int page,
            final Callback<BooksResponse> booksResponseCallback
    );

    @GET("/client-api/books/editorschoice")
    void getEditorsChoice(
            @Query("p") final int page,
            final Callback<EditorsChoiceResponse> booksResponseCallback
    );

    @GET("/client-api/books/{id}/chapters")
    void getChaptersForBook(
            @Path("id") final long bookId,
            final Callback<ChaptersListResponse> callback
    );

    /**
     * Blocking and paged with both page and limit, e.g. genre 3, page 1 and limit 20 give
     * /client-api/genres/3/books?p=1&l=20.
     */
    @GET("/client-api/genres/{id}/books")
    BooksResponse getBooksForGenre(
            @Path("id") final long genreId,
            @Query("p") final int page,
            @Query("l") final int limit
    );

    @GET("/client-api/genres/{id}/banner")
    void getBannersForGenre(
            @Path("id") final long genreId,
            final Callback<BannersResponse> callback
    );

    @GET("/client-api/genres")
    GenresResponse getGenres(
            @Query("p") final int page,
            @Query("l") final int limit
    );

    /**
     * Same p and l paging as getGenres, limited to the subgenres of one genre id.
     */
    @GET("/client-api/genres/{id}/subgenres")
    GenresResponse getSubGenres(
            @Path("id") final long genreId,
            @Query("p") final int page,
            @Query("l") final int limit
    );

    /**
     * The three search calls block and pass the raw text as search_string. Retrofit URL-encodes
     * query values, so spaces and non-ASCII text are escaped in the URL.
     */
    @GET("/client-api/search/author")
    SearchAuthorsResponse searchAuthors(
            @Query("search_string") final String searchString
    );

    @GET("/client-api/search/reader")
    SearchAuthorsResponse searchReaders(
            @Query("search_string") final String searchString
    );

    @GET("/client-api/search/book")
    BooksResponse searchBooks(
            @Query("search_string") final String searchString
    );

    @GET("/client-api/subscription/list")
    void getSubscriptionList(
            final Callback<SubscriptionsResponse> subscriptionsResponseCallback
    );

    @GET("/client-api/subscription/status")
    void getSubscriptionStatus(
            final Callback<SubscriptionStatusResponse> callback
    );

    /**
     * pushId is sent in decimal form next to the token in the form body.
     */
    @FormUrlEncoded
    @POST("/client-api/push/track")
    void sendPushTrack(
            @Field("token") final String token,
            @Field("pushId") final long pushId,
            final Callback<RemoteResponse> callback
    );

    @GET("/client-api/sales/completed")
    void getPurchasedBooks(
            final Callback<SalesResponse> callback
    );

    /**
     * The new token, oldToken and version all go in one form post.
     */
    @FormUrlEncoded
    @POST("/client-api/device/register")
    void registerDevice(
            @Field("token") final String token,
            @Field("oldToken") final String oldToken,
            @Field("version") final String version,
            final Callback<RemoteResponse> callback
    );

    @GET("/client-api/settings")
    void getProfileSettings(
            final Callback<ProfileResponse> callback
    );

    /**
     * The settings object is the request body, and the reply is parsed as a full ProfileResponse.
     */
    @POST("/client-api/settings")
    void saveProfileSettings(
            @Body final ProfileResponse.ProfileSettings payload,
            final Callback<ProfileResponse> callback
    );

    @POST("/client-api/auth/playInAppLogin")
    void loginWithPurchases(
            @Body final List<BuySubscriptionRequest> payload,
            final Callback<UserResponse> callback
    );

    /**
     * The body is a plain String rather than a model object, so how it is written depends on the
     * converter.
     */
    @POST("/client-api/auth/createNewUser")
    void createNewUser(
            @Body final String payload,
            final Callback<UserResponse> callback
    );

    /**
     * Body element for the stats endpoints. It holds a product id, a duration and the stream flag,
     * all public and final, so a record cannot change once built.
     */
    final class StatsRecord {

        /**
         * If the converter serializes by field name, as Gson does, these names (including
         * product_id) become the JSON keys, so renaming one changes the request.
         */
        public final int product_id;
        public final int duration;
        public final boolean stream;

        public StatsRecord(final int productId, final int dur, final boolean stream) {
            this.product_id = productId;
            this.duration = dur;
            this.stream = stream;
        }
    }

    /**
     * Pairs a purchase data string with its signature for the purchase and login endpoints. Both
     * fields are final and package-private, and only data has a getter.
     */
    final class BuySubscriptionRequest {

        final String data;
        final String signature;

        public BuySubscriptionRequest(final String data, final String incomingSignature) {
            this.data = data;
            this.signature = incomingSignature;
        }

        public String getData() {
            return data;
        }
    }
}
