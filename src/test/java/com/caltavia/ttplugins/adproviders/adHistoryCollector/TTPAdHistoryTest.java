/*
 * Exercises the ad history collector end to end. Rows written through trackAdRequest,
 * trackAdResponse and trackSentinelData are read back from AdHistoryDB. The same collector also
 * feeds two coordinators that read that history through the script named by ALGORITHM.
 * Coordinators answer on the main looper, so every query goes through await, which idles the
 * looper until exactly one answer arrives. Each test starts from the fresh activity and collector
 * built in setUp. The order of its track calls matters, because each coordinator answer depends on
 * the rows written before it.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDB;
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class TTPAdHistoryTest {
    /**
     * Script handed to every TTPFloorAdjustedConfiguration here, so both coordinator tests run the
     * same algorithm.
     */
    private static final String ALGORITHM = "floorAdjusted.js";
    private Activity activity;
    private TTPAdHistoryCollectorImpl collector;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The collector takes its dependencies from a map keyed by class. Only app info and a
        // session manager are supplied, the latter with an empty JSON config and storage backed by
        // the activity.
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(TTPAppInfo.class, new TTPAppInfo(activity));
        services.put(TTPSessionMgr.class, new TTPSessionMgr(new JSONObject(), new TTPLocalStorage(activity)));
        collector = new TTPAdHistoryCollectorImpl(new TTPServiceManager.ServiceMap(services));
    }

    /** Waits for a coordinator's answer, which comes on the main looper. */
    private static <T> T await(Consumer<Consumer<T>> ask) throws InterruptedException {
        List<T> answers = new ArrayList<>();
        // The consumer may be called during this call or later. Either way the answer lands in
        // answers, and the polling loop stops as soon as it is non-empty.
        ask.accept(answers::add);
        // Polls at most 500 times with 10 ms sleeps, about five seconds. The main looper is idled
        // after each sleep so that posted callbacks run, and the sleep gives an answer not yet
        // posted time to arrive.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is required: a timeout leaves zero, and a callback fired twice leaves
        // two, so both fail here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private JSONObject next(TTPFloorAdjustedCoordinator coordinator) throws InterruptedException {
        // Adapts the Kotlin callback, which must return Unit, to the plain consumer that await
        // expects.
        return await(c -> coordinator.next(d -> { c.accept(d); return Unit.INSTANCE; }));
    }

    @Test
    public void requestResponseAndSentinelAreRowsOfTheirTypeAndSession() {
        // The returned row id is what ties the later response to this request.
        long row = collector.trackAdRequest(TTPAdType.INTERSTITIALS, 2.5, 3.0, "unitA");
        collector.trackAdResponse(row, true, 2.75, "applovin");
        collector.trackSentinelData(TTPAdType.INTERSTITIALS, null);
        collector.trackAdRequest(TTPAdType.REWARDED_ADS, null, 1.0, "unitB");

        AdHistoryDB db = AdHistoryDB.build(activity);
        // Rows are filtered by the ad type's ordinal and by 1, so the rewarded request written
        // after them is excluded.
        List<AdHistoryRecord> rows = db.getAdHistoryDao().getRecords(TTPAdType.INTERSTITIALS.ordinal(), 1);
        db.close();
        // Two rows come back, the filled request and then the sentinel, in insertion order.
        assertEquals(2, rows.size());
        AdHistoryRecord request = rows.get(0);
        assertEquals(row, request.id);
        assertEquals(2.5, request.requestCalculatedCpm, 0);
        assertEquals(3.0, request.requestAdUnitCpm, 0);
        assertEquals("unitA", request.requestAdUnitKey);
        assertEquals(Boolean.TRUE, request.responseFilled);
        assertEquals(2.75, request.responseEcpm, 0);
        assertEquals("applovin", request.responseAdNetwork);
        // No timestamp is passed to trackAdResponse, yet one is set on the row.
        assertNotNull(request.responseTimestamp);
        // A sentinel row carries no request or response data, but it still gets a response
        // timestamp.
        AdHistoryRecord sentinel = rows.get(1);
        assertNull(sentinel.requestAdUnitKey);
        assertNull(sentinel.responseFilled);
        assertNotNull(sentinel.responseTimestamp);
    }

    @Test
    public void floorAdjustedWalksUnitsByEcpmToExhaustionAndRestartsAfterTheSentinel() throws Exception {
        // The insertion order (low, high, mid) differs from the expected walk, so ordering by eCPM
        // is what gets checked, not key order.
        JSONObject ecpms = new JSONObject().put("low", 1.0).put("high", 5.0).put("mid", 3.0);
        TTPFloorAdjustedCoordinator coordinator = new TTPFloorAdjustedCoordinator(activity,
                new TTPFloorAdjustedConfiguration(ALGORITHM, ecpms, TTPAdType.INTERSTITIALS), collector);
        List<String> walked = new ArrayList<>();
        // The loop stops on a null decision or after four units. A walk that repeats a unit before
        // running out therefore shows up as a fourth entry and fails the list comparison.
        for (JSONObject decision = next(coordinator); decision != null && walked.size() < 4; decision = next(coordinator)) {
            String unit = decision.getString("adUnit");
            walked.add(unit);
            assertEquals(ecpms.getDouble(unit), decision.getDouble("adUnitCPM"), 0);
            long row = collector.trackAdRequest(TTPAdType.INTERSTITIALS, decision.getDouble("calculatedCPM"),
                    decision.getDouble("adUnitCPM"), unit);
            // Every request is reported unfilled, which moves the coordinator on to the next lower
            // unit.
            collector.trackAdResponse(row, false, null, null);
        }
        // The walk goes high 5.0, then mid 3.0, then low 1.0, and ends with null once every unit
        // has failed.
        assertEquals(List.of("high", "mid", "low"), walked);

        // The sentinel closes the walk, so the next decision starts again from the highest unit.
        collector.trackSentinelData(TTPAdType.INTERSTITIALS, null);
        assertEquals("high", next(coordinator).getString("adUnit"));
    }

    @Test
    public void dynamicFloorIsNoneUntilTheUnitFillsAndAgainAfterItFails() throws Exception {
        TTPDynamicModeCoordinator coordinator = new TTPDynamicModeCoordinator(activity,
                new TTPFloorAdjustedConfiguration(ALGORITHM, new JSONObject(), TTPAdType.REWARDED_ADS), collector);
        Consumer<Consumer<Double>> floor = c -> coordinator.getFloorForAdUnit("unitA", f -> { c.accept(f); return Unit.INSTANCE; });
        // No fill has been recorded for unitA yet, so the floor is null.
        assertNull(await(floor));

        // Marks a fresh start of unitA's history before its first request.
        collector.trackSentinelData(TTPAdType.REWARDED_ADS, "unitA");
        long row = collector.trackAdRequest(TTPAdType.REWARDED_ADS, null, 0.0, "unitA");
        collector.trackAdResponse(row, true, 4.0, "applovin");
        // After a fill at 4.0, the floor becomes that fill's eCPM.
        assertEquals(4.0, await(floor), 0);

        row = collector.trackAdRequest(TTPAdType.REWARDED_ADS, null, 4.0, "unitA");
        collector.trackAdResponse(row, false, null, null);
        // An unfilled response at the 4.0 floor clears the floor back to null.
        assertNull(await(floor));
    }
}
