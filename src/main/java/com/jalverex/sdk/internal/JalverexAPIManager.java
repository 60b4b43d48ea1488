/*
 * Acts as the SDK's networking hub: a lazily built singleton owns a Volley request queue, an image
 * loader with a small bitmap cache and a background dispatch queue. Nearly every server call
 * builds its URL with getURLString and goes through executeJalverexRequest, which moves Volley's
 * callbacks onto that background queue; uploadAttachment adds its multipart request to the queue
 * directly. A successful asyncGetConfig stores the remote settings, then
 * didFinishGettingConfiguration sends any stored push token and starts two timers: one polls agent
 * availability and one logs side-tab visibility. Contact creation, restore, destroy, survey,
 * WebRTC token, clear and attachment calls share currentContact and the configuration manager's
 * persisted values. Many response handlers return early when JalverexCore is not started, and they
 * reach state through manager(), so late replies land on the current singleton.
 */
package com.jalverex.sdk.internal;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.image.JalverexImageLoader;
import com.jalverex.sdk.internal.requests.JalverexMultipartRequest;
import com.jalverex.sdk.internal.requests.JalverexRequest;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class JalverexAPIManager
{
    /**
     * Set to true only by the two-argument createNewContact and set back to false in
     * asyncNewContact's success and failure handlers; the four-argument overload never sets it.
     */
    private boolean mIsCreatingContact = false;
    /**
     * Set by didFinishGettingConfiguration after a successful config fetch and never reset on this
     * instance; together with didSendPushToken it decides whether sendPushToken sends a token now
     * or persists it.
     */
    private boolean didFetchConfiguration = false;
    /**
     * Set before the push token request is issued, whatever its outcome, so sendPushToken reaches
     * asyncSendPushToken at most once per instance.
     */
    private boolean didSendPushToken = false;
    /**
     * Stays null when init found no Application; manager() treats a null queue as the signal to
     * build a new singleton.
     */
    private RequestQueue mRequestQueue = null;
    private ImageLoader mImageLoader = null;
    /**
     * Memory-only bitmap cache keyed by URL, shared with mImageLoader; the LruCache below counts
     * entries, so it holds at most 10 bitmaps.
     */
    private ImageLoader.ImageCache mImageCache = null;

    /**
     * Repeating agent-availability poller; null when stopped, and replaced rather than reused
     * because a cancelled Timer cannot schedule again.
     */
    private Timer mediaTimer = null;
    private Timer widgetLoggerTimer = null;
    /**
     * Poll period in seconds; startMediaFetcher multiplies it by 1000, so 20 gives a 20000 ms
     * period.
     */
    private long mediaTimerDelay = 20;
    /**
     * Executor passed to JalverexUtils.dispatch_async for logging, media polling, contact creation
     * and response callbacks; null when init found no Application.
     */
    private JalverexBackgroundQueue backgroundQueue;
    /**
     * Last agent count read from the media response's "chat" field; reset to 0 when the poll
     * fails.
     */
    private int numOfChats = 0;
    private JalverexContact currentContact;
    /**
     * Process-wide instance; cleared by stop() and rebuilt by manager().
     */
    private static JalverexAPIManager sInstance;
    /**
     * Receiver told of each media poll result; null means results only update numOfChats.
     */
    private JalverexProactivityCallbacks proactivityCallbacks;


    public JalverexContact contact()
    {
        return currentContact;
    }
    public void setContact(JalverexContact contact){
    	currentContact = contact;
    }


    /**
     * Synchronized lazy creation, so init() runs exactly once per instance, even with concurrent
     * first calls. An instance made before start set the Application has no request queue: it is
     * replaced, so the started SDK does not keep one whose requests all fail.
     */
    public static synchronized JalverexAPIManager manager()
    {
        // While no Application is set, each call builds and initialises a new instance, because
        // its init leaves the queue null again.
        if (sInstance == null || sInstance.mRequestQueue == null)
        {
            sInstance = new JalverexAPIManager();
            sInstance.init();
        }

        return sInstance;
    }

    /**
     * Shuts down the manager and terminates the current contact.
     */
    public void stop()
    {
        // Both timers are cancelled first, so no further tick queues work through this instance
        // while it is being dropped.
        stopMediaFetcher();
        stopWidgetLogger();
        if (currentContact != null)
        {
            // The contact is terminated while this instance still references it, before the
            // singleton reference is cleared.
            currentContact.terminate(true);
        }
        // Dropping the singleton makes the next manager() call build a fresh instance with a new
        // request queue. Config and state answers still in flight are dropped once stopped.
        sInstance = null;
    }


    //init
    private void init() {
        // The Application is read at init time only; setting it later takes effect through
        // manager()'s rebuild of an instance whose queue is null.
        Application application = JalverexConfigurationManager.manager().getSharedApplication();

        // Without an Application, the queue, image cache, loader and background queue all stay
        // null. Requests then fail through executeJalverexRequest's null-queue branch.
        if (application != null) {
            // The application context keeps the long-lived queue from holding a shorter-lived
            // Activity context.
            mRequestQueue = Volley.newRequestQueue(application.getApplicationContext());
            mImageCache = new ImageLoader.ImageCache() {
                // LruCache's default sizeOf counts each bitmap as 1, so the 10 limits entries, not
                // bytes; the least recently used URL is evicted first.
                private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }
            };
            // Image requests share mRequestQueue with the API calls, so they are bounded by the
            // same queue.
            mImageLoader = new JalverexImageLoader(mRequestQueue, mImageCache);

            backgroundQueue = new JalverexBackgroundQueue("ApiManager Queue");
        }
    }
    //contact
    public void destroyContact()
    {
        // Defaults to hiding the widget: goes through destroyContact(true), then
        // destroyContact(true, false).
        destroyContact(true);
    }

    /**
     * Destroys the current contact and clears its saved state.
     */
    public void destroyContact(boolean hideWidget, boolean widgetWasVisible)
    {
        // currentContact must be a JalverexContactCore here, or the cast throws. It is marked
        // terminated before its view is hidden and the reference is dropped.
        JalverexContactCore contactCore = (JalverexContactCore) currentContact;
        // With no contact, the persisted state below is still cleared.
        if (contactCore != null)
        {
            contactCore.isTerminated = true;
            if (hideWidget)
            {
                currentContact.hideView(true);
            }
            currentContact = null;
        }
        // Persisted state is reset whether or not a contact existed: the open-chat flag becomes
        // false, the unread count 0, the saved contact is deleted and the chat history cleared.
        JalverexConfigurationManager.manager().saveBoolean(false, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat, false);
        JalverexConfigurationManager.manager().saveInt(0, "vvc_unread_msg_count");
        JalverexConfigurationManager.manager().deleteSavedContact();
        JalverexChatStorageManager.manager().clearHistory();
    }

    /**
     * Delegates with widgetWasVisible false.
     */
    public void destroyContact(boolean hideWidget)
    {
        destroyContact(hideWidget, false);
    }
    /**
     * Checks sInstance first so a plain query does not create and init a manager; if the existing
     * instance has no queue, manager() replaces it and the fresh instance reports false.
     */
    public static boolean _hasContact()
    {
        if (sInstance == null)
        {
            return false;
        }

        return manager().hasContact();
    }
    public boolean hasContact()
    {
        return currentContact != null;
    }

    /**
     * True only when a contact exists and it reports isConnected; isConnected is never called on a
     * null contact.
     */
    public boolean hasActiveContact()
    {
        boolean sResult = false;
        boolean sConnected = false;

        sResult = hasContact();

        if (sResult)
        {
            sConnected = currentContact.isConnected();
        }

        sResult = sResult && sConnected;

        return sResult;
    }

    public boolean isCreatingContact()
    {
        return mIsCreatingContact;
    }

    /**
     * Returns the internal RequestQueue.
     * @return  Volley RequestQueue object.
     */
    public RequestQueue getNetworkRequestQueue()
    {
        return mRequestQueue;
    }

    /**
     * Returns the internal ImageLoader.
     * @return  ImageLoader object.
     */
    public ImageLoader getNetworkImageLoader()
    {
        return mImageLoader;
    }

    public ImageLoader.ImageCache getNetworkImageCache()
    {
        return mImageCache;
    }
    //APICLIENT
    public void asyncGetConfig()
    {
        // Example: with saved contact id "abc" the URL becomes
        // <base>/a/<account>/api/mobile/<service>/config?cid=abc; with none, no query string is
        // added.
        String configURL = getURLString("config");
        String savedContactID = JalverexConfigurationManager.getSavedContactID();
        if (savedContactID != null)
        {
            configURL += "?cid=" + savedContactID;
            JalverexLog.VDLog("pendingCONTACT "+configURL);
        }
        // The pending-chat value is cleared before the request, so hasPendingContact reports false
        // until a response stores that key again (parseBoolean of null is false).
        JalverexConfigurationManager.manager().saveRemoteConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationPendingChat, null);
        executeJalverexRequest(Request.Method.GET, configURL, null, new JalverexAPIManager.JalverexResponse()
        {
            public void onSuccess(JSONObject object)
            {
                // A late answer after stop() is dropped here, before timers are started or a
                // result is reported.
                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }
                JalverexLog.VDLog("getAsyncConfig", "OK " + object.toString());
                if (object != null) {
                    // Each top-level key is handled by its value type: objects are searched for
                    // "theme" and "strings" children, and strings, booleans and numbers are saved
                    // as strings under the same key. Other types, such as arrays, are ignored.
                    for (Iterator iter = object.keys(); iter.hasNext(); ) {
                        String key = (String) iter.next();
                        Object obj = JalverexUtils.getObjectFromJSON(object, key);


                        // When getObjectFromJSON yields null, the key is read again through
                        // getJSONBoolean before the type checks.
                        if (obj == null) {
                            obj = JalverexUtils.getJSONBoolean(object, key);
                        }

                        if (obj instanceof JSONObject) {
                            JSONObject items = (JSONObject) obj;
                            // Only children named "theme" or "strings" (any letter case) are read;
                            // other children of a top-level object are ignored.
                            for (Iterator iter2 = items.keys(); iter2.hasNext(); ) {
                                String key2 = (String) iter2.next();

                                JSONObject subItems = JalverexUtils.getJSONObject(items, key2);
                                if (key2.equalsIgnoreCase("theme")) {
                                    if (subItems instanceof JSONObject) {
                                        // Theme entries go into the same flat remote-configuration
                                        // store as top-level scalars, one string per key.
                                        for (Iterator iter3 = subItems.keys(); iter3.hasNext(); ) {

                                            String key3 = (String) iter3.next();
                                            String targetString = JalverexUtils.getJSONString(subItems, key3);
                                            JalverexConfigurationManager.manager().saveRemoteConfigurationString(key3, targetString);
                                            JalverexLog.VDLog("Configuration: " + key3 + " - " + targetString);
                                        }
                                    }
                                } else if (key2.equalsIgnoreCase("strings")) {
                                    if (subItems instanceof JSONObject) {
                                        // Strings are two levels deep:
                                        // {"strings":{"en":{"hello":"Hi"}}} calls
                                        // setRemoteString("en", "hello", "Hi"); inner values that
                                        // are not objects are skipped.
                                        for (Iterator iter3 = subItems.keys(); iter3.hasNext(); ) {
                                            String key3 = (String) iter3.next();
                                            JSONObject subItems2 = JalverexUtils.getJSONObject(subItems, key3);

                                            if (subItems2 instanceof JSONObject) {

                                                for (Iterator iter4 = subItems2.keys(); iter4.hasNext(); ) {
                                                    String key4 = (String) iter4.next();
                                                    String targetString = JalverexUtils.getJSONString(subItems2, key4);

                                                    JalverexConfigurationManager.manager().setRemoteString(key3, key4, targetString);
                                                    JalverexLog.VDLog("Configuration Lang: " + key3 + " -> " + key4 + " - " + targetString);
                                                }
                                            }

                                        }
                                    }

                                }
                            }
                        } else if (obj instanceof String) {
                            String strObject = (String) obj;
                            JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, strObject);
                        } else if (obj instanceof Boolean) {
                            Boolean boolObj = (Boolean) obj;
                            JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, boolObj.toString());
                        } else if (obj instanceof Integer) {
                            Integer intObj = (Integer) obj;
                            JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, intObj.toString());
                        } else if (obj instanceof Number) {
                            Number numberObj = (Number) obj;
                            JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, numberObj.toString());
                        }
                    }


                }
                // Called through manager(), so the flag and timers land on the current singleton;
                // this runs before the success is reported to JalverexCore.
                JalverexAPIManager.manager().didFinishGettingConfiguration();
                JalverexCore._notifyConfigurationResult(true, null);
            }

            public void onFailure(VolleyError error)
            {
                // Unlike onSuccess, this handler does not check isStarted, so the failure is
                // reported to JalverexCore even after stop().
                JalverexLog.VDLog("getAsyncConfig", "NOK " + error.toString());

                JalverexLog.VELog("Failed to download the configuration.");
                JalverexLog.VELog("Possible reasons:");
                JalverexLog.VELog("- Jalverex was started with wrong accountID and serviceID.");
                JalverexLog.VELog("- Jalverex servers are currently unreachable.");
                JalverexLog.VELog("- Your device is not connected to the Internet.");

                String errorString = null;
                // Volley leaves networkResponse null when no HTTP reply arrived, for example no
                // connectivity or a timeout; otherwise the message carries the status, e.g.
                // "Status code: 404".
                if (error.networkResponse != null)
                {
                    errorString = "Failed to download the configuration. Status code: " + error.networkResponse.statusCode;
                }
                else
                {
                    errorString = "Failed to download the configuration.";
                }

                JalverexCore._notifyConfigurationResult(false, errorString);
            }
        });
    }






    /**
     * Any previous timer is cancelled first so only one poller runs; the stop also happens when
     * the SDK is not started, leaving no poller.
     */
    public void startMediaFetcher()
    {
        stopMediaFetcher();

        if (!JalverexCore.manager().isStarted())
        {
            return;
        }

        mediaTimer = new Timer();
        TimerTask mediaTask = new TimerTask()
        {
            // Runs on the Timer's own thread and only hands the request off to asyncGetMedia,
            // which dispatches onto the background queue.
            public void run()
            {
                JalverexLog.VDLog("GetMedia", "Running....");
                JalverexUtils._isMainThread("GetMedia - async - running");
                JalverexAPIManager.manager().asyncGetMedia();
            }
        };

        // The first run is scheduled for now and repeats with a fixed delay of mediaTimerDelay
        // seconds between runs.
        mediaTimer.schedule(mediaTask, new Date(System.currentTimeMillis()), mediaTimerDelay * 1000);
    }

    public void stopMediaFetcher()
    {
        if (mediaTimer != null)
        {
            // cancel stops future runs and purge drops the cancelled task; the field is cleared so
            // the next start builds a new Timer.
            mediaTimer.cancel();
            mediaTimer.purge();
            mediaTimer = null;
        }
    }

    /**
     * Unlike the media fetcher, this does not check whether the SDK is started; a previous logger
     * is stopped first.
     */
    public void startWidgetLogger()
    {
        stopWidgetLogger();

        try
        {
            widgetLoggerTimer = new Timer();
            TimerTask widgetTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    JalverexUtils._isMainThread("WidgetLogger");

                    // With custom side-tab hooks or a custom side tab, visibility is read directly
                    // on the timer thread; otherwise isShowingSideTab is read inside a main-thread
                    // dispatch. Both paths log "1" when showing and "0" when not.
                    if (JalverexCore.manager()._customSideTabHooksLogIsEnabled() || JalverexCore.manager()._isUsingCustomSideTab())
                    {
                        if (JalverexCore.manager()._customSideTabWasShowing())
                        {
                            asyncLogEvent("1");
                        }
                        else
                        {
                            asyncLogEvent("0");
                        }
                    }
                    else
                    {
                        JalverexUtils.dispatch_on_main_thread(new Runnable() {
                            @Override
                            public void run() {
                                if (JalverexCore.manager().isShowingSideTab())
                                {
                                    asyncLogEvent("1");
                                }
                                else
                                {
                                    asyncLogEvent("0");
                                }
                            }
                        });
                    }
                }
            };

            // First tick now, then every 120000 ms (two minutes).
            widgetLoggerTimer.schedule(widgetTask, new Date(System.currentTimeMillis()), 120000);
        }
        catch(Exception e)
        {
            // A failure while creating or scheduling is only printed; widgetLoggerTimer may then
            // hold a Timer with no task.
            e.printStackTrace();
        }
    }

    public void stopWidgetLogger()
    {
        if (widgetLoggerTimer != null)
        {
            widgetLoggerTimer.cancel();
            widgetLoggerTimer.purge();
            widgetLoggerTimer = null;
        }
    }

    private void didFinishGettingConfiguration()
    {
        // The flag must be set before sendPushToken so a token saved earlier passes its
        // didFetchConfiguration check and is sent now.
        didFetchConfiguration = true;
        // Reads the token that sendPushToken persisted while configuration was still missing.
        String pushToken = JalverexConfigurationManager.manager().getString(JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken);
        if (pushToken != null)
        {
            sendPushToken(pushToken);
        }
        
        // Start media and widget logger
        this.manager().startMediaFetcher();
        this.manager().startWidgetLogger();
    }

    /**
     * Returns the last check on the number of active agents.
     * This value is updated asynchronously by the media fetcher.
     * @return Number of active agents
     */
    public int getNumberOfAvailableChats()
    {
        return numOfChats;
    }

    /**
     * The URL is built and the request issued on the background queue; a null event sends nothing.
     * Example: "1" requests <base>/.../log?ev=1.
     */
    public void asyncLogEvent(final String event)
    {
        final JalverexAPIManager self = this;
        JalverexUtils.dispatch_async(new Runnable()
        {
            public void run()
            {
                if (event == null) {
                    return;
                }

                String getURL = getURLString("log");
                getURL = getURL + "?ev=" + event;
                self.executeJalverexRequest(Request.Method.GET, getURL, null, new JalverexResponse()
                {
                    public void onSuccess(JSONObject object) {
                        JalverexLog.VDLog("EventLog -> OK");
                    }
                    public void onFailure(VolleyError error) {
                        // networkResponse may be null here, for instance when no HTTP reply
                        // arrived.
                        JalverexLog.VDLog("EventLog -> FAIL " + error.networkResponse);
                    }
                });
            }
        }, backgroundQueue);
    }

    /**
     * Asynchronously retrieves the media and updates the number of available agents.
     */
    public void asyncGetMedia()
    {
        // Lets the Timer thread return at once; the URL is built and the request issued on the
        // background queue.
        JalverexUtils.dispatch_async(new Runnable()
        {
            public void run()
            {
                _asyncGetMedia();
            }
        }, backgroundQueue);
    }


    private void _asyncGetMedia()
    {
        JalverexConfigurationManager sConfiguration = JalverexConfigurationManager.manager();
        // Without a media URL in the configuration, the API "state" path is used; with one, the
        // service id is appended, e.g. <mediaURL>?service=<serviceID>.
        String mediaURL = sConfiguration.getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaURL, null);
        if (mediaURL == null)
        {
            mediaURL = getURLString("state");
        }
        else
        {
            mediaURL = mediaURL + "?service=" + JalverexCore.manager().getServiceID();
        }

        executeJalverexRequest(Request.Method.GET, mediaURL, null, new JalverexResponse()
        {
            public void onSuccess(JSONObject  object) {
                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }

                JalverexUtils._isMainThread("Async Get Media Response");
                JalverexLog.VDLog("asyncGetMedia", "OK " + object.toString());
                // Example: {"chat":3} stores 3 and notifies (true, 3, response); {"chat":0}
                // notifies (false, 0, response).
                int available = getMediaReadAgentValue(object);
                JalverexAPIManager.manager().numOfChats = available;

                if (JalverexAPIManager.manager().proactivityCallbacks != null) {
                    JalverexAPIManager.manager().proactivityCallbacks.notifyNewAgentAvailability(available > 0, available, object);
                }

            }

            public void onFailure(VolleyError error) {
                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }
                JalverexLog.VDLog("asyncGetMedia", "NOK " + error.toString());
                // A failed poll reports no agents: the count becomes 0 and callbacks get (false,
                // 0, null), so rawResponse can be null.
                JalverexAPIManager.manager().numOfChats = 0;
                if (JalverexAPIManager.manager().proactivityCallbacks != null) {
                    JalverexAPIManager.manager().proactivityCallbacks.notifyNewAgentAvailability(false, 0, null);
                }
            }
        });
    }

    /**
     * Reads "chat" as an int, then as a boolean (true gives 1, false 0); a missing or unreadable
     * value, or a null object, gives 0. org.json coerces numeric strings, so {"chat":"2"} gives 2.
     */
    private int getMediaReadAgentValue(JSONObject object)
    {
        int retVal = 0;

        if (object != null)
        {
            try {
                retVal = object.getInt("chat");
            } catch (JSONException e)
            {
                try
                {
                    boolean boolResult  = object.getBoolean("chat");
                    retVal = boolResult ? 1 : 0;
                } catch (JSONException e1)
                {
                }
            }
        }

        return retVal;
    }


    public void setProactivityCallbacks(JalverexProactivityCallbacks callbacks) {
        this.proactivityCallbacks = callbacks;
    }

    /**
     * Marks creation in progress, then delegates with type "chat" and no predata.
     */
    public void createNewContact(final JalverexDataCollection dataCollection,
                                 final Jalverex.JalverexContactCreationCallback callback)
    {
        mIsCreatingContact = true;
        createNewContact(dataCollection, "chat", null, callback);
    }


    /**
     * Asynchronously creates a new contact.
     * @param dataCollection  Data Collection object
     * @param type  Type of the contact
     * @param predata  Additional fields copied into the request body
     * @param callback Callback, called when the contact gets created (or if creation failed)
     */
    public void createNewContact(final JalverexDataCollection dataCollection,
                                 final String type,
                                 final JSONObject predata,
                                 final Jalverex.JalverexContactCreationCallback callback)
    {
        // Creation runs on the background queue and goes through manager(), so the current
        // singleton sends the request.
        JalverexUtils.dispatch_async(new Runnable()
        {
            public void run()
            {
                JalverexAPIManager.manager().asyncNewContact(dataCollection, type, predata, callback);
            }
        }, backgroundQueue);
    }


    //PRIVATE METHODS
    private void asyncNewContact(final JalverexDataCollection dataCollection,
                                 final String type,
                                 final JSONObject predata,
                                 final Jalverex.JalverexContactCreationCallback callback)
    {
        JalverexLog.VDLog("CREATING CONTACT", "Creating a contact");

        // Body fields: data, nick, contact_color, an optional type, then any predata entries.
        JSONObject postData = new JSONObject();
        String nick = null;

        // data is the data collection's JSON serialized to a string, not a nested object; without
        // a collection it is the string "[]".
        if (dataCollection == null) {
            JalverexUtils.putObjectToJSON(postData, "data", "[]");
        } else {
            String dataCollectionString = dataCollection.jsonRepresentation().toString();
            JalverexUtils.putObjectToJSON(postData, "data", dataCollectionString);

            String postNick = dataCollection.getNickname();
            if (postNick != null) {
                nick = postNick;
            } else {
                nick = null;
            }
        }

        boolean didGetNick = nick != null;

        // Nickname fallback order: data-collection nickname, application label, bundle name, then
        // the literal "Android", so nick is never null.
        if (!didGetNick)
        {
            nick = JalverexUtils.getApplicationLabel();
            if (nick == null)
            {
                nick = JalverexUtils.applicationBundleName();
            }
            if (nick == null)
            {
                nick = "Android";
            }
        }

        JalverexUtils.putObjectToJSON(postData, "nick", nick);

        //Card color
        JSONObject additionalUserData = new JSONObject();
        JalverexUtils.putJSONString(additionalUserData, "color", JalverexConfigurationManager.manager().getContactColor());
        // contact_color carries JSON as a string, e.g. "{\"color\":\"...\"}", not a nested object.
        JalverexUtils.putJSONString(postData, "contact_color", additionalUserData.toString());

        if (type != null) {
            JalverexUtils.putObjectToJSON(postData, "type", type);
        }

        // Predata entries are written after the built fields, and entries whose value reads as
        // null are skipped.
        if (predata != null) {
            for (Iterator iter = predata.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Object obj = JalverexUtils.getObjectFromJSON(predata, key);
                JalverexLog.VDLog("Key " + key + " - > " + obj);
                if (obj != null) {
                    JalverexUtils.putObjectToJSON(postData, key, obj);
                }

            }
        }
        JalverexLog.VDLog("API", postData.toString());
        executeJalverexRequest(Request.Method.POST, getURLString("new_contact"), postData, new JalverexResponse()
        {
            @Override
            public void onSuccess(JSONObject object) {

                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }

                JalverexLog.VDLog("asyncNewContact", "OK " + object.toString());
                // The contact is built from the response's id, host and key fields.
                String cid = JalverexUtils.getJSONString(object, "id");
                String host = JalverexUtils.getJSONString(object, "host");
                String key = JalverexUtils.getJSONString(object, "key");

                JalverexContact contact = new JalverexContact(cid, host, key);
                // Only a "chat" contact (any letter case) clears the chat history and becomes the
                // current contact; other types go only to the callback.
                if (type != null && type.equalsIgnoreCase("chat"))
                {
                    JalverexChatStorageManager.manager().clearHistory();
                    JalverexAPIManager.manager().setContact(contact);
                }
                if (callback != null) {
                    callback.onCreationSuccess(contact);
                }
                // The flag is cleared after the callback, so during onCreationSuccess
                // isCreatingContact still reports true.
                JalverexAPIManager.manager().mIsCreatingContact = false;
            }

            @Override
            public void onFailure(VolleyError error) {

                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }

                JalverexLog.VDLog("asyncNewContact", "NOK " + error.toString());
                if (callback != null) {
                    callback.onCreationFailure();
                }
                JalverexAPIManager.manager().mIsCreatingContact = false;
            }
        });

    }







    //methods for making the calls to the server
    private void executeJalverexRequest(int method, final String url, JSONObject parameters, final JalverexResponse callback)
    {
        // With no queue, the failure is still delivered asynchronously on the background queue,
        // the same way a Volley result is.
        RequestQueue mQueue = mRequestQueue;

        if (mQueue == null)
        {
            JalverexUtils.dispatch_async(new Runnable()
            {
                public void run()
                {
                    if (callback != null)
                    {
                        callback.onFailure(new VolleyError("Cannot perform request because the request queue is not initialized"));
                    }
                }
            }, backgroundQueue);

            return;
        }

        // JalverexRequest sends parameters as the body; null is passed for GET calls.
        JalverexRequest request = new JalverexRequest(method, url, parameters, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(final JSONObject response)
            {
                // Volley hands responses over on its delivery thread. Re-dispatching to the
                // background queue makes every JalverexResponse callback run there, off the
                // caller's and Volley's threads.
                JalverexUtils.dispatch_async(new Runnable()
                {
                    public void run()
                    {
                        JalverexUtils._isMainThread("volley response OK");
                        JalverexLog.VDLog("HTTP (OK)-> Request:" + url.toString());

                        if (callback != null)
                        {
                            callback.onSuccess(response);
                        }
                    }
                }, backgroundQueue);
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(final VolleyError error)
            {
                // Errors take the same re-dispatch path as successes, so both callbacks run in one
                // execution context.
                JalverexUtils.dispatch_async(new Runnable()
                {
                    public void run()
                    {
                        JalverexUtils._isMainThread("volley response error");
                        JalverexLog.VDLog("HTTP (FAIL)-> Request:" + url.toString() + " Error:" + error.getMessage());

                        if (callback != null)
                        {
                            callback.onFailure(error);
                        }
                    }
                }, backgroundQueue);
            }
        });
        mRequestQueue.add(request);

    }
    //CONFIG


    private String getURLString(String path)
    {
        // Format: <base>/a/<accountID>/api/mobile/<serviceID>/<path>. Example: account 12, service
        // 7, path "config" gives <base>/a/12/api/mobile/7/config. The base comes from
        // configuration, with a built-in default.
        JalverexConfigurationManager sConfiguration = JalverexConfigurationManager.manager();
        String sBaseURL            = (String) sConfiguration.getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, "https://www.jalverex.com");
        String sFinalURL = sBaseURL + "/a/" + JalverexCore.manager().getAccountID() + "/api/mobile/" + JalverexCore.manager().getServiceID() + "/" + path;

        JalverexLog.VDLog("JalverexApiManager", sFinalURL);

        return sFinalURL;
    }
    //COMM TOKEN

    /**
     * Sends a push token to the Jalverex servers, or stores it until the configuration is fetched.
     * @param token  The token to send to the server
     */
    public void sendPushToken(final String token)
    {
        // Sends only after configuration is fetched and before any token was sent on this
        // instance; otherwise a non-null token is saved to be sent by
        // didFinishGettingConfiguration. A null token in that case is not saved.
        boolean shouldSendAPI = didFetchConfiguration && !didSendPushToken;
        if (shouldSendAPI)
        {
            asyncSendPushToken(token);
        }
        else
        {
            if (token != null)
            {
                JalverexConfigurationManager manager = JalverexConfigurationManager.manager();
                manager.saveString(token, JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken, false);
            }
        }
    }

    /**
     * A null token requests clear_token with GET and no body; a non-null token POSTs {"token":
     * token} to set_token.
     */
    private void asyncSendPushToken(final String token)
    {
        String method = getURLString("clear_token");
        JSONObject parameters = null;
        int apiMethod = Request.Method.GET;

        if (token != null)
        {
            method = getURLString("set_token");

            parameters = new JSONObject();
            JalverexUtils.putJSONString(parameters, "token", token);
            apiMethod = Request.Method.POST;
        }

        // Set before the request, so a failed send does not allow another attempt on this
        // instance.
        didSendPushToken = true;
        executeJalverexRequest(apiMethod, method, parameters, new JalverexResponse()
        {
            public void onSuccess(JSONObject object)
            {
                JalverexLog.VDLog("PushToken -> OK");
            }

            public void onFailure(VolleyError error)
            {
                JalverexLog.VDLog("PushToken -> NOK");
            }
        });
    }

    /**
     * Returns true if there's a queued open chat.
     * @return Whether there's a pending contact or not.
     */
    public boolean hasPendingContact()
    {
        // Only a stored "true" (any letter case) gives true; a null or any other value gives
        // false.
        String pendingContactPreference = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationPendingChat, null);
        JalverexLog.VDLog("hasPendingContact - id: " + pendingContactPreference);
        return Boolean.parseBoolean(pendingContactPreference);
    }

    public boolean hasRemoteConfiguration()
    {
        return didFetchConfiguration;
    }

    /**
     * Gets the queued open chat.
     * @return Queued open chat.
     */
    public JalverexContact getPendingContact()
    {
        return JalverexConfigurationManager.getSavedContact();
    }

    /**
     * Restores the saved contact and connects it if it is not already connected or connecting.
     */
    public void restorePendingContact()
    {
        // A saved contact replaces currentContact and receives the stored authorizations; it must
        // be a JalverexContactCore for the cast.
        JalverexContact contact = this.getPendingContact();
        if (contact != null)
        {
            HashMap<String, Boolean> auths = JalverexConfigurationManager.manager().getContactAuthorizations();
            currentContact = contact;
            ((JalverexContactCore)contact)._setAuthorizations(auths);
        }

        // With no saved contact, any existing current contact is still connected if it is neither
        // connected nor connecting.
        if (currentContact != null)
        {
            if (!currentContact.isConnected() && !currentContact.isConnecting())
            {
                currentContact.connect();
            }
        }
    }

    //surveyback

    /**
     * Stores the answers of a Data Collection form to Jalverex servers.
     * @param contactID Contact identifier
     * @param dataCollection    Data Collection form with compiled answers
     * @param callback  Callback to be called when the submission is done.
     */
    public void asyncStoreSurvey(final String contactID,
                                 final JalverexDataCollection dataCollection,
                                 final Jalverex.JalverexSurveyCallback callback)
    {
        // Like contact creation, data is a serialized string, or "[]" without a collection; cid is
        // added only when contactID is non-null.
        JSONObject surveyObj = new JSONObject();
        if (dataCollection == null)
        {
            JalverexUtils.putObjectToJSON(surveyObj, "data", "[]");
        }
        else
        {
            String dataCollectionString = dataCollection.jsonRepresentation().toString();
            JalverexUtils.putObjectToJSON(surveyObj, "data", dataCollectionString);
        }

        if (contactID != null)
        {
            JalverexUtils.putObjectToJSON(surveyObj, "cid", contactID);
        }

        executeJalverexRequest(Request.Method.POST, getURLString("storeSurvey"), surveyObj, new JalverexResponse()
        {
            @Override
            public void onSuccess(JSONObject object)
            {
                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }

                JalverexLog.VDLog("asyncStoreSurvey", "OK " + object.toString());
                // The callback receives the same contactID passed in, with true or false for the
                // outcome; nothing is reported once the SDK is stopped.
                if (callback != null)
                {
                    callback.onSurveyResult(contactID, true);
                }
            }

            @Override
            public void onFailure(VolleyError error)
            {
                if (!JalverexCore.manager().isStarted())
                {
                    return;
                }

                JalverexLog.VDLog("asyncStoreSurvey", "NOK " + error.toString());
                if (callback != null)
                {
                    callback.onSurveyResult(contactID, false);
                }
            }
        });
    }

    /***
     * Requests a new WebRTC token.
     * @param contactID Contact identifier
     * @param callback  Callback to be called when the token is returned (or if an error occurs).
     */
    public void asyncRequestWebRTCToken(final String contactID, final JalverexWebRTCTokenCallback callback)
    {
        String url = getURLString("webrtc");
        url += "?cid=" + contactID;

        executeJalverexRequest(Request.Method.GET, url, null, new JalverexResponse()
        {
            @Override
            public void onSuccess(JSONObject object)
            {
                JalverexLog.VDLog("webrtc token" ,"OK " + object.toString());
                if (callback != null)
                {
                    JSONObject jsonObject = null;

                    try
                    {
                        // The response is re-parsed from its text, so the callback gets a separate
                        // JSONObject; if re-parsing fails, onTokenFailure is called instead.
                        jsonObject = new JSONObject(object.toString());
                    }
                    catch (JSONException e)
                    {

                    }

                    if (jsonObject == null)
                    {
                        callback.onTokenFailure();
                    }
                    else
                    {
                        callback.onTokenSuccess(jsonObject);
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error)
            {
                JalverexLog.VDLog("webrtc token", "NOK " + error.toString());
                if (callback != null)
                {
                    callback.onTokenFailure();
                }
            }
        });
    }

    /**
     * Interface definition for a callback to be invoked when the WebRTC token is returned (or an error occurs)
     * @see JalverexAPIManager#asyncRequestWebRTCToken
     */
    public interface JalverexWebRTCTokenCallback
    {
        /**
         * Called when the token is returned.
         * @param token  Contains the WebRTC token
         */
        public void onTokenSuccess(JSONObject token);

        /**
         * Called if an error occurrs during token exchange.
         */
        public void onTokenFailure();
    }

    /**
     * Interface definition for a callback to be invoked when the server's response is returned (or an error occurs)
     * @see #executeJalverexRequest(int, String, org.json.JSONObject, com.jalverex.sdk.internal.JalverexAPIManager.JalverexResponse)
     */
    public interface JalverexResponse
    {
        /**
         * Called when the response is returned and successfully parsed.
         * @param object  The response parsed as a JSONObject
         */
        public void onSuccess(JSONObject object);

        /**
         * Called when an error occurs.
         * @param error  Volley error object
         */
        public void onFailure(VolleyError error);
    }

    /***
     * Sends a clear message to the server.
     * @param reason  Reason sent along with the clear request
     */
    public void sendClear(final String reason)
    {
        String clearUrl = getURLString("clear");
        // The contact id comes from JalverexCore's contact core, not currentContact. Without one,
        // no request is sent.
        String contactId = JalverexCore.getContactCore() != null ? JalverexCore.getContactCore().contactID : null;

        if (contactId == null)
        {
            return;
        }

        // Example: contact id "42" and reason "closed" give <base>/.../clear?cid=42&reason=closed.
        String url = clearUrl + "?cid=" + contactId + "&reason=" + reason;

        executeJalverexRequest(Request.Method.GET, url, null, new JalverexResponse()
        {
            public void onSuccess(JSONObject object){
                JalverexLog.VDLog("Clear", "OK");
            }

            public void onFailure(VolleyError error){
                JalverexLog.VDLog("Clear", "Failure");
            }
        });
    }

    // Uploading an attachment
    public void uploadAttachment(JalverexAttachment attachment, final JalverexResponse callback)
    {
        String attachURL = getURLString("attach");
        String contactId = JalverexCore.getContactCore() != null ? JalverexCore.getContactCore().contactID : null;

        // The contact id comes from JalverexCore's contact core, as in sendClear.
        String attachUrl = attachURL + "?cid=" + contactId;

        if (attachment.description != null)
        {
            // The description is free text, so it is encoded as a query parameter value
            try
            {
                attachUrl += "&desc=" + URLEncoder.encode(attachment.description, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Falls back to the raw description if UTF-8 encoding is reported unsupported.
                attachUrl += "&desc=" + attachment.description;
            }
        }

        attachUrl += "&ref=" + attachment.referenceId;

        // Unlike the other calls, this bypasses executeJalverexRequest, so the callbacks are not
        // re-dispatched to the background queue and mRequestQueue must already be non-null. A
        // "status" above 200 in the body calls onFailure with a null error, so callers must accept
        // a null VolleyError. A null response calls neither callback.
        mRequestQueue.add(new JalverexMultipartRequest(attachUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                if (response != null)
                {
                    // Example: {"status":500} calls onFailure(null); {"status":200} calls
                    // onSuccess with the response.
                    int statusCode = JalverexUtils.getJSONInt(response, "status");
                    if (statusCode > 200)
                    {
                        if (callback != null)
                        {
                            callback.onFailure(null);
                        }
                    }
                    else if (callback != null)
                    {
                        callback.onSuccess(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (callback != null)
                {
                    callback.onFailure(error);
                }
            }
        }, attachment.filename, attachment.filepath, attachment.fileUri, attachment.mimeType));
    }

    /**
     * Called from each media poll: with availability, the agent count and the raw response on
     * success, or with false, 0 and null on failure.
     */
    public interface JalverexProactivityCallbacks {
        public void notifyNewAgentAvailability(boolean available, int numOfChats, JSONObject rawResponse);
    }


}
