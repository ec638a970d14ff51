/*
 * The host game's part, under Robolectric: starts the local server from stubs/, points the plug-in
 * at it, creates the Analytics from variables and data values, plays one session and prints the
 * records that reached the Kinesis stand-in. Run it with: mvn -q test -Dtest=HostGameExample
 */
package com.SyneRix.numeris;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.plugins.gluanalytics.AnalyticsSubscriber;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;

import java.util.HashMap;
import java.util.Map;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostGameExample {
    @Test
    public void playOneSession() throws Exception {
        LocalServer server = new LocalServer(Map.of("127.0.0.1", "DE"));
        System.setProperty("kinesis.recorder.endpoint", server.url() + "/kinesis");
        Context context = RuntimeEnvironment.getApplication();

        Map<String, String> variables = new HashMap<>();
        variables.put("GLUANALYTICS_APP_NAME", "numeris");
        variables.put("GLUANALYTICS_STREAM_NAME", "numeris_events");
        variables.put("AWS_ACCOUNT_ID", "123456789012");
        variables.put("AWS_IDENTITY_POOL_ID", "us-east-1:numeris");
        variables.put("AWS_UNAUTH_ROLE_ARN", "arn:aws:iam::123456789012:role/unauth");
        variables.put("AWS_REGION", "us-east-1");
        variables.put("GEOLOCATION_LOOKUP_URL", server.url() + "/geo");
        Map<Integer, String> dataValues = Map.of(150, "1.0.7", 160, "2", 170, "0", 180, "player-1");

        Analytics analytics = new AnalyticsFactory(context).createAnalytics(variables, true, dataValues);
        analytics.logEvent("LEVEL", "COMPLETED", "forest", "level-3", 3L, 1200L, Map.of("stars", 2));
        analytics.trackRevenueInUsd(4.99, "gem_pack", "iap", "USD", null);
        analytics.logTutorialStepCompleted("tutorial", 1, "FIRST_MOVE", 1, null);
        analytics.logCurrencySink(50, "soft", "hint", "shop", "store", "buy-hint", "coins", 120, 70, 0, null);
        LocalBroadcastManagerEventBus.getInstance(context).publish(new Intent(AnalyticsSubscriber.ACTION_LOG_EVENT)
            .putExtra(AnalyticsSubscriber.EXTRA_CATEGORY, "SHARE").putExtra(AnalyticsSubscriber.EXTRA_NAME, "score"));
        shadowOf(Looper.getMainLooper()).idle();
        // The geo lookup answers on its own thread; give it a moment before the session ends.
        Thread.sleep(1000);
        analytics.stopSession();
        analytics.destroy();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("glu-analytics-")) {
                shadowOf(looper).idle();
            }
        }

        for (String record : server.records("numeris_events")) {
            System.out.println(record);
        }
        server.stop();
    }
}
