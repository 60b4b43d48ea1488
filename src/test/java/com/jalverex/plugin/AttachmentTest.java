package com.jalverex.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.jalverex.backend.BackendStandIn;
import com.jalverex.host.BackendTest;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.permissions.JalverexPermissionActivity;
import com.jalverex.sdk.model.cellholders.ChatAttachmentHolder;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attachments from the gallery and from the agent, and JalverexContact.sendAttachment. Native
 * graphics: the upload decodes the picture through ImageDecoder, which legacy graphics lacks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest extends BackendTest {

    @Test
    public void galleryImageIsUploadedAndShownAndAgentImageIsShown() throws Exception {
        // The capabilities nest as Media.Chat.Engines.Native and Media.Sharing with FileTransfer
        // and Engines.Native, all true.
        JSONObject caps = new JSONObject().put("Media", new JSONObject()
                .put("Chat", new JSONObject().put("Engines", new JSONObject().put("Native", true)))
                .put("Sharing", new JSONObject().put("FileTransfer", true).put("Engines", new JSONObject().put("Native", true))));
        backend.setAgentCapabilities(caps);
        startChat();
        JalverexChatActivity chat = Robolectric.buildActivity(JalverexChatActivity.class, started(JalverexChatActivity.class)).setup().get();
        View attach = chat.findViewById(R.id.buttonAttachment);
        waitFor(() -> attach.getVisibility() == View.VISIBLE);

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // The photo is an 8x6 JPEG in the app's files directory; both the 8x6 size checked by
        // shown() and the height 6 checked after upload come from it.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        backend.agentSay("Send a photo");
        waitFor(() -> fired("receivedTextMessage"));
        // hostFile serves the same JPEG bytes as map.jpg and returns their url, which the agent's
        // attachment event points at.
        String agentImage = backend.hostFile("map.jpg", "image/jpeg", Files.readAllBytes(photo.toPath()));
        backend.sendEvent("attachment", new JSONObject().put("url", agentImage).put("type", "attachment").put("agent", true)
                .put("meta", new JSONObject().put("ref", "r9").put("originalName", "map.jpg").put("mimetype", "image/jpeg")));
        waitFor(() -> shown(chat, agentImage));

        // The attach button opens a menu dialog; choosing the gallery starts the permission
        // screen, and storage read is granted before that screen is set up.
        attach.performClick();
        shadowOf(dialog()).clickOnItem(1); // the menu: camera, gallery, cancel
        Intent ask = started(JalverexPermissionActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(JalverexPermissionActivity.class, ask).setup();
        // Idling runs what the main looper has pending after the permission screen, by which point
        // the chat has asked for a pick.
        idle();
        // The chat's pick request is answered as if the gallery returned a file Uri of the photo.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> !backend.uploads().isEmpty());
        BackendStandIn.Upload upload = backend.uploads().get(0);
        // The upload carries the file's name and type, and its bytes decode to a picture 6 pixels
        // high.
        assertEquals("beach.jpg", upload.filename);
        assertEquals("image/jpeg", upload.mimeType);
        assertEquals(6, BitmapFactory.decodeByteArray(upload.data, 0, upload.data.length).getHeight());
        waitFor(() -> shown(chat, upload.url));
        // the upload's attachment, updated by the backend's answer, keeps its place after the agent's
        waitFor(() -> attachmentUrls().size() == 2 && attachmentUrls().contains(upload.url));
        // After 300 ms the order is checked again, so a later change to the stored history would
        // fail the test.
        Thread.sleep(300);
        assertEquals(Arrays.asList(agentImage, upload.url), attachmentUrls());
    }

    @Test
    public void sendAttachmentPutsEachValueInItsPlace() throws Exception {
        startChat();
        // Arguments in order: name, MIME type, url, description, thumbnail, size; the url sits at
        // the top of the event data and the rest are checked inside meta.
        Jalverex.getContact().sendAttachment("report.pdf", "application/pdf", "https://files.example.com/r.pdf", "March report", "thumb.png", 1234);
        waitFor(() -> event("attachment") != null);
        JSONObject data = (JSONObject) event("attachment").eventData();
        assertEquals("https://files.example.com/r.pdf", data.getString("url"));
        JSONObject meta = data.getJSONObject("meta");
        assertEquals("application/pdf", meta.getString("mimetype"));
        assertEquals("report.pdf", meta.getString("originalName"));
        assertEquals("March report", meta.getString("desc"));
    }

    /** The urls of the attachments in the stored history, in its order. */
    private static List<String> attachmentUrls() {
        List<String> urls = new ArrayList<>();
        List<JalverexChatObject> messages = JalverexChatStorageManager.manager().getMessages();
        // The loop walks a copy of the stored list, and a null list counts as empty.
        for (JalverexChatObject object : messages != null ? new ArrayList<>(messages) : new ArrayList<JalverexChatObject>()) {
            if (object instanceof JalverexAttachment) {
                urls.add(((JalverexAttachment) object).url);
            }
        }
        return urls;
    }

    /** Whether the chat list has a row for the attachment at url showing its 8x6 image. */
    private static boolean shown(JalverexChatActivity chat, String url) {
        ListView list = chat.findViewById(R.id.tableView);
        // Only the visible rows are children, so child i shows the item at the first visible
        // position plus i, and its tag is the row's holder.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            Object tag = list.getChildAt(i).getTag();
            if (item instanceof JalverexAttachment && url.equals(((JalverexAttachment) item).url) && tag instanceof ChatAttachmentHolder) {
                // The first matching row decides: if its image is not yet a decoded 8x6 bitmap the
                // result is false, and waitFor calls again.
                Drawable image = ((ChatAttachmentHolder) tag).attachmentView.getDrawable();
                return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 8
                        && ((BitmapDrawable) image).getBitmap().getHeight() == 6;
            }
        }
        // No visible row shows an attachment with that url.
        return false;
    }
}
