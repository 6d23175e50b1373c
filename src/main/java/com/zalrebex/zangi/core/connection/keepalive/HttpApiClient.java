/*
 * Sends app service calls to a server and turns the JSON answers into ServiceResult objects over
 * one of two paths. Most public calls build a map of string parameters and hand it to sendRequest.
 * When its flag is false, sendRequest posts the map as a UTF-8 form through the shared Apache
 * DefaultHttpClient. When the flag is true, it serializes the map to JSON, sends it through
 * ZangiWrapper.httpRequest under a numeric token, and blocks until WrapperResponseCallback hands
 * back the answer for that token. The bulk contact calls instead post a raw JSON body through
 * getResponse and postBody, and all HTTP calls share one client, one context and one cookie store,
 * which setCookie fills and clearCookies empties.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.ManagedService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.MissedCall;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.RequestCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpApiClient implements ManagedService {
    private static final String TAG = HttpApiClient.class.getCanonicalName();

    /**
     * Maps the token of each wrapper request still in flight to the holder its calling thread
     * waits on. It is synchronized because sendRequest adds and removes entries on caller threads
     * while WrapperResponseCallback.onResult removes them, possibly from another thread.
     */
    static Map<String, ResponseHolder> pendingResponses = Collections.synchronizedMap(new HashMap<String, ResponseHolder>());

    /**
     * Source of request tokens, seeded with the clock reading in milliseconds when the class
     * loads. If that reading were 5000, the first token would be "5001" and the next "5002".
     * incrementAndGet keeps tokens distinct across concurrent callers.
     */
    private static final AtomicLong requestCounter = new AtomicLong(System.currentTimeMillis());

    /**
     * The one client used by every HTTP call. The bulk contact calls and getLocation swap its
     * params, and its cookie store holds the cookie set by setCookie and any cookies from HTTP
     * responses.
     */
    DefaultHttpClient httpClient;
    /**
     * Passed to every execute call in postBody and postForm, so all HTTP requests share the same
     * context object.
     */
    HttpContext httpContext;

    private static HttpApiClient instance = new HttpApiClient();

    /**
     * Creates a client only when the static field is null; the eager initializer above sets it
     * when the class loads.
     */
    public static HttpApiClient getInstance() {
        if (instance == null) {
            instance = new HttpApiClient();
        }
        return instance;
    }

    /**
     * Builds the HTTP client with 20000 ms connect and read timeouts and registers the callback
     * that completes wrapper requests. The callback works on the static pendingResponses map, not
     * on fields of this instance.
     */
    protected HttpApiClient() {

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpClient = new DefaultHttpClient(httpParameters);

        httpContext = new BasicHttpContext();

        // The registered callback is the shown code that fills holders in pendingResponses. A
        // wrapper request whose answer never reaches it times out after 20000 ms and yields null.
        ZangiWrapper.setRequestCallBack(new WrapperResponseCallback());
    }

    /**
     * The flag is fixed to true, so this call always takes the wrapper path and passes a bare
     * endpoint name instead of a full URL. Device, model, brand and the start time go as the
     * fields d, m, b and t.
     */
    public ServiceResult<AudioProcessSettings> getAudioSettings(long startTime) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("d", ZangiApplication.getDevice());
        data.put("m", ZangiApplication.getModel());
        data.put("b", ZangiApplication.getBrand());
        data.put("t", String.valueOf(startTime));
        ServiceResult<AudioProcessSettings> result = sendRequest("getaudiosettings", data, new TypeReference<ServiceResult<AudioProcessSettings>>() {}, true);
        return result;
    }

    /**
     * The timestamp is sent as decimal text under AppConstants.TIMESTAMP_PARAM; the answer body is
     * read as a ZangiContactsSet.
     */
    public ServiceResult<ZangiContactsSet> getContactsDiff(long timestamp, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        data.put(AppConstants.TIMESTAMP_PARAM, String.valueOf(timestamp));
        ServiceResult<ZangiContactsSet> result = sendRequest("https://api.voipservice.example/appServices/v2/diffcontacts2", data, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * Serializes the whole contact to JSON and sends it as one form field. A serialization failure
     * throws IOException out of this method, while any failure inside sendRequest comes back as
     * null.
     */
    public ServiceResult<String> addFavorite(ZangiContact contact, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("contact", serializer.writeValueAsString(contact));
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/addtofavorite2", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * The roaming number goes as one JSON-encoded form field named roamingNumber.
     */
    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber rn, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("roamingNumber", serializer.writeValueAsString(rn));
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/editroamingnumberiso", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * The flag is fixed to false, so registration always goes over HTTP. Cookies set by the
     * response land in the client's cookie store, where later HTTP requests pick them up.
     */
    public ServiceResult<LoginResultItem> register(String usrname, String password, String version) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("username", usrname);
        data.put("password", password);
        data.put("version", version);
        return sendRequest("https://api.voipservice.example/appServices/wz/register", data, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * Username, action and sticker id go as plain form fields named username, action and stId.
     */
    public ServiceResult<Boolean> shareSticker(String username, String action, String stickerId, boolean useRtmpConnection) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("username", username);
        data.put("action", action);
        data.put("stId", stickerId);
        return sendRequest("https://api.voipservice.example/appServices/fb/stshare", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
    }

    /**
     * Version becomes the last segment of the URL path, so version "5" gives a path ending in
     * getPrices_PhoneCountry/5. Only the country code goes as a form field.
     */
    public ServiceResult<CountryPriceItem> getCountryPrices(String countryCode, String version, boolean useRtmpConnection) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("country", countryCode);
        return sendRequest("https://api.voipservice.example/rates/getPrices_PhoneCountry/" + version, data, new TypeReference<ServiceResult<CountryPriceItem>>() {
        }, useRtmpConnection);
    }

    /**
     * The field names differ from the argument names: packnickname goes as stickerPackageId and
     * tabType as os.
     */
    public ServiceResult<StickerListItem> getStickerPackage(String packnickname, String language, boolean useRtmpConnection, String tabType) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("stickerPackageId", packnickname);
        data.put("language", language);
        data.put("os", tabType);
        return sendRequest("https://api.voipservice.example/appServices/v2/getpackage", data, new TypeReference<ServiceResult<StickerListItem>>() {
        }, useRtmpConnection);
    }

    /**
     * The reseller number goes as a plain form field named reseller.
     */
    public ServiceResult<String> addReseller(String resellerNum, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("reseller", resellerNum);
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/addReseller", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * Posts the contacts as a raw JSON body, not a form, and always over HTTP, because getResponse
     * has no wrapper branch.
     */
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String contactsJson = mapper.writeValueAsString(contacts);
        BasicHttpParams params = new BasicHttpParams();
        // Replaces the client params with a new set before and after the call. The new set
        // carries the same timeouts as the constructor, and postBody adds the cookie policy
        // to it again.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        httpClient.setParams(params);
        ServiceResult<ZangiContactsSet> result = getResponse("https://api.voipservice.example/appServices/v2/importcontacts", contactsJson, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        });
        httpClient.setParams(params);
        return result;
    }

    /**
     * Swaps in fresh 20000 ms params like importContacts, then sends the id list as one JSON form
     * field. On the wrapper path the swapped params do not touch the request itself.
     */
    public ServiceResult<Boolean> deleteContacts(Collection<Long> contactIds, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("contacts", serializer.writeValueAsString(contactIds));
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        httpClient.setParams(params);
        ServiceResult<Boolean> result = sendRequest("https://api.voipservice.example/appServices/v2/deletecontacts", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
        httpClient.setParams(params);
        return result;
    }

    /**
     * Goes to a different host than the other calls, so the host replacement in postForm leaves
     * this URL unchanged.
     */
    public ServiceResult<Boolean> shareWithFriends(List<ListItem> friends, ListItem user, String shareId, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("friends", serializer.writeValueAsString(friends));
        data.put("user", serializer.writeValueAsString(user));
        data.put("promotionId", shareId);
        ServiceResult<Boolean> result = sendRequest("https://share.socialservice.example/appServices/fb/share", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * Uses the same endpoint as updateBlockedContacts, which reads the answer body as a list of
     * strings instead of a Boolean.
     */
    public ServiceResult<Boolean> blockContacts(List<String> contactZNumbers, String action, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("contacts", serializer.writeValueAsString(contactZNumbers));
        data.put("action", action);
        ServiceResult<Boolean> result = sendRequest("https://api.voipservice.example/appServices/v2/blockcontacts", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * Sends an empty form and reads the answer body as a list of integers.
     */
    public ServiceResult<List<Integer>> getMyStickers(boolean useRtmpConnection) {
        ServiceResult<List<Integer>> result = sendRequest("https://api.voipservice.example/appServices/v2/getmystickers", new HashMap<String, String>(), new TypeReference<ServiceResult<List<Integer>>>() {
        }, useRtmpConnection);

        return result;
    }

    /**
     * Posts a raw string body through postBody and maps the returned bytes into tRef, ignoring
     * JSON properties the target type lacks. Any exception is logged and makes the method return
     * null.
     */
    protected <T> T getResponse(String url, String postData, TypeReference<T> tRef) {
        T result = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Logger.d(TAG, "!!!!!getResponse HTTP start URL=" + url);
            // postBody returns null when execute gives no response. The String constructor on the
            // next line then throws, and the catch turns that into a null result.
            byte[] contents = postBody(url, postData);
            Logger.d(TAG, "!!!!!getResponse HTTP end =" + new String(contents));
            result = mapper.readValue(contents, tRef);
        } catch (Exception e) {
            String message = e.getMessage();
            // Exceptions without a message, such as a NullPointerException from a null body, get
            // this fixed label so the logger receives a non-null string.
            message = (message != null) ? message : "NullPointerException";
            Logger.error(TAG, message);
            Logger.error(TAG, message, e);
        }

        return result;
    }

    /**
     * Sends one call and returns the parsed answer, or null after any error or timeout. With the
     * flag false, the map is posted as a form and the reply bytes are parsed. With it true, the
     * map becomes one JSON string and a holder is registered under a fresh token.
     * ZangiWrapper.httpRequest then sends it, and the thread waits for WrapperResponseCallback to
     * set the body. Both branches ignore unknown JSON properties.
     */
    protected <T> T sendRequest(String url, Map<String, String> data, TypeReference<T> tRef, boolean useRtmpConnection) {
        if (!useRtmpConnection) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                Logger.d(TAG, "!!!!!getResponse HTTP start URL=" + url);
                byte[] contents = postForm(url, data);
                Logger.d(TAG, "!!!!!getResponse HTTP end =" + new String(contents));
                return mapper.readValue(contents, tRef);
            } catch (Exception e) {
                String message = e.getMessage();
                message = (message != null) ? message : "NullPointerException";
                Logger.error(TAG, message);
                Logger.error(TAG, message, e);

            }
        } else {
            // A unique increasing number is the token that WrapperResponseCallback.onResult
            // receives back and uses to find the holder this thread waits on.
            String requestId = String.valueOf(requestCounter.incrementAndGet());

            try {
                ResponseHolder responseHolder = new ResponseHolder();
                ObjectMapper serializer = new ObjectMapper();
                // A map with key number and value 123 becomes the single string {"number":"123"},
                // which the wrapper receives as the parameters.
                String parameters = serializer.writeValueAsString(data);
                // The holder is registered before the request goes to the wrapper, so even a very
                // fast answer finds it in the map.
                pendingResponses.put(requestId, responseHolder);
                Logger.d(TAG, "!!!!!getResponse RTMP start URL=" + url);
                // The token passed here is the one onResult gets back and uses to look up the
                // holder.
                ZangiWrapper.httpRequest(requestId, url, parameters);

                // The answer arrives through WrapperResponseCallback, which fills the holder and wakes this thread
                synchronized (responseHolder) {
                    // Waits at most 20000 ms, the same as the HTTP timeouts set in the
                    // constructor. On timeout body stays null and null is returned instead of an
                    // exception. An answer that came before this point is not waited for.
                    if (responseHolder.body == null) {
                        responseHolder.wait(20000);
                    }
                }
                Logger.d(TAG, "!!!!!getResponse RTMP end");
                // This mapper ignores unknown properties, like the HTTP branch.
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                if (responseHolder.body == null) {
                    return null;
                }
                return objectMapper.readValue(responseHolder.body, tRef);
            } catch (Exception e) {
                String message = e.getMessage();
                message = (message != null) ? message : "NullPointerException";
                Logger.error(TAG, message);
                Logger.error(TAG, message, e);
            } finally {
                // Removes the token whether the call succeeded, failed or timed out, so a late
                // answer finds no holder and onResult ignores it.
                pendingResponses.remove(requestId);
            }
        }
        // Reached after any caught exception in either branch.
        return null;
    }

    /**
     * Parses a string whose second quoted part is a Set-Cookie header and adds the cookie to the
     * client's store. For {"cookie":"sid=abc; Path=/; Max-Age=60; HttpOnly"}, splitting on
     * quote-colon-quote gives two parts. The second part, minus its last two characters, is
     * sid=abc; Path=/; Max-Age=60; HttpOnly. That yields cookie sid=abc with path /, expiry 60000
     * ms from now, and HttpOnly skipped.
     */
    public void setCookie(String cookieStr) {

        // Without any quote-colon-quote sequence the array has a single element, and the method
        // logs in again instead of setting a cookie.
        String[] strings = cookieStr.split("\":\"");
        if (strings.length < 2) {
            // No cookie given: register again with the stored credentials
            String userName = EngineManager.getInstance().getAudioEngine().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            String password = EngineManager.getInstance().getAudioEngine().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", Constants.PASSWORD);
            register(userName, password, "3.6.3");
            return;
        }
        String cookie = strings[1];

        // Drops the last two characters, which in the expected input are the closing quote and
        // brace, then splits the header into segments on semicolons.
        String[] valuesArr = cookie.substring(0, cookie.length() - 2).split(";");
        // The first segment must have the form name=value with a non-empty value; otherwise
        // nameval[1] is out of range and the exception leaves setCookie.
        String[] nameval = valuesArr[0].split("=");
        String name = nameval[0].trim();
        String value = nameval[1].trim();

        BasicClientCookie c = new BasicClientCookie(name, value);

        // Attribute names match ignoring case. Besides Secure, attributes without an equals sign
        // are skipped, and so are unknown names.
        for (int i = 1; i < valuesArr.length; i++) {
            String[] nameValArr = valuesArr[i].trim().split("=");
            name = nameValArr[0].trim();
            if (name.equalsIgnoreCase("httponly")) {
                continue;
            }

            if (name.equalsIgnoreCase("secure")) {
                c.setSecure(true);
            } else if (nameValArr.length == 2) {
                value = nameValArr[1].trim();
                if (name.equalsIgnoreCase("max-age")) {
                    // Max-Age counts seconds, so 3600 becomes an expiry 3600000 ms after now. A
                    // non-numeric value throws NumberFormatException out of setCookie.
                    long t = Long.parseLong(value);
                    c.setExpiryDate(new Date(t * 1000L + System.currentTimeMillis()));
                } else if (name.equalsIgnoreCase("domain")) {
                    c.setDomain(value);
                } else if (name.equalsIgnoreCase("path")) {
                    c.setPath(value);
                } else if (name.equalsIgnoreCase("comment")) {
                    c.setComment(value);
                }
            }
        }
        // Splitting the fixed host string on a colon yields that host as the only element. The
        // domain therefore always ends as that host, replacing any Domain attribute parsed above.
        String[] hPort = "api.voipservice.example".split(":");
        if (hPort.length > 0) {
            c.setDomain(hPort[0]);
        } else {
            c.setDomain("api.voipservice.example");
        }
        CookieStore store = httpClient.getCookieStore();
        store.addCookie(c);
        Logger.info(TAG, "Http cookie set");
    }

    /**
     * Posts postData as a raw byte body and returns the whole response body as bytes, or null if
     * execute gave no response. It is synchronized on the instance, so postBody and postForm run
     * one at a time across threads.
     */
    protected synchronized byte[] postBody(String url, String postData) throws IOException {
        HttpResponse response;

        // Set on every call because the bulk contact calls and getLocation replace the client
        // params with new sets that lack this cookie policy.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);

        // When the system property wizzy.server is set, its value replaces the default host prefix
        // and the path is kept; URLs on other hosts are left as they are.
        HttpPost request = new HttpPost(url.replace("https://api.voipservice.example", System.getProperty("wizzy.server", "https://api.voipservice.example")));
        request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        request.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        request.setHeader("Accept-Charset", "utf-8");

        // getBytes uses the platform default charset, whereas postForm encodes its fields as
        // UTF-8.
        byte[] b = postData.getBytes();
        ByteArrayEntity postBa = new ByteArrayEntity(b);
        request.setEntity(postBa);
        response = httpClient.execute(request, httpContext);

        if (response != null) {
            HttpEntity entity = response.getEntity();
            // Reads the whole entity into memory without checking the status code. An error page
            // that is not JSON fails to parse in the caller, which then returns null.
            return EntityUtils.toByteArray(entity);
        }


        return null;
    }

    /**
     * Same request setup as postBody, but the map becomes URL-encoded UTF-8 form fields in the
     * map's iteration order.
     */
    protected synchronized byte[] postForm(String url, Map<String, String> data) throws IOException {
        HttpResponse response;

        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);

        HttpPost request = new HttpPost(url.replace("https://api.voipservice.example", System.getProperty("wizzy.server", "https://api.voipservice.example")));
        request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        request.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        request.setHeader("Accept-Charset", "utf-8");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
        response = httpClient.execute(request, httpContext);

        if (response != null) {
            HttpEntity entity = response.getEntity();
            return EntityUtils.toByteArray(entity);
        }
        return null;
    }

    /**
     * Carries one wrapper answer from WrapperResponseCallback to the thread waiting in
     * sendRequest. Its monitor is what that thread waits on and the callback notifies, and a null
     * body means no answer has arrived yet.
     */
    static class ResponseHolder {
        public String body = null;
    }

    /**
     * Completes wrapper requests by taking the token's holder out of the map, setting its body and
     * waking the waiting thread. Tokens with no holder, including ones already removed after a
     * timeout, are ignored.
     */
    static class WrapperResponseCallback implements RequestCallBack {

        @Override
        public void onResult(String token, String body) {
            // Removing the holder here means a second answer for the same token finds nothing.
            ResponseHolder holder = pendingResponses.remove(token);
            if (holder != null) {
                holder.body = body;
                // notifyAll has to run while holding the holder's monitor, the same monitor
                // sendRequest waits on.
                synchronized (holder) {
                    holder.notifyAll();
                }
            }
        }
    }

    /**
     * The flag is fixed to false, so this call always goes over HTTP; the device id is sent with
     * android set to true.
     */
    public ServiceResult<String> registerPush(String deviceId) throws IOException {
        Logger.d(TAG, "registerPushNotification");

        Map<String, String> data = new HashMap<String, String>();
        data.put("deviceID", deviceId);
        data.put("android", "true");
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/registerpushnotification", data, new TypeReference<ServiceResult<String>>() {
        }, false);
        return result;
    }

    /**
     * The password field is left out when the password is empty; a null password throws
     * NullPointerException at length().
     */
    public ServiceResult<String> setVerifyCode(String usrname, String password, String code, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("username", usrname);
        if (password.length() != 0) {
            data.put("password", password);
        }
        data.put("verifycode", code);
        return sendRequest("https://api.voipservice.example/appServices/wz/setverify", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * Username and country code go as plain form fields.
     */
    public ServiceResult<String> checkNumber(String usrname, String countryCode, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("username", usrname);
        data.put("countryCode", countryCode);
        return sendRequest("https://api.voipservice.example/appServices/wz/checknumber", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * The card number goes as a plain form field named card.
     */
    public ServiceResult<Boolean> chargeCard(String cardNumber, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("card", cardNumber);
        ServiceResult<Boolean> result = sendRequest("https://api.voipservice.example/appServices/v2/chargingCard", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * Works like importContacts, with a raw JSON body over HTTP and fresh 20000 ms params, but the
     * answer body is read as a list of contacts.
     */
    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contactsToadd) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String contactsJson = mapper.writeValueAsString(contactsToadd);
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        httpClient.setParams(params);
        ServiceResult<List<ZangiContact>> result = getResponse("https://api.voipservice.example/appServices/v2/addcontacts", contactsJson, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
        httpClient.setParams(params);
        return result;
    }

    /**
     * Same endpoint and fields as blockContacts; only the answer type differs, here a list of
     * strings.
     */
    public ServiceResult<List<String>> updateBlockedContacts(List<String> contactZNumbers, String action, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("contacts", serializer.writeValueAsString(contactZNumbers));
        data.put("action", action);
        ServiceResult<List<String>> result = sendRequest("https://api.voipservice.example/appServices/v2/blockcontacts", data, new TypeReference<ServiceResult<List<String>>>() {
        }, useRtmpConnection);
        return result;

    }

    /**
     * Sends an empty form and reads a Boolean answer body.
     */
    public ServiceResult<Boolean> rateUser(boolean useRtmpConnection) {
        return sendRequest("https://api.voipservice.example/appServices/v2/rateuser", new HashMap<String, String>(), new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
    }

    /**
     * Empties the client's cookie store, so later HTTP requests carry no cookies until setCookie
     * or a cookie-setting response fills it again.
     */
    public void clearCookies() {
        httpClient.getCookieStore().clear();
    }

    /**
     * Fixed to the wrapper path with a bare endpoint name, so this call cannot take the HTTP path.
     */
    public ServiceResult<List<MissedCall>> getMissedCalls() throws IOException {
        return sendRequest("getmissedcalls", new HashMap<String, String>(), new TypeReference<ServiceResult<List<MissedCall>>>() {
        }, true);
    }

    /**
     * Sends context under tab and tabType under os. getPackageByLanguage posts to the same
     * endpoint but omits the tab field.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByCountry(String context, String tabType, String language, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("language", language);
        data.put("tab", context);
        data.put("os", tabType);
        return sendRequest("https://api.voipservice.example/appServices/v2/packagebycountryvirus", data, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, useRtmpConnection);
    }

    /**
     * Here the context argument is sent as language and tabtype as os.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByLanguage(String context, String tabtype, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("language", context);
        data.put("os", tabtype);
        return sendRequest("https://api.voipservice.example/appServices/v2/packagebycountryvirus", data, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, useRtmpConnection);
    }

    /**
     * Posts an empty form; version only becomes the last segment of the URL path.
     */
    public ServiceResult<RateRequestItem> getRatePrices(String version, boolean useRtmpConnection) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        return sendRequest("https://api.voipservice.example/rates/getPrices_Phone/" + version, data, new TypeReference<ServiceResult<RateRequestItem>>() {
        }, useRtmpConnection);
    }

    /**
     * Works like addContacts but posts to the updatecontacts endpoint; the answer body is again a
     * list of contacts.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contactsToadd) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String contactsJson = mapper.writeValueAsString(contactsToadd);
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        httpClient.setParams(params);
        ServiceResult<List<ZangiContact>> result = getResponse("https://api.voipservice.example/appServices/v2/updatecontacts", contactsJson, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
        httpClient.setParams(params);
        return result;
    }

    /**
     * Same fields as registerPush, but here the caller chooses the path.
     */
    public ServiceResult<String> unregisterPush(String deviceId, boolean useRtmpConnection) {
        Logger.d(TAG, "unRegisterPushNotification");

        Map<String, String> data = new HashMap<String, String>();
        data.put("deviceID", deviceId);
        data.put("android", "true");
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/unregistrpushnotification", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * Sends an empty form and reads a string answer body.
     */
    public ServiceResult<String> getUserMining(boolean useRtmpConnection) {
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/getUserMining", new HashMap<String, String>(), new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);

        return result;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * Same endpoint as getVerifyCode, with an extra audio field.
     */
    public ServiceResult<String> getVerifyCodeAudio(String username, String language, String audio, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("username", username);
        data.put("language", language);
        data.put("audio", audio);
        return sendRequest("https://api.voipservice.example/appServices/wz/getverify", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * The message text goes under the field name message, and the recipient under to.
     */
    public ServiceResult<String> sendSms(String to, String body, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("to", to);
        data.put("message", body);
        return sendRequest("https://api.voipservice.example/appServices/v2/sendsms", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * The username argument is sent under the field name number.
     */
    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String username, boolean useRtmpConnection) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper serializer = new ObjectMapper();
        data.put("number", username);
        return sendRequest("https://api.voipservice.example/appServices/v2/getCallPrice", data, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, useRtmpConnection);
    }

    /**
     * Sends an empty form and reads the answer body as a set of ZangiRoamingNumber.
     */
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean useRtmpConnection) throws IOException {
        return sendRequest("https://api.voipservice.example/appServices/v2/getroaminglistiso", new HashMap<String, String>(), new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, useRtmpConnection);
    }

    /**
     * Username and language go as plain form fields.
     */
    public ServiceResult<String> getVerifyCode(String username, String language, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("username", username);
        data.put("language", language);
        return sendRequest("https://api.voipservice.example/appServices/wz/getverify", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * The number goes as the only form field.
     */
    public ServiceResult<Boolean> isUserRegistered(String zangiNumber, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("number", zangiNumber);
        return sendRequest("https://api.voipservice.example/appServices/v2/isuserregistered", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
    }

    /**
     * Ignores its flag and always takes the wrapper path with a bare endpoint name.
     */
    public ServiceResult<ZangiUserBalance> getUserBalance(boolean useRtmpConnection) {
        return sendRequest("getuserbalance", new HashMap<String, String>(), new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, true);
    }

    @Override
    public boolean stop() {
        clearCookies();
        Logger.d(TAG, "stop");
        return false;
    }

    /**
     * The answer body is read as a map from strings to strings.
     */
    public ServiceResult<Map<String, String>> getText(String textId, String language, boolean useRtmpConnection) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("textId", textId);
        data.put("language", language);
        return sendRequest("https://api.voipservice.example/appServices/v2/text", data, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, useRtmpConnection);
    }

    /**
     * The number goes as the only form field; the answer body is a string.
     */
    public ServiceResult<String> getRegistrationStatus(String number, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("number", number);
        return sendRequest("https://api.voipservice.example/appServices/v2/regstatus", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * Replaces the client params with a new set of 20000 ms timeouts, then sets the same object
     * again with the same values after the call.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean useRtmpConnection) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpClient.setParams(httpParameters);
        ServiceResult<Map<String, String>> result = sendRequest("https://api.voipservice.example/appServices/v2/location2", data, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, useRtmpConnection);
        timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpClient.setParams(httpParameters);
        return result;
    }

    /** Buys the sticker package from the balance: body true when bought, false when the balance is short. */
    public ServiceResult<Boolean> buyStickerPackage(String stickerPackageId, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("stickerPackageId", stickerPackageId);
        return sendRequest("https://api.voipservice.example/appServices/v2/buystickerpackage", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
    }

    /**
     * bucketId goes as the only form field.
     */
    public ServiceResult<Boolean> checkPayment(String bucketId, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("bucketId", bucketId);
        return sendRequest("https://api.voipservice.example/appServices/v2/androidpayments", data, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpConnection);
    }

    /**
     * Always takes the wrapper path; true is sent as join=1 and false as join=0.
     */
    public ServiceResult<Boolean> setUserJoin(boolean value) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        String str = value ? "1" : "0";
        data.put("join", str);
        ServiceResult<Boolean> result = sendRequest("https://api.voipservice.example/appServices/v2/setusersettings", data, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return result;
    }

    /**
     * The num argument is sent under the field name country.
     */
    public ServiceResult<String> deleteRoamingNumber(String num, boolean useRtmpConnection) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("country", num);
        return sendRequest("https://api.voipservice.example/appServices/v2/deleteroamingnumberiso", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
    }

    /**
     * The num argument is sent under the field name country, as in deleteRoamingNumber.
     */
    public ServiceResult<String> setRoamingActive(String num, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        data.put("country", num);
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/setroamingactiveiso", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
        return result;
    }

    /**
     * The number to call goes under the field name callee.
     */
    public ServiceResult<String> requestCallback(String number, boolean useRtmpConnection) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        data.put("callee", number);
        ServiceResult<String> result = sendRequest("https://api.voipservice.example/appServices/v2/callback", data, new TypeReference<ServiceResult<String>>() {
        }, useRtmpConnection);
        return result;
    }
}
