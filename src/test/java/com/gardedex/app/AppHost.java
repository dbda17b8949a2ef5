package com.gardedex.app;

import com.gardedex.stubs.SurveyCloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: the survey cloud stand-in and MainActivity in its host, kept up for
 * -Dhost.seconds (default 60). Surefire runs it only when named with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class AppHost {
    @Test
    public void run() throws Exception {
        SurveyCloudStub cloud = SurveyCloudStub.start();
        try {
            Page page = Page.start();
            System.out.println("MainActivity started, SurveyNative " + (page.activity.getBridge().getPlugin("SurveyNative") != null ? "registered" : "missing")
                    + "; survey cloud stand-in at https://localhost:18443; cloud configured: " + page.call("cloudStatus", null).getBoolean("configured"));
            long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 60);
            while (System.currentTimeMillis() < end) { Page.idle(); Thread.sleep(100); }
            page.controller.pause().stop().destroy();
        } finally {
            cloud.stop();
        }
    }
}
