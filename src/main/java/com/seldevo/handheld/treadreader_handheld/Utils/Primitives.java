package com.seldevo.handheld.treadreader_handheld.Utils;

public class Primitives {

    // maximum value from an array of values.
    public static double max(double[] A) {
        // Starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value. An
        // empty array returns this start value, and min likewise returns Double.MAX_VALUE.
        double max = -Double.MAX_VALUE;
        for (double a : A) {
            if (a > max)
                max = a;
        }
        return max;
    }

    // minimum value from an array of values.
    public static double min(double[] A) {
        double min = Double.MAX_VALUE;
        for (double a : A) {
            if (a < min)
                min = a;
        }
        return min;
    }

    // gets index of value inside of given array.
    public static int getArrayIndex(double[] A, double b) {
        for (int i = 0; i < A.length; i++) {
            if (A[i] == b)
                return i;
        }
        // Not found also returns 0, the same as a match at index 0.
        return 0;
    }

    public static String[] reverseArray(String[] arr) {
        int length = arr.length;

        for (int i = 0; i < length / 2; i++) {
            String temp = arr[i];
            arr[i] = arr[length - i - 1];
            arr[length - i - 1] = temp;
        }
        return arr;
    }

    public static String convertDecimalToFraction(double value) {
        if (value < 0)
            return "-" + convertDecimalToFraction(-value);

        double epsilon = 1E-6;
        double n0 = 0, d0 = 1;
        double n1 = 1, d1 = 0;
        // continued-fraction expansion of the value
        double x = value;
        for (;;) {
            double intn = Math.floor(x);
            double num = intn * n1 + n0, den = intn * d1 + d0;
            x = 1 / (x - intn);
            // Stops once relative error is within 1e-6. num and den are doubles, so 0.75 gives
            // "3.0/4.0".
            if (Math.abs(value - num / den) > value * epsilon) {
                n0 = n1;
                n1 = num;
                d0 = d1;
                d1 = den;
            } else
                return num + "/" + den;
        }
    }

    /**
     * Name: decimalTo32
     * Param: double - decimal number.
     * Return: String - the number of 32nds as a whole number, without division symbol: (3/32ths)
     * Description: Takes a decimal and converts it to whole number of 32nds, truncated.
     */
    public static String decimalTo32(double s) {
        // s * 100 / 3.125 equals s * 32, so 0.25 gives "8". The int cast truncates toward zero.
        double decimal = (s * 100.0);
        String value = Integer.toString((int) (decimal / 3.125));

        return value;
    }


    public static int wordCount(String input) {
        int count = 0;
        int pos = 0;
        while (pos != -1) {
            // Counts non-overlapping "mm" followed by three spaces.
            pos = input.indexOf("mm   ", pos);
            if (pos != -1) {
                ++count;
                pos += "mm   ".length();
            }
        }
        return count;
    }

    public static Double stringArrayToDouble(String[] array) {
        return null;
    }
}
