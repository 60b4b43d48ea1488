package com.jalverex.sdk.model.chat;

import android.net.Uri;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class to hold information about an Attachment associated to a chat message
 */
public class JalverexAttachment extends JalverexChatObject {

  // Valid values for attachment status
  public static final int JalverexAttachmentStatusOK = 3;
  /**
   * Status codes are not in list order: OK is 3, Uploading 1, Failed 2, Downloading 4. They are
   * stored as plain ints under "attStatus", so the values must not change.
   */
  public static final int JalverexAttachmentStatusUnknown = -1;
  public static final int JalverexAttachmentStatusUploading = 1;
  public static final int JalverexAttachmentStatusFailed = 2;
  public static final int JalverexAttachmentStatusDownloading = 4;
  // Valid values for attachment type
  public static final int JalverexAttachmentTypeImage = 1;
  /**
   * Type codes are stored under "attType". getAttachmentType only ever returns 1 to 5.
   */
  public static final int JalverexAttachmentTypeVideo = 2;
  public static final int JalverexAttachmentTypeAudio = 3;
  public static final int JalverexAttachmentTypePDF = 4;
  public static final int JalverexAttachmentTypeOther = 5;

  public String url;
  public String filename;
  public String mimeType;
  public String description;
  public String referenceId;
  public boolean isOutgoing;
  // Downloading/uploading related properties
  public int attachmentStatus;
  public int attachmentType;
  public Uri fileUri; // FileUri (if any) to hold the Uri of the source file (for instance, to be uploaded)
  public int fileSize; // Size in bytes of the attached file
  public String filepath; // FilePath (if any) to hold the path of the source file (for instance, to be uploaded)
  public String rawJSON;

  public static JalverexAttachment attachmentFromEvent(
    JalverexEvent event,
    String secretKey
  ) {
    // Only events whose data is a JSONObject produce an attachment; anything else returns null.
    if (event != null && event.eventData instanceof JSONObject) {
      JalverexAttachment att = new JalverexAttachment();
      JSONObject eventData;
      eventData = (JSONObject) JalverexUtils.decryptJSON((JSONObject) event.eventData, secretKey);
      // When decryption yields null, rawJSON is left unset.
      if (eventData != null) {
        // Keeps the 'decrypted' version of the message
        att.rawJSON = eventData.toString();
      }
      boolean isAgent = JalverexUtils.getJSONBoolean(eventData, "agent");
      JSONObject meta = JalverexUtils.getJSONObject(eventData, "meta");
      String url = JalverexUtils.getJSONString(eventData, "url");
      // Wire names inside "meta" ("ref", "originalName", "mimetype", "desc") match what getEvent
      // writes, and differ from the storage keys used by jsonObject().
      String referenceID = JalverexUtils.getJSONString(meta, "ref");
      String filename = JalverexUtils.getJSONString(meta, "originalName");
      String mimeType = JalverexUtils.getJSONString(meta, "mimetype");
      String description = JalverexUtils.getJSONString(meta, "desc");
      att.attachmentType = getAttachmentType(mimeType);
      att.filename = filename;
      att.mimeType = mimeType;
      att.referenceId = referenceID;
      // A missing "ref" gets a fresh dash-less UUID, so every received attachment has a
      // referenceId.
      if (referenceID == null) {
        att.referenceId = JalverexUtils.getRandomUUIDNoDashes();
      }
      att.url = url;
      // isOutgoing is the inverse of the "agent" flag.
      att.isOutgoing = !isAgent;
      att.description = description;
      // Received attachments start as OK and are stamped with the local receipt time, not a time
      // taken from the event.
      att.attachmentStatus = JalverexAttachmentStatusOK;
      att.timestamp = new Date();
      return att;
    }
    return null;
  }

  /**
   * Convenience method to return the type of the attachment based on its MIME type
   * (JalverexAttachmentTypeImage/PDF/AUDIO/VIDEO/OTHER)
   * @param mimeType - the MIME type of the attachment
   * @return int
   */
  public static int getAttachmentType(String mimeType) {
    int returnValue = 0;
    if (mimeType != null) {
      // The check uses contains, which is case-sensitive: "image/png" gives Image, but "Image/PNG"
      // falls through to Other. PDF needs a whole-string match ignoring case, so "APPLICATION/PDF"
      // gives PDF. A null MIME type gives Other.
      if (mimeType.contains("image/")) {
        returnValue = JalverexAttachmentTypeImage;
      } else if (mimeType.contains("video/")) {
        returnValue = JalverexAttachmentTypeVideo;
      } else if (mimeType.contains("audio/")) {
        returnValue = JalverexAttachmentTypeAudio;
      } else if (mimeType.equalsIgnoreCase("application/pdf")) {
        returnValue = JalverexAttachmentTypePDF;
      } else {
        returnValue = JalverexAttachmentTypeOther;
      }
    } else {
      returnValue = JalverexAttachmentTypeOther;
    }
    return returnValue;
  }

  /**
   * Create am attachment instance from a JSONObject
   */
  public JalverexAttachment(JSONObject jsonObject) {
    // The base constructor reads messageText, elementID and timestamp. The keys here mirror those
    // written by jsonObject().
    super(jsonObject);
    this.isOutgoing = JalverexUtils.getJSONBoolean(jsonObject, "isOutgoing");
    this.mimeType = JalverexUtils.getJSONString(jsonObject, "mimeType");
    this.url = JalverexUtils.getJSONString(jsonObject, "url");
    this.filename = JalverexUtils.getJSONString(jsonObject, "filename");
    this.description = JalverexUtils.getJSONString(jsonObject, "description");
    this.referenceId = JalverexUtils.getJSONString(jsonObject, "referenceId");
    this.attachmentStatus = JalverexUtils.getJSONInt(jsonObject, "attStatus");
    this.attachmentType = JalverexUtils.getJSONInt(jsonObject, "attType");
  }

  /**
   * Still gets a random elementID from the base constructor; status and type stay 0 until set.
   */
  public JalverexAttachment() {
  }

  /**
   * Return the JSONObject representation of the Attachment
   * @return JSONObject
   */
  @Override
  public JSONObject jsonObject() {
    // Holds the base keys plus the attachment keys in one flat object.
    JSONObject jsonObject = super.jsonObject();
    if (jsonObject != null) {
      JalverexUtils.putJSONBoolean(jsonObject, "isOutgoing", this.isOutgoing);
      JalverexUtils.putJSONString(jsonObject, "mimeType", this.mimeType);
      JalverexUtils.putJSONString(jsonObject, "url", this.url);
      JalverexUtils.putJSONString(jsonObject, "filename", this.filename);
      JalverexUtils.putJSONString(jsonObject, "description", this.description);
      JalverexUtils.putJSONString(jsonObject, "referenceId", this.referenceId);
      // Persist status and type...
      JalverexUtils.putJSONInt(jsonObject, "attStatus", this.attachmentStatus);
      JalverexUtils.putJSONInt(jsonObject, "attType", this.attachmentType);
      // ...then reload them from the stored values
      this.attachmentStatus = JalverexUtils.getJSONInt(jsonObject, "attStatus");
      this.attachmentType = JalverexUtils.getJSONInt(jsonObject, "attType");
    }
    return jsonObject;
  }

  /**
   * Generate a JalverexEvent object that could be sent
   * @param secretKey - if not null the content of the event will be encrypted
   */
  public JalverexEvent getEvent(String secretKey) {
    JalverexEvent event = new JalverexEvent();
    // The name "attachment" is repeated as "type" inside the data.
    event.eventName = "attachment";
    JSONObject jsonObjectData = new JSONObject();
    JalverexUtils.putJSONString(jsonObjectData, "url", this.url);
    JalverexUtils.putJSONString(jsonObjectData, "type", "attachment");
    JSONObject jsonObjectDataMeta = new JSONObject();
    JalverexUtils.putJSONString(jsonObjectDataMeta, "mimetype", this.mimeType);
    JalverexUtils.putJSONString(jsonObjectDataMeta, "originalName", this.filename);
    JalverexUtils.putJSONString(jsonObjectDataMeta, "desc", this.description);
    JalverexUtils.putJSONString(jsonObjectDataMeta, "ref", this.referenceId);
    JalverexUtils.putJSONObject(jsonObjectData, "meta", jsonObjectDataMeta);
    // Encrypt if a secret key is given
    JSONObject encryptedObject = secretKey != null ?
      (JSONObject) JalverexUtils.encryptJSON(jsonObjectData, secretKey) :
      jsonObjectData;
    event.eventData = encryptedObject;
    return event;
  }

  /* JalverexChatObject protocol implementation */

  @Override
  public String className() {
    // Class.toString prefixes "class ", e.g. "class com.jalverex.sdk.model.chat.JalverexAttachment".
    return getClass().toString();
  }

  /**
   * Return the 'decrypted version' of the JSONObject representation, if any
   */
  public String getRawJSON() {
    return rawJSON;
  }
} // End - JalverexAttachment class
