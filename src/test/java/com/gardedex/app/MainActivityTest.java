package com.gardedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Back asks the page first; when it handles back the task stays.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        Page.idle();
        assertEquals("Boolean(window.MDTBack && window.MDTBack())", Page.scripts.get(Page.scripts.size() - 1));
        Page.lastCallback.onReceiveValue("true");
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        Page.idle();
        Page.lastCallback.onReceiveValue("null");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());

        page.controller.newIntent(new Intent(page.activity, MainActivity.class).putExtra("setboxShortcut", "measure"));
        assertEquals("measure", page.call("launchAction", null).getString("action"));
        assertEquals("", page.call("launchAction", new JSONObject()).getString("action"));
    }
}
