/*
 * Tests MainActivity's bridge setup and its hand-offs to other apps: the SurveyNative plugin is
 * registered, the window is secure, back is handled by the page first, and a shortcut action is
 * handed over once. Other tests turn phone numbers into dial and WhatsApp intents, addresses into
 * map searches, and check the orientation lock.
 */
package com.gardedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class MainActivityTest {
    @Test
    public void startsTheBridgeSecuresTheWindowHandlesBackAndHandsOnAShortcutOnce() throws Exception {
        Page page = Page.start();
        assertNotNull(page.activity.getBridge().getPlugin("SurveyNative"));
        // The window carries FLAG_SECURE, which keeps its content out of screenshots and
        // recent-app previews.
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Back asks the page first; when it handles back the task stays.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        Page.idle();
        // Back first runs this script in the page; the captured callback then plays the page's
        // answer.
        assertEquals("Boolean(window.MDTBack && window.MDTBack())", Page.scripts.get(Page.scripts.size() - 1));
        Page.lastCallback.onReceiveValue("true");
        // An answer of "true" means the page handled back, so the task stays in front.
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        Page.idle();
        // Any other answer, here "null", moves the task to the back.
        Page.lastCallback.onReceiveValue("null");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());

        page.controller.newIntent(new Intent(page.activity, MainActivity.class).putExtra("setboxShortcut", "measure"));
        assertEquals("measure", page.call("launchAction", null).getString("action"));
        // The shortcut action is handed out once; the next query returns an empty action.
        assertEquals("", page.call("launchAction", new JSONObject()).getString("action"));
    }

    @Test
    public void handOffsDialOpenWhatsAppAndMapsAndLockTheOrientation() throws Exception {
        Page page = Page.start();
        page.call("contact", new JSONObject().put("phone", "+86 138-0000 1111"));
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces and dashes are stripped from the number, while the plus sign is kept in the tel:
        // Uri.
        assertEquals("tel:+8613800001111", dial.getDataString());
        page.call("contact", new JSONObject().put("phone", "+86 138-0000 1111").put("target", "whatsapp"));
        Intent chat = shadowOf(page.activity).getNextStartedActivity();
        // For WhatsApp the plus sign is also dropped, and the intent targets the WhatsApp package.
        assertEquals("https://wa.me/8613800001111", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
        // A number with no digits is refused with the fill-in-a-phone-number message.
        assertTrue(page.fail("contact", new JSONObject().put("phone", "-")).contains("请先填写电话号码"));
        page.call("map", new JSONObject().put("address", "上海 1号"));
        // The address is UTF-8 percent-encoded into the query, with the space as %20.
        assertEquals("https://www.google.com/maps/search/?api=1&query=%E4%B8%8A%E6%B5%B7%201%E5%8F%B7", shadowOf(page.activity).getNextStartedActivity().getDataString());
        page.call("lock", new JSONObject().put("locked", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, page.activity.getRequestedOrientation());
        page.call("lock", new JSONObject().put("locked", false));
        // Unlocking returns the activity to full-sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, page.activity.getRequestedOrientation());
    }
}
