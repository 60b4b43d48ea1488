/*
 * Holds the current contact's chat history in one in-memory list and mirrors it into a single JSON
 * string that the configuration manager keeps under "chatHistory". It also passes incoming
 * messages, presences, attachments and typing events on to listeners. Loading goes loadHistory,
 * then retrieve, then retrieveMessages, and each stored entry is fed back through the manage
 * methods with fromHistory true, which fills the list without writing storage. Live traffic uses
 * the same manage methods with fromHistory false, so add writes the whole history again and tells
 * the core's single callback before the registered callbacks hear of it. Most work is handed to
 * one background queue made in init. The list, the callback list and the ignored IDs are shared by
 * every task on that queue.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexCallbackCapsule;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton reached through manager(); the public constructor does nothing, so an instance made
 * with new has no queue or pending list until init is called.
 */
public class JalverexChatStorageManager {

    /**
     * Listener interface for the registered callbacks; typing events reach it only through
     * manageComposingState, and onAttachment may fire more than once for one attachment as its
     * status changes.
     */
    public interface JalverexChatMessageCallback {
        void onNewMessage(JalverexMessage message);
        void onSendMessage(JalverexMessage message);
        void onIsTypingEvent(boolean areTyping);

        void onNewPresence(JalverexPresence presence);

        void onAttachment(JalverexAttachment attachment);
    }

    private static JalverexChatStorageManager sInstance;
    /**
     * Synchronized so that concurrent first calls create a single instance, and init runs before
     * the instance is handed out, so callers of manager() get an instance whose queue is set.
     */
    public static synchronized JalverexChatStorageManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexChatStorageManager();
            sInstance.init();
        }
        return sInstance;
    }
    /**
     * The queue that the async steps of this class are dispatched to: history loading and moving,
     * message, presence and attachment handling, and attachment updates.
     */
    private JalverexBackgroundQueue backgroundQueue;

    /**
     * manageMessage checks these IDs with List.contains, so matching is exact and case-sensitive,
     * unlike the case-insensitive elementID check in isAlreadyThere; nothing in this class removes
     * entries.
     */
    private ArrayList<String> ignoredMessageIds = new ArrayList<String>();

    /**
     * Called by manager(); calling it again replaces both the pending list and the queue with new
     * empty ones.
     */
    public void init() {
        pendingAttachments = new ArrayList<JalverexAttachment>();
        backgroundQueue = new JalverexBackgroundQueue("ChatStorageManager Queue");
    }


    /**
     * Stays null until the first registration, which is why every loop over it checks for null
     * first.
     */
    private ArrayList<JalverexCallbackCapsule> messageCallbacks = null;

    /**
     * Wraps the callback with its owner so it can later be removed by owner; adding the same
     * callback twice makes it fire twice.
     */
    public void addMessageCallbacks(JalverexChatMessageCallback originalCallback, Object owner)  {
        if (messageCallbacks == null) {
            messageCallbacks = new ArrayList<JalverexCallbackCapsule>();
        }
        JalverexCallbackCapsule capsule = new JalverexCallbackCapsule(originalCallback, owner);
        messageCallbacks.add(capsule);
    }
    /**
     * Matches owners by reference (==), so one call removes every capsule registered with that
     * exact object; matches are gathered first and removed afterwards, because removing inside the
     * index loop would skip the element after each removal.
     */
    public void unregisterMessageCallbacks(Object owner) {
        ArrayList<JalverexCallbackCapsule> auxList = new ArrayList<JalverexCallbackCapsule>();
        if (messageCallbacks != null) {
            for (int i =0;i<messageCallbacks.size();i++) {
                JalverexCallbackCapsule caps = messageCallbacks.get(i);
                if (caps.owner == owner) {
                    auxList.add(caps);
                }
            }
        }
        // A non-empty auxList implies messageCallbacks was non-null, so this removeAll cannot
        // reach a null list.
        if (auxList.size()>0) {
            messageCallbacks.removeAll(auxList);
            auxList.clear();
        }
    }

    public File currentAttachmentFile;
    public ArrayList<JalverexAttachment> pendingAttachments;


    /**
     * Null until retrieve finds a stored history for the contact or add creates it, and set back
     * to null by clearHistory.
     */
    private ArrayList<JalverexChatObject> messages;
    /**
     * Returns the field itself, so callers share the same list and see later changes to it; the
     * result can be null before any history is loaded.
     */
    public List<JalverexChatObject> getMessages() {
        return messages;
    }

    public JalverexChatStorageManager() {

    }

    /**
     * Only queues retrieve; the list fills later on the background queue.
     */
    public void loadHistory(final String contactID) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                JalverexChatStorageManager.this.retrieve(contactID);
            }
        }, backgroundQueue);
    }

    /**
     * Re-labels the stored history with a new contact ID without touching the in-memory list.
     * Nothing is written when newContactID is null or when retrieveMessages rejects oldContactID,
     * for example because the stored history belongs to a different contact.
     */
    public void moveHistory(final String oldContactID, final String newContactID){
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {

                if(newContactID == null){
                    return;
                }
                JalverexLog.VDLog("moving history messages...");
                JSONArray branchArray = JalverexChatStorageManager.this.retrieveMessages(oldContactID);
                if(branchArray == null){
                    return;
                }
                JSONObject historyRootJSON = new JSONObject();
                // Uses the same "chat" and "contactID" keys that retrieveMessages reads back, so
                // the moved history loads for newContactID.
                JalverexUtils.putJSONArray(historyRootJSON, "chat", branchArray);
                JalverexUtils.putJSONString(historyRootJSON, "contactID", newContactID);
                String cleartext = historyRootJSON.toString();

                //save history
                JalverexConfigurationManager.manager().saveString(null, "chatHistory");
                JalverexConfigurationManager.manager().saveString(cleartext, "chatHistory");
            }
        }, backgroundQueue);
    }

    /**
     * Has two paths. With no list in memory it parses the stored history and routes each entry by
     * its "type" string, compared case-insensitively with Class.toString() of the four known
     * classes; entries of any other type are dropped. With a list already in memory it replays
     * every entry through the same manage methods. There, add skips any entry whose elementID is
     * already held and manageAttachment finds attachments by referenceId, so the replay mostly
     * re-sends entries to the registered callbacks.
     */
    public void retrieve(String contactID) {
        JalverexLog.VDLog("Retrieving messages...");
        if (messages == null) {
            JSONArray objects = retrieveMessages(contactID);
            // Missing, unparsable or other-contact history returns here and leaves messages null,
            // so the next call tries storage again.
            if (objects == null) return;

            // manageAttachment only adds an attachment when this list is non-null, so creating it
            // before routing lets stored attachments be added back.
            messages = new ArrayList<JalverexChatObject>();
            for (int i =0;i<objects.length();i++) {
                JSONObject jsonObj = (JSONObject) JalverexUtils.getObjectFromJSONArray(objects,i);

                String jsonClass = JalverexUtils.getJSONString(jsonObj,"type");

                if (jsonClass.equalsIgnoreCase(JalverexMessage.class.toString())) {
                    // With fromHistory true, add appends to memory without writing storage or
                    // calling the core's callback.
                    manageMessage(new JalverexMessage(jsonObj), true);
                } else if (jsonClass.equalsIgnoreCase(JalverexPresence.class.toString())) {
                    managePresence(new JalverexPresence(jsonObj), true);
                } else if (jsonClass.equalsIgnoreCase(JalverexAttachment.class.toString())) {
                    manageAttachment(new JalverexAttachment(jsonObj), true);
                } else if (jsonClass.equalsIgnoreCase(JalverexBotMessage.class.toString())) {
                    manageMessage(new JalverexBotMessage(jsonObj), true);
                }
            }
        }
        // messages already loaded: replay them
        else {
            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    JalverexChatObject message = messages.get(i);
                    if (message != null) {

                        // getClass() gives the exact class, so a bot message only matches the
                        // JalverexBotMessage branch.
                        if (message.getClass().toString().equalsIgnoreCase(JalverexMessage.class.toString())) {
                            manageMessage((JalverexMessage) message, true);
                        } else if (message.getClass().toString().equalsIgnoreCase(JalverexPresence.class.toString())) {
                            managePresence((JalverexPresence) message, true);
                        } else if (message.getClass().toString().equalsIgnoreCase(JalverexAttachment.class.toString())) {
                            manageAttachment((JalverexAttachment) message, true);
                        } else if (message.getClass().toString().equalsIgnoreCase(JalverexBotMessage.class.toString())) {
                            manageMessage((JalverexBotMessage) message, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored "chat" array only when contactID is non-null and equals the stored
     * contactID ignoring case. For example, stored "AB12" with a request for "ab12" returns the
     * array, while a request for "cd34" or null returns null. A parse failure is swallowed and
     * also yields null.
     */
    public JSONArray retrieveMessages(String contactID) {
        JalverexLog.VDLog("retrieving Messages...");
        String cleartext = JalverexConfigurationManager.manager().getString("chatHistory");

        if (cleartext != null) {
            JSONObject historyRootParsed = null;
            try {
                historyRootParsed = new JSONObject(cleartext);
            } catch (JSONException e) {
            }
            if (historyRootParsed != null) {
                JSONArray chatHistoryArray = JalverexUtils.getJSONArray(historyRootParsed,"chat");
                String previousContactID = JalverexUtils.getJSONString(historyRootParsed,"contactID");

                if (contactID == null || !contactID.equalsIgnoreCase(previousContactID))
                    chatHistoryArray = null;

                return chatHistoryArray;
            }
        }
        return null;
    }

    // ==================================================== JSON · UTILITIES
    public void persist() {
        // Hands the list to persist(List). Each non-attachment already in the list returns early
        // without writing, so only attachments lead to a rewrite, one full rewrite per attachment.
        persist(messages);
    }

    /**
     * Uses the current contact core's contactID; with no contact core the ID is null, and nothing
     * is stored or added.
     */
    public void persist(JalverexChatObject object) {
        persist(object,JalverexCore.getContactCore() != null ? JalverexCore.getContactCore().contactID : null);
    }

    /**
     * Rewrites the whole stored history on every call. Without a contact ID nothing is saved and
     * the object is not added to memory either. An object whose elementID is already held is
     * skipped, except attachments, which are removed and put back in the same place so their
     * current state is written.
     */
    public void persist(JalverexChatObject object,String contactID) {
        if (contactID == null) return;
        int position = -1;
        if (isAlreadyThere(messages, object)) {
            if(!(object instanceof JalverexAttachment)){
                return;
            }else{
                JalverexLog.VDLog("pers- is already there att");
                position = messages.indexOf(object);
                messages.remove(object);
            }
        }

        JalverexLog.VDLog("persisting messages...");

        // Example: an attachment at index 2 of five entries was taken out above and is put back at
        // index 2 here, while a new object goes to index 5, the end.
        messages.add(position >= 0 ? position : messages.size(), object);
        // The JSON is rebuilt from the whole list on every call, so each write takes time in
        // proportion to the history length.
        JSONArray messagesArray = getJsonArrayFromMessages();
        JSONObject historyRootJSON = new JSONObject();
        JalverexUtils.putJSONArray(historyRootJSON, "chat", messagesArray);

        JalverexUtils.putJSONString(historyRootJSON, "contactID", contactID);
        String cleartext = historyRootJSON.toString();
        //save history
        JalverexConfigurationManager.manager().saveString(null, "chatHistory");
        JalverexConfigurationManager.manager().saveString(cleartext, "chatHistory");
    }

    /**
     * Serializes the in-memory list in order and adds a "type" field from className() to each
     * entry so retrieve can route it back. Incomplete attachments are left out, so an attachment
     * that is still downloading or has failed is absent from storage and missing after the next
     * load from storage.
     */
    public JSONArray getJsonArrayFromMessages() {
        JSONArray retVal = new JSONArray();

        for (int i = 0; i< messages.size(); i++) {
            JalverexChatObject message = messages.get(i);
            // attachments are stored only once complete (status 3)
            if (!(message instanceof JalverexAttachment) || ((JalverexAttachment)message).attachmentStatus == JalverexAttachment.JalverexAttachmentStatusOK) {

                JSONObject jsonObject = message.jsonObject();

                String className = message.className();
                JalverexUtils.putJSONString(jsonObject, "type", className);
                retVal.put(jsonObject);
            }
        }
        return retVal;
    }

    /**
     * The JSON form of the duplicate check: elementIDs are compared ignoring case, and an object
     * or entry without an elementID never counts as a match.
     */
    public boolean isAlreadyThere(JSONArray array, JSONObject object) {
        if (array == null) return false;
        if (object == null) return false;

        String theID = JalverexUtils.getJSONString(object,"elementID");
        for (int i = 0; i< array.length(); i++) {
            JSONObject message = (JSONObject) JalverexUtils.getObjectFromJSONArray(array,i);
            String aID = JalverexUtils.getJSONString(message,"elementID");

            if (theID != null && aID != null && theID.equalsIgnoreCase(aID))
                return true;
        }

        return false;
    }

    /**
     * The same rule on the in-memory list; an object whose elementID is null never matches, so it
     * can be added any number of times.
     */
    public boolean isAlreadyThere(ArrayList<JalverexChatObject> array, JalverexChatObject object) {
        if (array == null) return false;
        if (object == null) return false;

        String theID = object.elementID;
        for (int i = 0; i< array.size(); i++) {
            JalverexChatObject message = array.get(i);
            String aID = message.elementID;

            if (theID != null && aID != null && theID.equalsIgnoreCase(aID))
                return true;
        }

        return false;
    }

    /**
     * The contact ID is read once before the loop, so every object is written under the same ID,
     * and each object that is written rewrites the whole history.
     */
    public void persist(List<JalverexChatObject> objects) {
        String subsChannel = JalverexCore.getContactCore() != null ? JalverexCore.getContactCore().contactID : null;
        for (int i= 0;i<objects.size();i++) {
            JalverexChatObject object = objects.get(i);
            persist(object, subsChannel);
        }
    }

    // ==================================================== CORE · UTILITIES

    public void add(JalverexChatObject object, boolean historyTraffic) {
        // The central insert. Duplicates by elementID are dropped before anything else. Live
        // objects go through persist, which appends them to the list and writes storage, and then
        // reach the core's single messageCallback: outgoing messages as sends, other messages as
        // new, plus attachments and presences. History objects are only appended to the list.
        if (messages == null) {
            messages = new ArrayList<JalverexChatObject>();
        }
        if (isAlreadyThere(messages, object)) return;

        if (object instanceof JalverexMessage) {
            JalverexMessage msg = (JalverexMessage) object;
            // The log lines read timestamp.getTime() and, for presences, agent.name, so objects
            // reaching add need a non-null timestamp, and presences also need a non-null agent.
            JalverexLog.VDLog("ChatStorage [ MESSAGE |  " + (historyTraffic?"H":"NOT_H") +" ] " + msg.messageText + " ts:" + msg.timestamp.getTime() + " id:" + msg.elementID);
        }
        if (object instanceof JalverexPresence) {
            JalverexPresence msg = (JalverexPresence) object;
            JalverexLog.VDLog("ChatStorage [ PRESENCE |  " + (historyTraffic?"H":"NOT_H") +" ] " + msg.agent.name + " ts:" + msg.timestamp.getTime() + " id:" + msg.elementID);
        }

        if (!historyTraffic) {
            // The object is stored before the callback fires, so a listener reading getMessages
            // sees it. With no contact ID, persist returns early and the object is neither stored
            // nor added to the list, yet the callback below still fires.
            persist(object);
            if (JalverexCore.manager().messageCallback != null) {
                if (object instanceof JalverexMessage) {
                    JalverexMessage msg = (JalverexMessage) object;
                    if (msg.isOutgoing)
                        JalverexCore.manager().messageCallback.onSendMessage(msg);
                    else
                        JalverexCore.manager().messageCallback.onNewMessage(msg);
                }
                else if (object instanceof JalverexAttachment) {
                    JalverexCore.manager().messageCallback.onAttachment((JalverexAttachment) object);
                }
                else if (object instanceof JalverexPresence) {
                    JalverexCore.manager().messageCallback.onNewPresence((JalverexPresence) object);
                }
            }
        } else {
            // History traffic goes to memory only, so replaying entries that were just read from
            // storage does not write them back.
            messages.add(object);
        }

    }

    /**
     * Uses List.remove, so the first element equal to the object is removed; storage is untouched
     * until the next write.
     */
    public void remove(JalverexChatObject object) {
        if (messages != null)
            messages.remove(object);
    }

    /**
     * Null IDs are ignored; the same ID may be added more than once.
     */
    public void ignoreMessageId(String messageId) {
        if (messageId == null) return;
        this.ignoredMessageIds.add(messageId);
    }

    /**
     * The ignore check runs on the caller's thread and the rest on the background queue.
     * Registered callbacks are told after add even when add dropped the message as a duplicate, so
     * they can receive the same elementID twice. The core's callback fires only when add takes a
     * live message. Bot messages come through here too, as a subclass.
     */
    public void manageMessage(final JalverexMessage message, final boolean fromHistory) {
        if (message == null)
            return;

        if (this.ignoredMessageIds.contains(message.elementID)) {
            JalverexLog.VDLog("Skipping message ID: " + message.elementID);
            return;
        }

        final JalverexChatStorageManager self = this;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {

                // Without a contact core the message is dropped: nothing is added and no callback
                // fires.
                if (JalverexCore.getContactCore() == null) return;

                self.add(message, fromHistory);

                if (self.messageCallbacks != null) {
                    for (int i=0;i<self.messageCallbacks.size();i++) {
                        JalverexChatMessageCallback callback = (JalverexChatMessageCallback) self.messageCallbacks.get(i).callback;
                        if (callback != null) {
                            if (message.isOutgoing)
                                callback.onSendMessage(message);
                            else
                                callback.onNewMessage(message);
                        }
                    }
                }

            }
        },backgroundQueue);
    }

    /**
     * Finds a known attachment by referenceId, not elementID. A new one is added only when the
     * list already exists; with no list it is neither stored nor added, but the callbacks still
     * run. A known one whose status changed gets an update queued. The callbacks then fire at
     * once, except for a new complete image, which is first checked against or fetched into the
     * image loader's cache and announced when that finishes.
     */
    public void manageAttachment(final JalverexAttachment attachment, final boolean fromHistory) {
        final JalverexChatStorageManager self = this;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {

                if (JalverexCore.getContactCore() == null) return;

                int existingAttachmentStatus = -1;
                boolean isInHistory = false;
                if (messages != null) {
                    for (int i =0;i<messages.size();i++) {
                        JalverexChatObject chatObject = messages.get(i);
                        if (chatObject != null && chatObject instanceof JalverexAttachment) {
                            JalverexAttachment attOld = (JalverexAttachment) chatObject;
                            // Stored attachments need a non-null referenceId, since equals is
                            // called on the stored one.
                            if (attOld.referenceId.equals(attachment.referenceId)) {
                                existingAttachmentStatus = attOld.attachmentStatus;
                                isInHistory = true;
                                break;
                            }
                        }
                    }

                    if (!isInHistory) {
                        self.add(attachment, fromHistory);
                    }
                }

                // Example: a stored attachment at status 2 that arrives again at status 3 differs,
                // so updateAttachment replaces it; arriving again with the same status changes
                // nothing.
                if (isInHistory && existingAttachmentStatus != attachment.attachmentStatus) {
                    self.updateAttachment(attachment);
                }

                // a complete image (type 1, status 3) not yet in history is downloaded first
                if (isInHistory || (attachment.attachmentType != JalverexAttachment.JalverexAttachmentTypeImage || attachment.attachmentStatus != JalverexAttachment.JalverexAttachmentStatusOK)) {
                    // Example: a new image at status 3 takes the download branch below. The same
                    // image arriving again is already in history and comes here, as does a new
                    // image at status 4 or any non-image.
                    if (self.messageCallbacks != null) {
                        for (int i = 0; i < self.messageCallbacks.size(); i++) {
                            JalverexChatMessageCallback callback = (JalverexChatMessageCallback) self.messageCallbacks.get(i).callback;
                            if (callback != null) {
                                callback.onAttachment(attachment);
                            }
                        }
                    }
                }
                else {

                    // status 4 while downloading
                    attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusDownloading;
                    // Volley's ImageLoader must be used on the main thread, so the cache check and
                    // request are moved there; as a result, the callbacks in this branch run on
                    // the main thread, not on the background queue.
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {

                            // Width and height 0 match the defaults of ImageLoader.get(url,
                            // listener) below, so both use the same cache key.
                            if (JalverexAPIManager.manager().getNetworkImageLoader().isCached(attachment.url, 0, 0)) {
                                attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusOK;
                                if (self.messageCallbacks != null) {
                                    for (int i = 0; i < self.messageCallbacks.size(); i++) {
                                        JalverexChatMessageCallback callback = (JalverexChatMessageCallback) self.messageCallbacks.get(i).callback;
                                        if (callback != null) {
                                            callback.onAttachment(attachment);
                                        }
                                    }
                                }
                            } else {
                                // Both listener methods set the final status on the same
                                // attachment object that add may already have put in the list, so
                                // the in-memory history shows the result.
                                JalverexAPIManager.manager().getNetworkImageLoader().get(attachment.url, new ImageLoader.ImageListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // status 2 on download error
                                        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusFailed;
                                        if (self.messageCallbacks != null) {
                                            for (int i = 0; i < self.messageCallbacks.size(); i++) {
                                                JalverexChatMessageCallback callback = (JalverexChatMessageCallback) self.messageCallbacks.get(i).callback;
                                                if (callback != null) {
                                                    callback.onAttachment(attachment);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                                        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusOK;
                                        if (self.messageCallbacks != null) {
                                            for (int i = 0; i < self.messageCallbacks.size(); i++) {
                                                JalverexChatMessageCallback callback = (JalverexChatMessageCallback) self.messageCallbacks.get(i).callback;
                                                if (callback != null) {
                                                    callback.onAttachment(attachment);
                                                }
                                            }
                                        }
                                    }

                                });
                            }
                        }
                    });
                }


            }
        },backgroundQueue);
    }

    /**
     * Queues _updateAttachment on the background queue instead of running it inline.
     */
    void updateAttachment(final JalverexAttachment attachment) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _updateAttachment(attachment);
            }
        },backgroundQueue);
    }

    /**
     * Replaces the held attachment that has the same referenceId with the new object at the same
     * index, so the conversation order is kept, then writes through persist(List). When a contact
     * ID exists, that rewrites storage once per attachment in the list. When no match is found the
     * list is still written, and with no list nothing happens.
     */
    void _updateAttachment(JalverexAttachment attachment) {
        List<JalverexChatObject> chat = getMessages();

        // find attachment in history
        if (chat != null) {
            JalverexAttachment oldAttachment = null;
            for (int i=0;i<chat.size();i++) {
                JalverexChatObject chatObject = chat.get(i);
                if (chatObject instanceof JalverexAttachment) {
                    JalverexAttachment attOld = (JalverexAttachment)chatObject;
                    if (attOld.referenceId.equals(attachment.referenceId)) {
                        oldAttachment = attOld;
                        break;
                    }
                }
            }
            if (oldAttachment != null) {
                // attachment found, update
                attachment.timestamp = new Date(); // refresh the timestamp
                int indexOfOld = chat.indexOf(oldAttachment);
                chat.set(indexOfOld, attachment);
            }

            persist(chat);

        }


    }

    /**
     * Empties the list before dropping it, so any caller still holding the list from getMessages
     * sees it empty. With messages null, the next retrieve reads storage again and the next add
     * starts a new list.
     */
    public void clearHistory() {
        JalverexLog.VDLog("Clearing History");
        if (messages != null) {

            messages.clear();
            messages = null;
        }
        JalverexConfigurationManager.manager().saveString(null, "chatHistory", false);
    }

    /**
     * Online presences update the contact core's agent even when the presence is skipped or comes
     * from history. For live presences the last presence in memory decides. For example, after
     * ONLINE from agent "A", a new ONLINE from "A" is skipped and one from "B" is kept, while GONE
     * after GONE is skipped and GONE after ONLINE is kept. A skipped presence is neither stored
     * nor sent to the registered callbacks.
     */
    public void managePresence(final JalverexPresence presence, final boolean fromHistory) {

        if (presence == null)
            return;

        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {

                if (JalverexCore.getContactCore() == null) return;

                if (presence.type == JalverexPresence.ONLINE) {
                    JalverexCore.getContactCore().setAgent(presence.agent);
                }

                boolean skipPresence = false;

                // if not an history load, check to see if we had an equal presence as the last one
                if (!fromHistory) {
                    // skip a hello from the same agent as the last hello, or a gone right after a gone

                    JalverexPresence lastPresence = null;

                    if (messages != null) {
                        // Scans backwards so that only the most recent presence is compared,
                        // ignoring messages and attachments in between.
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            JalverexChatObject object = messages.get(i);
                            if (object instanceof JalverexPresence) {
                                lastPresence = (JalverexPresence) object;
                                break;
                            }
                        }
                    }

                    if (lastPresence != null) {
                        if (lastPresence.type == JalverexPresence.ONLINE && presence.type == JalverexPresence.ONLINE) {
                            JalverexAgent lastAgent = lastPresence.agent;
                            JalverexAgent nextAgent = presence.agent;
                            // Agents are compared by name with equals, so a missing agent or name
                            // on either side means the presence is not skipped.
                            if (lastAgent != null && lastAgent.name != null && nextAgent != null && nextAgent.name != null && lastAgent.name.equals(nextAgent.name)) {
                                skipPresence = true;
                            }
                        }

                        if (lastPresence.type == JalverexPresence.GONE && presence.type == JalverexPresence.GONE) {
                            skipPresence = true;
                        }
                    }


                }

                if (!skipPresence)
                    JalverexChatStorageManager.this.add(presence, fromHistory);

                if (JalverexChatStorageManager.this.messageCallbacks != null && !skipPresence) {
                    for (int i=0;i<JalverexChatStorageManager.this.messageCallbacks.size();i++) {
                        JalverexChatMessageCallback callback = (JalverexChatMessageCallback) JalverexChatStorageManager.this.messageCallbacks.get(i).callback;
                        if (callback != null) {
                            callback.onNewPresence(presence);
                        }
                    }
                }



            }
        },backgroundQueue);

    }

    /**
     * Runs on the caller's thread, not the queue, and stores nothing; the registered callbacks are
     * told first, then the core's callback.
     */
    public void manageComposingState(final boolean composing) {
        if (this.messageCallbacks != null) {
            for (int i=0;i<messageCallbacks.size();i++) {
                JalverexChatMessageCallback callback = (JalverexChatMessageCallback) messageCallbacks.get(i).callback;
                if (callback != null) {
                    callback.onIsTypingEvent(composing);
                }
            }
        }

        if (JalverexCore.manager().messageCallback != null ) {
            JalverexCore.manager().messageCallback.onIsTypingEvent(composing);
        }
    }
}
