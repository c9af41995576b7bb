package com.callalin.platform.store.billing.model;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import java.util.Calendar;

/**
 * 결제주기를 나타내는 객체 입니다.
 * 결제 주기는 D(일), W(주), M(월), Y(년)이 있습니다.
 */
public class BillingPeriod {
    /**
     * 결제 주기 단위
     */
    public enum Unit {
        Day,
        Week,
        Month,
        Year;

        /**
         * Returns the first unit whose name starts with the prefix, so "D" gives Day and "Y" gives
         * Year. Any prefix that matches nothing falls back to Day. An empty prefix matches Day
         * because it is listed first.
         */
        private static Unit valueOfPrefix(String prefix) {
            for (Unit unit : Unit.values()) {
                if (unit.name().startsWith(prefix)) {
                    return unit;
                }
            }
            return Day;
        }
    }

    /**
     * 결제 주기 기간
     */
    public final int numberOfPeriods;
    /**
     * 결제 주기 단위
     */
    public final Unit unit;

    /**
     * 스토어의 상품정보를 받아 결제주기를 생성 합니다.
     *
     * @param numberOfPeriods 결제 주기 기간
     * @param unitPrefix      결제 주기 단위 프리픽스 예) Day : "D"
     */
    public BillingPeriod(int numberOfPeriods, String unitPrefix) {
        this.numberOfPeriods = numberOfPeriods;
        this.unit = Unit.valueOfPrefix(unitPrefix);
    }

    /**
     * 스토어의 상품정보를 받아 결제주기를 생성 합니다.
     * 결제 주기의 예)
     * (1) "P1M" = 1개월
     * (2) "P2W3D" = 2주 3일
     *
     * @param period 결제주기
     */
    public BillingPeriod(@NonNull String period) {
        // Any time part after "T" is dropped, so "P1DT12H" is read as "P1D".
        if (period.contains("T")) {
            period = period.substring(0, period.indexOf("T"));
        }

        if (!period.startsWith("P")) {
            ToyLog.e("failed to create billing period. period:" + period);
            this.numberOfPeriods = 0;
            this.unit = Unit.Day;
            return;
        }

        // For "P2W3D", splitting on letters gives ["2","3"], and splitting on digit runs gives
        // ["","W","D"]. The unit array always starts with an empty entry, so it is one longer than
        // the number array.
        String[] numbers = period.substring(1).split("[A-Z]");
        String[] units = period.substring(1).split("[0-9]+");

        // A single number with a single unit keeps that unit as given, with no conversion to days.
        if (numbers.length == 1 && units.length == 2) {
            //ex) P1Y, P6M, P1W,
            this.numberOfPeriods = new Double(numbers[0]).intValue();
            this.unit = Unit.valueOfPrefix(units[1]);
        } else if ((numbers.length + 1) == units.length) {
            //ex) P1Y6M, P2M8W, P1W2D
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            for (int i = 0; i < numbers.length; i++) {
                int num = new Double(numbers[i]).intValue();
                // units[0] is the empty text before the first number
                switch (units[i + 1]) {
                    case "Y":
                        endDate.add(Calendar.YEAR, num);
                        break;
                    case "M":
                        endDate.add(Calendar.MONTH, num);
                        break;
                    case "W":
                        endDate.add(Calendar.WEEK_OF_YEAR, num);
                        break;
                    case "D":
                        endDate.add(Calendar.DAY_OF_YEAR, num);
                        break;
                }
            }
            // Integer division drops any partial day, for example an hour lost to a
            // daylight-saving change.
            this.numberOfPeriods = (int) ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (DateUtils.DAY_IN_MILLIS));
            this.unit = Unit.Day;
        } else {
            ToyLog.e("failed to create billing period. period:" + period);
            this.numberOfPeriods = 0;
            this.unit = Unit.Day;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return BillingPeriod.class.getSimpleName() + ": " + NXJsonUtil.toJsonString(this);
    }
}
