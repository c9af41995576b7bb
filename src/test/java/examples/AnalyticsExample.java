package examples;

import com.callalin.collector.NxLogCollector;
import com.callalin.nexonanalyticssdk.NxAnalytics;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The analytics library's start: the collector stand-in runs on loopback, the game initializes the
 * library against it, logs a stage, an error and a funnel, sets a short send period, and what the
 * collector received is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    @Test
    public void run() throws Exception {
        // The collector is closed by try-with-resources even when a wait or a print throws.
        try (NxLogCollector collector = new NxLogCollector()) {
            // The collector address has to be set before initialize, so the library sends to the
            // loopback collector.
            NxAnalytics.setCollectorAddress(collector.getAddress());
            Map<String, Object> info = new HashMap<>();
            info.put("user_id", "player-1");
            NxAnalytics.initialize(RuntimeEnvironment.getApplication(), info);
            NxAnalytics.stageLog(10, "title screen");
            NxAnalytics.errorLog(503, "patch server busy");
            Map<String, Object> funnel = new HashMap<>();
            funnel.put("step", 1);
            NxAnalytics.funnelLog("tutorial_start", funnel);
            // A short send period gets the batches out well inside the ten-second wait below.
            NxAnalytics.setSendPeriod(500, TimeUnit.MILLISECONDS);

            long end = System.currentTimeMillis() + 10000;
            // The loop stops at five logs or after ten seconds. A timeout fails nothing; whatever
            // arrived is printed.
            while (collector.getLogs().size() < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            System.out.println("Collector at " + collector.getAddress() + " received "
                    + collector.getBatches().size() + " batch(es):");
            for (JsonObject log : collector.getLogs()) {
                System.out.println("  " + log);
            }
        }
    }
}
