/*
 * Thread-safe mean of the last size values, kept in a ring buffer with a running sum; until the
 * window fills, the mean covers only the values added so far.
 */
package com.valtavik.rtc.livevideo.common;

public final class MovingAverage {
    private double[] samples;
    private double sum;

    private int size;
    private int count;

    public MovingAverage(int size) {
        reset(size);
    }

    public synchronized final double getAverage() {
        if (count == 0) {
            return 0.0;
        } else if (count < size) {
            return sum / count;
        } else {
            return sum / size;
        }
    }

    public synchronized final void add(double value) {
        // count modulo size picks the slot of the oldest value. With size 3 and adds of 1, 2, 3
        // and 4, slot 0 swaps 1 for 4, the sum becomes 9 and the average is 3.
        int pos = count++ % size;
        double oldValue = samples[pos];
        sum -= oldValue;
        samples[pos] = value;
        sum += value;
    }

    public synchronized final void reset(int size) {
        // A size of 0 or less leaves the current window unchanged.
        if ((size <= 0)) {
            return;
        }
        samples = new double[size + 1];
        this.size = size;
        count = 0;
        sum = 0;
    }

    public final int getSize() {
        return size;
    }
}
