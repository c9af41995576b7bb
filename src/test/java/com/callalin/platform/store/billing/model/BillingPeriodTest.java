/*
 * Checks how BillingPeriod turns an ISO 8601 period string into a count and a unit, and that
 * unreadable strings fall back to zero days with one error log each. The default time zone is
 * saved and restored because the first test changes it.
 */
package com.callalin.platform.store.billing.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

/**
 * Store periods read as a number of units.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingPeriodTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String read(String period) {
        BillingPeriod billingPeriod = new BillingPeriod(period);
        return billingPeriod.numberOfPeriods + " " + billingPeriod.unit;
    }

    @Test
    public void storePeriodsReadAsUnits() {
        // A daylight-saving change inside the span would drop a day; UTC has none.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("1 Month", read("P1M"));
        assertEquals("1 Year", read("P1Y"));
        // P2W3D becomes 2 × 7 + 3 = 17 days, and P1DT12H keeps 1 day, dropping the 12 hours.
        assertEquals("17 Day", read("P2W3D"));
        assertEquals("1 Day", read("P1DT12H"));
    }

    @Test
    public void unreadablePeriodsAreZeroDaysWithError() {
        // Clearing the log first means only the two reads below are counted.
        ShadowLog.clear();
        assertEquals("0 Day", read("X"));
        assertEquals("0 Day", read("P1"));
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains("failed to create billing period")) {
                errors++;
            }
        }
        assertEquals(2, errors);
        // toString shows the fallback count of 0 in its JSON.
        assertTrue(new BillingPeriod("X").toString().contains("\"numberOfPeriods\":0"));
    }
}
