/*
 * Converts a Gregorian date to the Jalali calendar through a Julian Day Number. setGregorianDate
 * turns the date into a day number, and jdnToJalali then uses jdnToGregorian to find the Gregorian
 * year. computeLeapData supplies the March day that starts the Jalali year and a leap index. The
 * day offset from that start is split into months of 31 and then 30 days. The private fields are
 * scratch state passed between these helpers, so getters return 0 until setGregorianDate has run.
 */
package ir.welbeto.android.tadarok.helper.utils;

import android.annotation.SuppressLint;

public class JalaliDate {
    private int jalaliYear;
    private int jalaliMonth;
    private int jalaliDay;
    private int gregorianYear;
    private int gregorianMonth;
    private int leapIndex;
    private int marchDay;
    private int year;
    private int month;
    private int day;

    private int gregorianToJdn(int year, int month, int day, int julian) {
        // Integer division truncates toward zero, so months 1 and 2 give -1 (for example (1-14)/12
        // = -1). Months 3 to 12 give 0, because (3-14)/12 = 0.
        int uMonth = (month - 14) / 12;
        int jdn = (1461 * (year + 4800 + uMonth)) / 4 + (367 * (month - 2 - 12 * uMonth)) / 12 - (3 * ((year + 4900 + uMonth) / 100)) / 4 + day - 32075;
        // The extra correction term is applied only when julian is 0; other values return the
        // uncorrected sum.
        if (julian == 0) jdn = jdn - (3 * ((year + 100100 + (month - 8) / 6) / 100)) / 4 + 752;
        return jdn;
    }

    private void jdnToJalali(int jdn) {
        // This sets only gregorianYear and gregorianMonth; the day is not computed.
        jdnToGregorian(jdn, 0);
        jalaliYear = gregorianYear - 621;
        computeLeapData(jalaliYear);
        // gap is the number of days from the March day that computeLeapData found for this
        // Gregorian year.
        int gap = jdn - gregorianToJdn(gregorianYear, 3, marchDay, 0);
        if (gap >= 0) {
            if (gap <= 185) {
                // The first six months have 31 days. Gap 0 gives month 1 day 1, gap 185 gives
                // month 6 day 31, and gap 186 falls to the else branch as month 7 day 1.
                jalaliMonth = 1 + gap / 31;
                jalaliDay = (gap % 31) + 1;
            } else {
                jalaliMonth = 7 + ((gap - 186) / 30);
                jalaliDay = ((gap - 186) % 30) + 1;
            }
        } else {
            // A negative gap means the date falls before this year's start, so it belongs to the
            // end of the previous Jalali year. Gap -1 becomes 178, or 179 when leapIndex is 1,
            // which gives month 12 day 29 or day 30.
            jalaliYear--;
            gap += 179;
            if (leapIndex == 1) gap++;
            jalaliMonth = 7 + (gap / 30);
            jalaliDay = (gap % 30) + 1;
        }
    }

    private void jdnToGregorian(int jdn, int julian) {
        int dayTerm = 4 * jdn + 139361631;

        // The same julian == 0 convention as gregorianToJdn applies: only 0 adds the correction.
        if (julian == 0) dayTerm += ((4 * jdn + 183187720) / 146097) * 3 / 4 * 4 - 3908;
        int i = (((dayTerm % 1461) / 4) * 5) + 308;
        int dayIndex = (i % 153) / 5;
        this.gregorianMonth = ((i / 153) % 12) + 1;
        this.gregorianYear = (dayTerm / 1461) - 100100 + ((8 - this.gregorianMonth) / 6);
    }

    private void computeLeapData(int year) {
        leapIndex = 0;
        marchDay = 0;
        int[] cycle = new int[20];
        cycle[0] = -61;
        cycle[1] = 9;
        cycle[2] = 38;
        cycle[3] = 199;
        cycle[4] = 426;
        cycle[5] = 686;
        cycle[6] = 756;
        cycle[7] = 818;
        cycle[8] = 1111;
        cycle[9] = 1181;
        cycle[10] = 1210;
        cycle[11] = 1635;
        cycle[12] = 2060;
        cycle[13] = 2097;
        cycle[14] = 2192;
        cycle[15] = 2262;
        cycle[16] = 2324;
        cycle[17] = 2394;
        cycle[18] = 2456;
        cycle[19] = 3178;
        this.gregorianYear = year + 621;
        int leapJ = -14;
        int previousBreak = cycle[0];
        // The loop walks consecutive cycle entries, adding each span's contribution to leapJ until
        // it reaches the span that contains year. The year is assumed to lie below the last entry;
        // otherwise leapIndex and marchDay stay 0.
        for (int j = 1; j <= 19; j++) {
            int nextBreak = cycle[j];
            int span = nextBreak - previousBreak;
            if (year < nextBreak) {
                int sinceBreak = year - previousBreak;
                leapJ += (8 * (sinceBreak / 33)) + ((sinceBreak % 33) + 3) / 4;
                if (span % 33 == 4 && span - sinceBreak == 4) {
                    leapJ++;
                }
                // marchDay is derived from the accumulated leapJ and from gregorianYear, which was
                // set to year + 621 above.
                marchDay = leapJ + 20 - ((gregorianYear / 4) - (3 * ((gregorianYear / 100) + 1)) / 4 - 150);
                if (span - sinceBreak < 6)
                    sinceBreak = sinceBreak - span + ((span + 4) / 33) * 33;
                // Example: sinceBreak 3 gives (4 - 1) % 4 = 3.
                int leapM = ((((sinceBreak + 1) % 33) - 1) % 4);
                // Java's remainder can be negative; when (sinceBreak + 1) % 33 is 0 the result is -1, which
                // is mapped to 4.
                if (leapM == -1) leapM = 4;
                leapIndex = leapM;
                break;
            }
            leapJ = leapJ + 8 * ((span) / 33) + (span % 33) / 4;
            previousBreak = nextBreak;
        }
    }

    public int getDay() {
        return day;
    }

    public void setGregorianDate(int year, int month, int day) {
        int jdn = gregorianToJdn(year, month, day, 0);
        jdnToJalali(jdn);
        this.year = jalaliYear;
        this.month = jalaliMonth;
        this.day = jalaliDay;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // String.format uses the default locale here, so the digit characters follow that locale.
        // The numbers are zero-padded, as in 0001-02-03.
        return String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay());
    }
}
