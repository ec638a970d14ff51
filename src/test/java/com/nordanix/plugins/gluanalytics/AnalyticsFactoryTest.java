/*
 * Robolectric tests that drive AnalyticsFactory end to end: each test builds an Analytics from a
 * JSON config string or from a variable map plus numbered data values, calls its methods, then
 * reads back the JSON records that reached the local HTTP server. setUp starts a LocalServer and
 * points the kinesis.recorder.endpoint system property at it, so records submitted there land in
 * server.records; tearDown stops it. Every read goes through records(...), which first idles the
 * main looper and the plug-in's loopers so that queued work runs before the server is queried.
 * Records are then filtered by event_type and by their n field.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * The Robolectric runner supplies the Context, Loopers and SharedPreferences these tests use on
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsFactoryTest {
    /**
     * Stream name placed in the JSON config; configs built from variables() carry no stream name
     * and post to glu_mobile_kinesis_qa instead.
     */
    private static final String STREAM = "test_stream";

    private LocalServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(Map.of("127.0.0.1", "DE"));
        // Set again before every test because a system property outlives a test, and
        // failedDeliveryKeepsRecordsForNextFlush repoints it at a stopped server.
        System.setProperty("kinesis.recorder.endpoint", server.url() + "/kinesis");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The extra text is spliced into the gluAnalytics object right after geolocation, so a
     * non-empty value must start with a comma. development true with buildTag b7 is what makes env
     * read QA and v_min read b7 in the tests below.
     */
    private String config(String extra) {
        return "{\"build\": {\"development\": true, \"buildTag\": \"b7\"}, \"csdk\": {\"gluAnalytics\": {"
            + "\"gluAnalytics\": {\"applicationName\": \"numeris\"},"
            + "\"amazonAws\": {\"cognito\": {\"accountId\": \"1\", \"identityPoolId\": \"pool\","
            + " \"unauthRoleArn\": \"arn\", \"region\": \"us-east-1\"}, \"kinesis\": {\"streamName\": \"" + STREAM + "\"}},"
            + "\"geolocation\": {\"lookupUrl\": \"" + server.url() + "/geo\"}" + extra + "}}}";
    }

    /**
     * Same settings as config(), keyed by variable name; stream name and enabled flag are left out
     * so that the defaults apply.
     */
    private Map<String, String> variables() {
        Map<String, String> v = new HashMap<>();
        v.put("GLUANALYTICS_APP_NAME", "numeris");
        v.put("AWS_ACCOUNT_ID", "1");
        v.put("AWS_IDENTITY_POOL_ID", "pool");
        v.put("AWS_UNAUTH_ROLE_ARN", "arn");
        v.put("AWS_REGION", "us-east-1");
        v.put("GEOLOCATION_LOOKUP_URL", server.url() + "/geo");
        return v;
    }

    private Analytics create() {
        // A null second argument means no device-tier values are passed in.
        return new AnalyticsFactory(context).createAnalytics(config(""), null);
    }

    /** Runs what is due on the main looper and on the plug-in's own looper. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // getAllLoopers also returns the main looper, which was idled just above; the thread-name
        // filter picks only the plug-in's loopers. This is a single pass, so work those loopers
        // post back to the main looper waits for the next call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("glu-analytics-")) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<JSONObject> records(String stream) throws Exception {
        // Idling first makes the snapshot include everything queued so far; server.records returns
        // a copy, so each call reads afresh.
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
            // optString yields an empty string when n is absent, so a given n never matches a
            // record without one, while a null n matches every record of the type.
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

    @Test
    public void rejectsIncompleteConfig() {
        AnalyticsFactory factory = new AnalyticsFactory(context);
        String config = config("");
        // applicationName becomes JSON null here; the next case leaves region as an empty string.
        assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics(
            config.replace("\"numeris\"", "null"), null));
        assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics(
            config.replace("\"us-east-1\"", "\"\""), null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics(
            config.replace(server.url() + "/geo", "no url"), null));
        // The bad lookup URL surfaces as an IllegalArgumentException wrapping the
        // MalformedURLException.
        assertTrue(e.getCause() instanceof MalformedURLException);
    }

    @Test
    public void createFromVariablesUsesDataValuesAndDevelopmentDefaults() throws Exception {
        // Data values are keyed by number; the assertions below check where several of them end up
        // in the cpu and SESSION_START records.
        new AnalyticsFactory(context).createAnalytics(variables(), true, Map.of(90, "ad-id", 92, "1", 150, "b9",
            160, "3", 170, "true", 180, "player1", 190, "ARM", 200, "Mali", 210, "8"));
        // No stream name or environment among the variables: the development defaults apply.
        List<JSONObject> records = records("glu_mobile_kinesis_qa");
        // Positions 1 and 3 are taken as the cpu and SESSION_START records, so this depends on the
        // order in which records are sent on first start.
        JSONObject cpu = records.get(1);
        JSONObject start = records.get(3);
        assertEquals("cpu", cpu.getString("event_type"));
        assertEquals(8, cpu.getJSONObject("json_data").getInt("cores"));
        assertEquals("Mali", cpu.getJSONObject("json_data").getString("gpur"));
        assertEquals("SESSION_START", start.getString("n"));
        assertEquals("QA", start.getString("env"));
        assertEquals("b9", start.getString("v_min"));
        assertEquals("player1", start.getString("uid"));
        // The value under key 90 arrives upper-cased, ad-id becoming AD-ID.
        assertEquals("AD-ID", start.getString("s"));
        assertEquals("1", start.getJSONObject("json_data").getString("opt_out"));
    }

    @Test
    public void rejectsMalformedDataValues() {
        AnalyticsFactory factory = new AnalyticsFactory(context);
        // "TRUE" is rejected under key 92 while "1" passes above, and "yes" fails under 170 where
        // "true" passes; a non-numeric value under 160 escapes as a bare NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics(variables(), false, Map.of(92, "TRUE")));
        assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics(variables(), false, Map.of(170, "yes")));
        assertThrows(NumberFormatException.class, () -> factory.createAnalytics(variables(), false, Map.of(160, "three")));
    }

    @Test
    public void disabledGivesInertAnalytics() throws Exception {
        Map<String, String> v = variables();
        v.put("GLUANALYTICS_STREAM_NAME", STREAM);
        v.put("GLUANALYTICS_ENABLED", "false");
        Analytics a = new AnalyticsFactory(context).createAnalytics(v, false, Map.of());
        a.startSession();
        a.logEvent("LEVEL", null, null, null, null, null, null);
        a.trackRevenueInUsd(1, "gems", null, null, null);
        a.stopSession();
        assertTrue(records(STREAM).isEmpty());
        // With GLUANALYTICS_ENABLED set to false, nothing reaches the stream and even the
        // application name reads empty.
        assertEquals("", a.getAnalyticsApplicationName());
    }

    @Test
    public void sessionsNestHeartbeatAndStop() throws Exception {
        Analytics a = create();
        // create() already opened a session, so this start nests to a second level and the first
        // stop only unwinds it; the second stop is the one that logs SESSION_STOP.
        a.startSession();
        a.stopSession();
        assertTrue(records("evt", "SESSION_STOP").isEmpty());
        a.stopSession();
        assertEquals(1, records("evt", "SESSION_STOP").size());
        // An unmatched stop is not forwarded; the next start still opens a session.
        a.stopSession();
        a.startSession();
        assertEquals(1, records("evt", "SESSION_STOP").size());
        assertEquals(2, records("evt", "SESSION_START").size());
        int beats = records("pgr", null).size();
        // Advancing the main looper by 30 seconds is expected to yield exactly one more pgr
        // heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(beats + 1, records("pgr", null).size());
        // destroy closes the session opened at the start above, giving the second SESSION_STOP.
        a.destroy();
        assertEquals(2, records("evt", "SESSION_STOP").size());
        // A later app start on the same install logs no second apa.
        create();
        assertEquals(2, records("evt", "APP_START").size());
        assertEquals(1, records("apa", null).size());
    }

    @Test
    public void logEventSendsCustomEvent() throws Exception {
        Analytics a = create();
        a.logEvent("LEVEL", "UP", "", "boss", 5L, null, Map.of("stars", 3));
        // The event is read only after stopSession, whereas the revenue test below reads without
        // it.
        a.stopSession();
        JSONObject r = records("evt", "LEVEL").get(0);
        assertEquals("UP", r.getString("st1"));
        // The empty st2 argument leaves the field out altogether rather than sending an empty
        // string.
        assertFalse(r.has("st2"));
        assertEquals("boss", r.getString("st3"));
        assertEquals(5, r.getLong("v"));
        assertEquals(3, r.getJSONObject("json_data").getInt("stars"));
    }

    @Test
    public void trackRevenueInUsdSendsCentsAtOnce() throws Exception {
        create().trackRevenueInUsd(0.99, "gems", "iap", "EUR", null);
        JSONObject r = records("mtu", null).get(0);
        // 0.99 USD arrives as v = 99, a whole number of cents, and the fourth argument becomes
        // st3.
        assertEquals(99, r.getLong("v"));
        assertEquals("gems", r.getString("st1"));
        assertEquals("EUR", r.getString("st3"));
    }

    @Test
    public void typedHelpersLogTheirEvents() throws Exception {
        Analytics a = create();
        a.logInAppPurchaseInUsd(1.5, "USD", "pack", "iap", "e1", 7, 3, 0, null);
        a.logInAppPurchaseInCents(250, "USD", "coins", "iap", "sword", 2, 8, 3, null);
        a.logTutorialStepCompleted("t1", 1, "MOVE", 2, null);
        a.logMissionStarted("m1", "gold", "main", 1, 2, 3, null);
        a.logMissionFailed("m1", "gold", "main", "lost", 1, 2, 3, null);
        a.logMissionCompleted("m1", "gold", "main", 1, 2, 3, null);
        a.logCurrencySink(50, "soft", "sword", "shop", "store", "e2", "gold", 100, 50, 0, null);
        a.logCurrencySource(20, "soft", "chest", "reward", "map", "e3", "gold", 50, 70, 0, null);
        a.logAdvertisementLoaded("ad1", "video", true, "z", null);
        a.logAdvertisementShown("ad1", "video", "z", null);
        a.logAdvertisementClicked("ad1", "video", "z", null);
        a.logAdvertisementDismissed("ad1", "video", "z", null);
        a.stopSession();
        List<JSONObject> revenue = records("mtu", null);
        // The purchase made in USD, 1.5, becomes 150 cents; the one made in cents keeps 250 as
        // given.
        assertEquals(150, revenue.get(0).getLong("v"));
        assertEquals(250, revenue.get(1).getLong("v"));
        assertEquals("sword", revenue.get(1).getJSONObject("json_data").getString("targetItem"));
        for (String n : new String[] {"TUTORIAL_STEP_COMPLETED", "MISSION_STARTED", "MISSION_COMPLETED",
            "CURRENCY_SOURCE", "AD_LOADED", "AD_SHOWN", "AD_CLICKED", "AD_DISMISSED"}) {
            assertEquals(n, 1, records("evt", n).size());
        }
        assertEquals("lost", records("evt", "MISSION_FAILED").get(0).getString("st3"));
        assertEquals(50, records("evt", "CURRENCY_SINK").get(0).getLong("l"));
    }

    @Test
    public void firstStartLogsDeviceTier() throws Exception {
        new AnalyticsFactory(context).createAnalytics(config(""),
            Map.of("deviceTier", 2L, "deviceTierFallback", true, "gpuDeviceVendor", "ARM"));
        JSONObject r = records("evt", "DEVICE_TIER").get(0);
        assertEquals(2, r.getLong("v"));
        assertEquals(1, r.getLong("l"));
        assertEquals("ARM", r.getJSONObject("json_data").getString("gpuv"));
    }

    @Test
    public void userIdentifierAndParameterGetters() throws Exception {
        Analytics a = create();
        assertEquals("numeris", a.getAnalyticsApplicationName());
        assertEquals("QA", a.getAnalyticsEnvironment());
        a.setUserIdentifier("u42");
        a.stopSession();
        // An identifier set after SESSION_START appears only on records sent later, such as
        // SESSION_STOP.
        assertFalse(records("evt", "SESSION_START").get(0).has("uid"));
        assertEquals("u42", records("evt", "SESSION_STOP").get(0).getString("uid"));
    }

    @Test
    public void busEventsReachAnalyticsUntilDestroy() throws Exception {
        Analytics a = create();
        // Intents published on the shared bus reach the Analytics that create() subscribed; idle()
        // dispatches them before destroy.
        EventBus bus = LocalBroadcastManagerEventBus.getInstance(context);
        bus.publish(new Intent(AnalyticsSubscriber.ACTION_SET_USER_IDENTIFIER)
            .putExtra(AnalyticsSubscriber.EXTRA_USER_IDENTIFIER, "u7"));
        bus.publish(new Intent(AnalyticsSubscriber.ACTION_LOG_EVENT)
            .putExtra(AnalyticsSubscriber.EXTRA_CATEGORY, "FROM_BUS").putExtra(AnalyticsSubscriber.EXTRA_VALUE1, 4L));
        idle();
        a.destroy();
        bus.publish(new Intent(AnalyticsSubscriber.ACTION_LOG_EVENT)
            .putExtra(AnalyticsSubscriber.EXTRA_CATEGORY, "AFTER_DESTROY"));
        // records() idles again here, so AFTER_DESTROY would have been delivered had destroy not
        // removed the subscription.
        JSONObject r = records("evt", "FROM_BUS").get(0);
        assertEquals(4, r.getLong("v"));
        assertFalse(r.has("l"));
        assertEquals("u7", r.getString("uid"));
        assertTrue(records("evt", "AFTER_DESTROY").isEmpty());
    }

    @Test
    public void sharedPreferencesBackEndKeepsCounts() throws Exception {
        Analytics a = new AnalyticsFactory(context).createAnalytics(
            config(", \"sharedPreferencesAnalytics\": {\"enabled\": true}"), null);
        a.logEvent("LEVEL", null, null, null, null, null, null);
        a.trackRevenueInUsd(1.25, "gems", null, null, null);
        a.stopSession();
        idle();
        SharedPreferences prefs = context.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getLong("sessionStarts", 0));
        assertEquals(1, prefs.getLong("sessionStops", 0));
        assertEquals(1, prefs.getLong("event.LEVEL", 0));
        // 1.25 USD is stored as 125 cents.
        assertEquals(125, prefs.getLong("revenueInCents", 0));
        assertEquals(1, records("evt", "LEVEL").size());
    }

    @Test
    public void geoLookupLogsCountry() throws Exception {
        create();
        List<JSONObject> geo = records("geo", null);
        // The geo lookup does not finish inside the loopers, so the loop polls up to 100 times at
        // 100 ms, about 10 seconds in all.
        for (int i = 0; geo.isEmpty() && i < 100; i++) {
            Thread.sleep(100);
            geo = records("geo", null);
        }
        assertEquals("DE", geo.get(0).getString("n"));
        assertEquals("IP_LOOKUP", geo.get(0).getString("st1"));
    }

    @Test
    public void unknownRegionDropsRecords() throws Exception {
        // An unknown region name throws nothing at creation, yet no record reaches the server.
        new AnalyticsFactory(context).createAnalytics(config("").replace("us-east-1", "nowhere-1"), null)
            .logEvent("LEVEL", null, null, null, null, null, null);
        assertTrue(records(STREAM).isEmpty());
    }

    @Test
    public void failedDeliveryKeepsRecordsForNextFlush() throws Exception {
        // Starting and then stopping a server yields an address with nothing listening, so every
        // submit fails.
        LocalServer down = new LocalServer(Map.of());
        down.stop();
        System.setProperty("kinesis.recorder.endpoint", down.url() + "/kinesis");
        Analytics a = create();
        idle();
        File kept = new File(context.getDir("glukinesis", Context.MODE_PRIVATE), STREAM);
        // Each undelivered record stays as one file under glukinesis/<stream>; first start leaves
        // at least four of them.
        assertTrue(kept.list().length >= 4);
        assertTrue(server.records(STREAM).isEmpty());
        System.setProperty("kinesis.recorder.endpoint", server.url() + "/kinesis");
        // With the endpoint restored, the next submit sends the kept records oldest first along
        // with SESSION_STOP and deletes each file once it is delivered.
        a.stopSession();
        assertEquals(1, records("apa", null).size());
        assertEquals(1, records("evt", "SESSION_STOP").size());
        assertEquals(0, kept.list().length);
    }
}
