/*
 * Day-number arithmetic for Persian dates, built on 2820-year cycles of 1029983 days and the
 * floored remainder helper ceil.
 */
package com.rendanix.android.maps.util;

public class PersianCalendarUtils {

    /**
     * Sums 365 per year, a floor term for extra days, 1029983 per full cycle, the days before
     * zero-based month M, and D. For example, M = 6 adds 186 and M = 7 adds 216.
     */
    public static long persianToJulian(long jdn, int M, int D) {

        long n = ceil((jdn - 474), 2820) + 474;

        long days = 365 * (n - 1)
                + (long) Math.floor((682 * n - 110) / (double) 2816)
                + 1948320
                + 1029983 * (long) Math.floor((jdn - 474) / (double) 2820)
                + ((M < 7) ? (M * 31) : ((M * 30) + 6))
                + D;
        return days;
    }

    public static boolean isPersianLeapYear(int jdn) {

        int n = (int) ceil((jdn - 474), 2820) + 474;

        int r = (int) ceil(682 * (n + 38), 2816);

        return r < 682;
    }

    /**
     * Returns the Persian date packed as (year << 16) | (zero-based month << 8) | day.
     */
    public static long julianToPersian(long jdn) {
        long D = jdn - persianToJulian(475, 0, 1);
        long R = ceil(D, 1029983);
        long J = (R == 1029982) ? 2820 : (long) Math.floor((2816 * R + 1031337) / (double) 1028522);
        long K = (long) Math.floor(D / (double) 1029983) * 2820 + 474 + J;

        long S = (jdn + 1) - persianToJulian(K, 0, 1);

        // S is the 1-based day of the year: S = 186 gives month 5 and S = 187 gives month 6.
        int M = (int) (S > 186 ? Math.ceil((S - 6) / 30.0) - 1 : Math.ceil(S / 31.0) - 1);
        int D1 = (int) (jdn - (persianToJulian(K, M, 1) - 1));
        // For example, K = 1400, M = 2, D1 = 5 packs to 91750400 + 512 + 5 = 91750917.
        long a = (K << 16) | M << 8 | D1;
        return a;
    }


    /**
     * Returns the floored remainder N − M·floor(N/M), e.g. ceil(-3, 2820) = 2817.
     */
    public static long ceil(double N, double M) {
        return (long) (N - M * Math.floor(N / M));
    }
}
