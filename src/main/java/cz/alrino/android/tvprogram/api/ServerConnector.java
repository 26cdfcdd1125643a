/*
 * Builds HTTP requests to the configured server for TV listings, program details, channels,
 * search, recordings and status, runs them on one lazily built OkHttp client, and hands back
 * either a character reader over the body or the raw Response. Every request starts in
 * prepareRequest, which sets the language and cache policy; most then pass through makeRequest,
 * which maps error status codes to exceptions and times each call. The client shares a static 5
 * MiB disk cache with every instance, retries socket timeouts and stamps its own User-Agent.
 * Bodies are decoded by openStream, which picks the charset from Content-Type and remembers it in
 * static state for later calls. Calls that identify the user send the token chosen by
 * getUserIdToken, which prefers the Config login token over the Google ID token captured at
 * construction.
 */
package cz.alrino.android.tvprogram.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.chuckerteam.chucker.api.ChuckerCollector;
import com.chuckerteam.chucker.api.ChuckerInterceptor;
import com.chuckerteam.chucker.api.RetentionManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.AnswersLog;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.exception.ForceUpdateRequiredException;
import cz.alrino.android.tvprogram.exception.GoneException;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.ServerError;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.util.DirUtils;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.fw.services.NetworkService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerConnector implements IService {

    /**
     * Default charset name, used both to URL-encode query values and to decode responses.
     * openStream overwrites it with the last valid charset a server names, so later calls on any
     * instance inherit it. For example, after a "charset=windows-1250" response, getSearch encodes
     * its query in windows-1250.
     */
    private static String sXmlEncoding = "utf-8";

    /**
     * Forces a network fetch and keeps the response out of the cache; used by
     * prepareNoCacheRequest and by conditional downloads.
     */
    public static final CacheControl NO_CACHE_STORE = new CacheControl.Builder().noCache().noStore().build();
    /**
     * Answers from the cache only, accepting entries up to 7 days stale; on a cache miss OkHttp
     * returns a 504, which makeRequest turns into ServerError.
     */
    public static final CacheControl ONLY_IF_CACHED = new CacheControl.Builder().onlyIfCached().maxStale(7, TimeUnit.DAYS).build();

    private final Context mContext;
    /**
     * Built on first use by initClient and reused for every later call on this instance.
     */
    private OkHttpClient mClient;
    /**
     * Static, so all instances write to the same cache directory.
     */
    private static Cache sCache;
    /**
     * Google ID token, used only when Config holds no login token.
     */
    private String mIdToken;

    public ServerConnector(Context context) {
        mContext = context;

        // Seeds the Google token from the last signed-in account, so calls made before any
        // explicit sign-in can already send it; getIdToken may still yield null.
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (lastAccount != null) {
            setGoogleUserIdToken(lastAccount.getIdToken());
            DebugLog.d("ServerConnector - lastSignedInAccount");
        } else {
            DebugLog.d("ServerConnector - no lastSignedInAccount");
        }
    }

    public InputStreamReader getProgram(int[] channelIds, Time time) throws IOException, ServerApiError {
        String channelIdsListString = StringUtil.join(channelIds, ",");
        // Date goes out as %Y-%m-%d and channel ids are comma-joined, e.g. ids {1,5} give
        // id_tv=1,5; the call always bypasses the cache.
        String URL = String.format(serverUrl() + "v6-program.php?datum=%s&id_tv=%s", time.format("%Y-%m-%d"), channelIdsListString);

        DebugLog.d("ServerConnector: get URL of program list: " + URL);

        Response response = makeNoCacheRequest(URL);
        return openStream(response);
    }

    /**
     * Returns program changes for given stationIds.
     */
    public InputStreamReader getProgramUpdates(int[] channelIds) throws IOException, ServerApiError {
        String channelIdsListString = StringUtil.join(channelIds, ",");
        return getProgramUpdates(channelIdsListString);
    }

    private InputStreamReader getProgramUpdates(String channelIdsListString) throws IOException, ServerApiError {
        String URL = String.format(serverUrl() + "v6-program_zmeny.php?id_tv=%s", channelIdsListString);

        DebugLog.d("ServerConnector: get URL of program update list: " + URL);

        Response response = makeNoCacheRequest(URL);
        return openStream(response);
    }

    /**
     * With a user token, the request becomes a POST carrying the token as "uzivatel"; otherwise it
     * is a GET. Both use the cacheable prepareRequest, and only the GET form can be served from
     * OkHttp's cache.
     */
    public InputStreamReader getProgramDetail(int stationId, Date programTime) throws IOException, ServerApiError {
        String url = String.format(serverUrl() + "v6-porad.php?datum=%s&id_tv=%s",
               URLEncoder.encode(DateTimeUtil.convertToXmlDateTime(programTime), sXmlEncoding), stationId);

        DebugLog.d("ServerConnector: get URL of pogramDetail: " + url);

        Request.Builder builder = prepareRequest(url);
        if (getUserIdToken() != null) {
            builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        }

        return openStream(makeRequest(builder));
    }

    public InputStreamReader getProgramDetailById(String programId) throws IOException, ServerApiError {
        String url = String.format(serverUrl() + "v6-porad.php?id=%s",
               URLEncoder.encode(programId, sXmlEncoding));

        DebugLog.d("ServerConnector: get URL of pogramDetail by ID: " + url);

        Request.Builder builder = prepareRequest(url);
        if (getUserIdToken() != null) {
            builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        }

        return openStream(makeRequest(builder));
    }

    /**
     * Locale.toString gives forms such as "cs_CZ" for the locale parameter; the response is never
     * cached.
     */
    public InputStreamReader getChannels() throws IOException, ServerApiError {
        Locale loc = Locale.getDefault();
        String channelsURL = String.format(serverUrl() + "v6-tv.php?locale=%s", loc.toString());

        DebugLog.d("ServerConnector: get URL of channels: " + channelsURL);

        Request.Builder builder = prepareNoCacheRequest(channelsURL);
        if (getUserIdToken() != null) {
            builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        }

        return openStream(makeRequest(builder));
    }

    public InputStreamReader getSearch(String query) throws IOException, ServerApiError {
        // The query is encoded with the current sXmlEncoding, which may be a charset taken from an
        // earlier response.
        String searchURL = String.format(serverUrl() + "v6-hledat.php?q=%s",
            URLEncoder.encode(query, sXmlEncoding));

        DebugLog.d("ServerConnector.getSearch(): " + searchURL);
        Response response = makeNoCacheRequest(searchURL);
        return openStream(response);
    }

    /**
     * Always sends the user token as a POST field.
     */
    public InputStreamReader getRecordings() throws IOException, ServerApiError {
        String url = String.format(Locale.US, serverUrl() + "v6-nahravani.php");

        DebugLog.d("ServerConnector.getRecordings(): " + url);

        Request.Builder builder = prepareRequest(url);
        builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        Response response = makeRequest(builder);
        return openStream(response);
    }

    public InputStreamReader getRecordingVideoDownload(int recordingId) throws IOException, ServerApiError {
        // The id, the stahnout flag and the fixed q=hi select one recording's download.
        String url = String.format(Locale.US, serverUrl() + "v6-nahravani.php?id=%d&stahnout&q=hi", recordingId);

        DebugLog.d("ServerConnector.getRecordingVideoDownload(): " + url);

        Request.Builder builder = prepareRequest(url);
        builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        Response response = makeRequest(builder);
        return openStream(response);
    }

    /**
     * Returns the raw Response instead of a reader, so the caller owns the body and must close it.
     * The repeat flag is sent as opakovani=1 or 0.
     */
    public Response recordingAdd(int stationId, long startDate, boolean repeat) throws IOException, ServerApiError {
        String url = String.format(serverUrl() + "v6-nahravani.php?datum=%s&id_tv=%d&opakovani=%d&nahrat=1",
                Uri.encode(DateTimeUtil.convertToXmlDateTime(startDate), "UTF-8"), stationId, repeat ? 1 : 0);

        DebugLog.d("ServerConnector.recordingAdd(): " + url);

        Request.Builder builder = prepareNoCacheRequest(url);
        builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        return makeRequest(builder);
    }

    /**
     * The first argument is sent as id and the position as pauza.
     */
    public Response recordingSavePlayPos(int stationId, int position) throws IOException, ServerApiError {
        String url = String.format(serverUrl() + "v6-nahravani.php?id=%d&pauza=%d",
                stationId, position);

        DebugLog.d("ServerConnector.recordingSavePlayPos(): " + url);

        Request.Builder builder = prepareNoCacheRequest(url);
        builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        return makeRequest(builder);
    }

    /**
     * Deletes by recording id. The overload below deletes by channel and start time; both send
     * nahrat=0&opakovani=1.
     */
    public Response recordingDel(int recordingId) throws IOException, ServerApiError {
        String url = String.format(serverUrl() + "v6-nahravani.php?id=%d&nahrat=0&opakovani=1", recordingId);

        DebugLog.d("ServerConnector.recordingDel(): " + url);

        Request.Builder builder = prepareNoCacheRequest(url);
        builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        return makeRequest(builder);
    }

    public Response recordingDel(int channelId, long startDate) throws IOException, ServerApiError {
        String url = String.format(serverUrl() + "v6-nahravani.php?datum=%s&id_tv=%d&nahrat=0&opakovani=1",
                DateTimeUtil.convertToXmlDateTime(startDate), channelId);

        DebugLog.d("ServerConnector.recordingDel(): " + url);

        Request.Builder builder = prepareNoCacheRequest(url);
        builder.post(new FormBody.Builder().add("uzivatel", getUserIdToken()).build());
        return makeRequest(builder);
    }

    public InputStreamReader getStatusInfo() throws IOException, ServerApiError {
        // Locale.ROOT keeps the version code in ASCII digits.
        String url = String.format(Locale.ROOT, serverUrl() + "status.php?v=%d", ProjectApp.getAppVersionCode());
        Response response = makeNoCacheRequest(url);
        return openStream(response);
    }

    /**
     * 410 throws GoneException, 426 throws ForceUpdateRequiredException, and any code of 500 or
     * above throws ServerError. Other codes, such as 404, return normally and are left to the
     * caller's isSuccessful check.
     */
    private void handleKnownErrorCodes(Response response) throws ForceUpdateRequiredException, GoneException, ServerError {
        if (response.code() == 410) {
            throw new GoneException(response);
        } else if (response.code() == 426) {
            throw new ForceUpdateRequiredException(response);
        } else if (response.code() >= 500) {
            throw new ServerError(response);
        }

    }

    public Response downloadFile(String url) throws IOException, ServerApiError {
        // -1 means no If-Modified-Since header is sent.
        return downloadFile(url, -1);
    }

    /**
     * Skips makeRequest, so no error codes are mapped and no timing is logged; the caller must
     * check the code, including 304.
     */
    public Response downloadFile(String url, long lastModified) throws IOException, ServerApiError {
        initClient();

        Request.Builder builder = prepareRequest(url);
        if (lastModified > -1) {
            // headers() replaces every header prepareRequest added, Accept-Language included. The
            // no-store directive is then set again, so a 304 comes from the server rather than the
            // local cache.
            builder.headers(new Headers.Builder().add("If-Modified-Since", new Date(lastModified)).build());
            builder.cacheControl(NO_CACHE_STORE);
        }
        Request request = builder.build();
        Call call = mClient.newCall(request);
        return FirebasePerfOkHttpClient.execute(call);
    }

    /**
     * Gives other code the same client, with its cache and interceptors, building it first if
     * needed.
     */
    public OkHttpClient getClient() {
        initClient();
        return mClient;
    }

    private void initClient() {
        if (mClient == null) {
            Context appContext = Core.getInstance().getApplicationContext();

            if (sCache == null) {
                File cacheDir = new File(DirUtils.getAutoCacheDir(appContext), "httpCache");
                int cacheSize = 5 * 1024 * 1024; // 5 MiB
                sCache = new Cache(cacheDir, cacheSize);
            }


            // Keeps captured traffic for one week; the true argument turns on Chucker's
            // notification.
            ChuckerCollector chuckerCollector = new ChuckerCollector(appContext, true, RetentionManager.Period.ONE_WEEK);
            String httpUA = getHttpUserAgentString(appContext);
            // Application interceptors run in the order added: Chucker outermost, then
            // RetryInterceptor, so Chucker sees only the final outcome of the retries. The
            // User-Agent interceptor is a network interceptor, so it runs on every network hop,
            // redirects included, but not on cache hits.
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new ChuckerInterceptor.Builder(appContext)
                            .collector(chuckerCollector)
                            .build())
                    .addInterceptor(new RetryInterceptor())
                    .addNetworkInterceptor(new UserAgentInterceptor(httpUA))
                    .cache(sCache);

            mClient = builder.build();
        }
    }

    private Response makeNoCacheRequest(final String URL) throws IOException, ServerApiError {
        Request.Builder builder = prepareNoCacheRequest(URL);
        return makeRequest(builder);
    }

    /**
     * The request name is the last path segment, e.g. ".../v6-porad.php?id=7" gives
     * "v6-porad.php". It is logged with the duration on success and on failure. The duration
     * includes building the request and the retry sleeps.
     */
    private Response makeRequest(Request.Builder builder) throws IOException, ServerApiError {
        initClient();

        long startMillis = System.currentTimeMillis();
        Request request = builder.build();
        String requestName = "";
        Response response;
        try {
            List<String> pathSegments = request.url().pathSegments();
            requestName = pathSegments.get(pathSegments.size() - 1);
            Call call = mClient.newCall(request);
            response = FirebasePerfOkHttpClient.execute(call);
            DebugLog.d("ServerConnector.makeRequest() to " + request.url().toString() + ", response: " + response.code() + " " + (response.cacheResponse() != null ? "- FROM CACHE" : ""));
            // Runs before isSuccessful so 410, 426 and 5xx surface as their specific types instead
            // of the generic ServerApiError.
            handleKnownErrorCodes(response);

            if (!response.isSuccessful()) {
                throw new ServerApiError(response);
            }

            long endMillis = System.currentTimeMillis();
            long durationMillis = endMillis - startMillis;
            AnswersLog.networkOperation(requestName, null, response.code(), response.message(), durationMillis);
            return response;

        } catch (Exception e) {
            long endMillis = System.currentTimeMillis();
            long durationMillis = endMillis - startMillis;

            // ServerApiError subtypes are logged with their own code and message; anything else is
            // logged as code 0 and "n/a". Rethrowing the caught Exception compiles because the try
            // block can only throw IOException or ServerApiError.
            if (e instanceof ServerApiError) {
                int code = ((ServerApiError) e).getErrorCode();
                String message = ((ServerApiError) e).getErrorMessage();
                AnswersLog.networkOperation(requestName, e, code, message, durationMillis);
            } else {
                AnswersLog.networkOperation(requestName, e, 0, "n/a", durationMillis);
            }
            throw e;
        }
    }

    private Request.Builder prepareRequest(String URL) {
        // Only the language code is sent, e.g. "cs" rather than "cs_CZ".
        Request.Builder builder = new Request.Builder()
                .url(URL)
                .addHeader("Accept-Language", Locale.getDefault().getLanguage());

        NetworkService networkService = SL.get(NetworkService.class);
        // Online, exactly one Cache-Control header is set, with max-age taken from 60*60*1000.
        // Offline, the request may only be answered from the cache.
        if (networkService.isConnectionAvailable()) {
            builder.removeHeader("Cache-Control");
            builder.addHeader("Cache-Control", "public, max-age=" + (60*60*1000));
        } else {
            builder.cacheControl(ONLY_IF_CACHED);
        }
        return builder;
    }

    private Request.Builder prepareNoCacheRequest(String URL) {
        Request.Builder builder = prepareRequest(URL);
        // cacheControl replaces the Cache-Control header set by prepareRequest in both branches,
        // so even offline these requests go to the network.
        builder.cacheControl(NO_CACHE_STORE);
        return builder;
    }


    /**
     * The greedy regex drops everything up to the last '=', so "text/xml; charset=windows-1250"
     * gives "windows-1250". If the name is not a valid charset (a quoted value, for example), the
     * previous sXmlEncoding is used and left unchanged. The returned reader owns the response body
     * stream.
     */
    public InputStreamReader openStream(Response response) throws IOException, ServerApiError {
        Charset charset;
        InputStream is = response.body().byteStream();

        String xmlEncoding = sXmlEncoding;
        String mimeType = response.header("Content-Type");
        if (mimeType != null) {
            if (mimeType.contains("charset")) {
                xmlEncoding = mimeType.replaceAll("^.*=", "");
            }
        }
        try {
            charset = Charset.forName(xmlEncoding);
            sXmlEncoding = xmlEncoding;
        } catch (Exception e) {
            // do fall back to default charset
            charset = Charset.forName(sXmlEncoding);
        }
        return new InputStreamReader(checkForUtf8BOM(is), charset);
    }

    /**
     * Reads up to 3 bytes with one read. If they are exactly EF BB BF, they are dropped; otherwise
     * every byte read is pushed back for the reader. On an empty stream, read returns -1 and
     * nothing is pushed back. The pushback buffer of 3 matches the most that is ever unread.
     */
    private static InputStream checkForUtf8BOM(InputStream is) throws IOException, ServerApiError {
        PushbackInputStream pushbackStream = new PushbackInputStream(is, 3);
        byte[] bom = new byte[3];
        int read = pushbackStream.read(bom);
        if (read > 0) {
            // remove BOM if found
            if (!(read == 3 && bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF))
                pushbackStream.unread(bom, 0, read);
        }
        return pushbackStream;
    }

    public static String getHttpUserAgentString(Context context) {
        String UA;
        try {
            Config config = SL.get(Config.class);
            String installationUUID = config.getInstallationUUID();
            String release = Build.VERSION.RELEASE;
            String id = Build.ID;
            // Non-ASCII characters are stripped from the model because OkHttp rejects header
            // values that are not ASCII.
            String model = Build.MODEL.replaceAll("[^\\p{ASCII}]", "");
            String loc = Locale.getDefault().toString();

            // Yields e.g. "SMSTVP/<versionName> (<versionCode>;<locale>) ID/<uuid> HW/<model>
            // Android/<release> (<build id>)". Any failure yields "failed", so building the client
            // never fails here.
            UA = String.format(Locale.US, "SMSTVP/%s (%d;%s) ID/%s HW/%s Android/%s (%s)",
                ProjectApp.getAppVersionName(), ProjectApp.getAppVersionCode(), loc, installationUUID, model, release, id);
            DebugLog.d("HTTP UA: " + UA);
        } catch (Exception e) {
            DebugLog.wtf("ServerConnector.getHttpUserAgentString() failed", e);
            UA = "failed";
        }
        return UA;
    }

    /**
     * Base URL of every call, ending with '/': the Config setting, the operator's server unless
     * changed.
     */
    private static String serverUrl() {
        return SL.get(Config.class).getServerUrl();
    }

    public void setGoogleUserIdToken(String idToken) {
        mIdToken = idToken;
    }

    /**
     * A non-empty Config login token wins. Otherwise the Google token is returned, which may be
     * null, so callers that add "uzivatel" only conditionally check for null first.
     */
    public String getUserIdToken() {
        Config config = SL.get(Config.class);

        // Try smstv token first
        if (!config.getLoginToken().isEmpty()) {
            return config.getLoginToken();
        }

        // Or Google token if smstv is empty
        return mIdToken;
    }

    /**
     * Builds a Uri for another component to open and sends nothing itself. typ is lowercased with
     * Locale.US. The id goes into porad for PORAD and into id_tv for STANICE, and is ignored for
     * any other type. The user token is appended as a query value, encoded by Uri.Builder.
     */
    public Uri getLepsiTVUrl(LepsiTVPlayerSupport.Type type, String id) {
        Uri.Builder builder = Uri.parse(serverUrl() + "v6-lepsitv.php").buildUpon().appendQueryParameter(
                "typ",
                type.toString().toLowerCase(Locale.US)
        );
        if (id != null) {
            if (type.equals(LepsiTVPlayerSupport.Type.PORAD)) {
                builder.appendQueryParameter("porad", id);
            }
            if (type.equals(LepsiTVPlayerSupport.Type.STANICE)) {
                builder.appendQueryParameter("id_tv", id);
            }
        }
        if (getUserIdToken() != null) {
            builder.appendQueryParameter("uzivatel", getUserIdToken());
        }

        Uri url = builder.build();

        DebugLog.i("ServerConnector.getLepsiTVUrl(): " + type + " " + id);

        return url;
    }

    /**
     * Custom Interceptor adding custom UserAgent header to HTTP calls.
     */
    private class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * Removing before adding leaves exactly one User-Agent, replacing the default OkHttp would
         * send.
         */
        @Override public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    /**
     * Retries only SocketTimeoutException; other IOExceptions pass straight through. It is added
     * as an application interceptor, so calling proceed again on the same chain is allowed.
     */
    private class RetryInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // At most 4 attempts, sleeping 900, 1800 and 2700 ms between them. The fourth timeout
            // is rethrown. A timeout while offline, or one whose message is "Canceled", is
            // rethrown at once, and an interrupted sleep becomes a RuntimeException.
            for (int retries = 1; retries <= 4; ++retries) {
                try {
                    return chain.proceed(request);
                } catch (SocketTimeoutException e) {
                    DebugLog.e("RetryInterceptor - handle SocketTimeoutException, retry: " + retries, e);

                    if (!SL.get(NetworkService.class).isConnectionAvailable()) {
                        throw e;
                    }
                    if ("Canceled".equalsIgnoreCase(e.getMessage())) {
                        throw e;
                    }
                    if (retries >= 4) {
                        throw e;
                    }

                    try {
                        Thread.sleep(retries * 900);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void close() {
        // nothing to close
    }
}
