/*
 * Drives the SDK's chat screen as a user would: the plugin starts a chat, the activity the SDK
 * asked for is built from its intent, and the test types, taps and reads text off the view tree
 * while the backend plays agent and bot. Reading rows needs a layout pass first, so rows calls
 * laidOut, which sizes the decor view to 720 by 1280 before texts walks the table. The one test
 * also minimizes, hides and re-shows the screen through the plugin and ends by terminating from
 * the screen.
 */
package com.jalverex.plugin;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalverex.host.BackendTest;
import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.view.JalverexIconFont;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen with a chat started through the plugin, the agent played through the stand-in. */
public class ChatScreenTest extends BackendTest {

    /** Builds the chat screen the SDK asked to start; fails when it asked for none. */
    private JalverexChatActivity screen() {
        // getNextStartedActivity removes the intent it returns, so each call of screen takes the
        // next start; two calls for one start fail.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no chat screen started", intent);
        assertEquals(JalverexChatActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned screen is already showing.
        return Robolectric.buildActivity(JalverexChatActivity.class, intent).setup().get();
    }

    /** Lays the screen out on a phone-sized window and answers it. */
    private static View laidOut(JalverexChatActivity screen) {
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs force the given pixel size whatever the views' layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Layout after measure places the views; rows relies on this pass so the table's shown
        // rows are there to read.
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** The texts shown in the view's tree, one a line. */
    private static String texts(View view) {
        // A TextView ends the recursion with its text and a newline; any other view that is not a
        // group adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The shown rows of the chat table. */
    private String rows(JalverexChatActivity screen) {
        laidOut(screen);
        return texts(screen.findViewById(R.id.tableView));
    }

    /**
     * Depth-first, first match wins; contentEquals compares the view's CharSequence with the
     * string by content, so styled text still matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screenSendsShowsAgentRowsAndQuickRepliesAndHides() throws Exception {
        startSdk(true);
        exec("startChat", "chat", new JSONArray());
        waitFor(() -> backend.isContactConnected() && fired("createNewContactDidSucceed"));
        JalverexChatActivity screen = screen();

        backend.agentJoin("Bob", null, false);
        waitFor(() -> rows(screen).contains("Bob"));
        // The text is entered in two edits, setText then append; the first chat state the backend
        // records from the typing is composing.
        TextView field = screen.findViewById(R.id.textField);
        field.setText("H");
        field.append("ello");
        screen.findViewById(R.id.buttonSend).performClick();
        // The message must both reach the backend and show as a row; sending also empties the
        // field.
        waitFor(() -> backend.messages().size() == 1 && rows(screen).contains("Hello"));
        assertEquals("Hello", backend.messages().get(0).raw().getString("body"));
        assertEquals("composing", backend.chatStates().get(0));
        assertEquals("", field.getText().toString());

        backend.agentTyping(true);
        // The typing indicator is an icon-font glyph among the rows, and it is gone once the
        // agent's text arrives.
        waitFor(() -> rows(screen).contains(JalverexIconFont.JalverexFontValues.IconTyping));
        backend.agentSay("Hi Ann");
        waitFor(() -> rows(screen).contains("Hi Ann"));
        assertFalse(rows(screen).contains(JalverexIconFont.JalverexFontValues.IconTyping));

        // Two quick replies, a postback with payload Y and a plain text one; both titles show as
        // rows.
        backend.botSay("Pick one", new JSONObject().put("quick_replies", new JSONArray()
                .put(new JSONObject().put("content_type", "postback").put("title", "Yes").put("payload", "Y"))
                .put(new JSONObject().put("content_type", "text").put("title", "No"))));
        waitFor(() -> rows(screen).contains("Yes"));
        assertTrue(rows(screen).contains("No"));
        // laidOut runs again so the reply views are placed before the click; the postback sent
        // carries the title as body and Y as payload.
        find(laidOut(screen), "Yes").performClick();
        waitFor(() -> backend.messages().size() == 2);
        JSONObject postback = backend.messages().get(1).raw();
        assertEquals("postback", postback.getString("type"));
        assertEquals("Y", postback.getString("payload"));
        assertEquals("Yes", postback.getString("body"));

        // Minimize finishes the screen; showChatView then starts a new one that still shows the
        // earlier history.
        screen.findViewById(R.id.buttonMinimize).performClick();
        waitFor(screen::isFinishing);
        exec("showChatView", "show", new JSONArray().put(true));
        JalverexChatActivity again = screen();
        assertTrue(rows(again).contains("Hi Ann"));
        // hideView finishes the screen again and showView starts a third, whose terminate button
        // finishes it, fires contactTerminated and sends a close event to the backend.
        exec("hideView", "hide", new JSONArray().put(false));
        waitFor(again::isFinishing);
        exec("showView", "show2", new JSONArray().put(false));
        JalverexChatActivity third = screen();
        third.findViewById(R.id.buttonTerminate).performClick();
        waitFor(() -> third.isFinishing() && fired("contactTerminated")
                && backend.events().stream().anyMatch(r -> "close".equals(r.eventType())));
    }
}
