package com.pelnetro.smartaccesssdk.support;

import java.util.ArrayList;

public class Statistics {

    /**
     * An empty list gives 0/0, which is NaN. The sum is an int, so very large totals overflow.
     */
    public static double mean(ArrayList<Integer> m) {
        int sum = 0;
        for (int i = 0; i < m.size(); i++) {
            sum += m.get(i);
        }
        return (double) sum / m.size();
    }

    public static double standardDeviation(ArrayList<Integer> list){
        return Math.sqrt(variance(list));
    }


    /**
     * This is the population variance (dividing by n): for {1,3} the mean is 2 and the variance is
     * (1+1)/2 = 1.
     */
    public static double variance(ArrayList<Integer> list) {

        // Get the mean of the given list
        double mean = mean(list);

        // To store the required variance
        double var = 0.0;

        //  Calculate the sum of squared differences from the mean
        for (int i = 0; i < list.size(); ++i) {
            var += ((list.get(i)-mean)*(list.get(i)-mean));
        }
        return var/list.size();
    }
}
