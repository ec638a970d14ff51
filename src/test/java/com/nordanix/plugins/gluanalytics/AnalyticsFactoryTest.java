package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFactoryTest {
    private static final String STREAM = "test_stream";

    private LocalServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(Map.of("127.0.0.1", "DE"));
        System.setProperty("kinesis.recorder.endpoint", server.url() + "/kinesis");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String config(String extra) {
        return "{\"build\": {\"development\": true, \"buildTag\": \"b7\"}, \"csdk\": {\"gluAnalytics\": {"
            + "\"gluAnalytics\": {\"applicationName\": \"numeris\"},"
            + "\"amazonAws\": {\"cognito\": {\"accountId\": \"1\", \"identityPoolId\": \"pool\","
            + " \"unauthRoleArn\": \"arn\", \"region\": \"us-east-1\"}, \"kinesis\": {\"streamName\": \"" + STREAM + "\"}},"
            + "\"geolocation\": {\"lookupUrl\": \"" + server.url() + "/geo\"}" + extra + "}}}";
    }

    private Analytics create() {
        return new AnalyticsFactory(context).createAnalytics(config(""), null);
    }

    /** Runs what is due on the main looper and on the plug-in's own looper. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("glu-analytics-")) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<JSONObject> records(String stream) throws Exception {
        idle();
        List<JSONObject> result = new ArrayList<>();
        for (String r : server.records(stream)) {
            result.add(new JSONObject(r));
        }
        return result;
    }

    /** The records of the event type whose n is given (any n when null). */
    private List<JSONObject> records(String eventType, String n) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject r : records(STREAM)) {
            if (r.getString("event_type").equals(eventType) && (n == null || n.equals(r.optString("n")))) {
                result.add(r);
            }
        }
        return result;
    }

    @Test
    public void createFromJsonConfigDeliversSessionStart() throws Exception {
        create();
        assertEquals(1, records("apa", null).size());
        assertEquals("numeris", records("cpu", null).get(0).getString("game_name"));
        assertEquals(1, records("evt", "APP_START").size());
        assertEquals("b7", records("evt", "SESSION_START").get(0).getString("v_min"));
    }
}
