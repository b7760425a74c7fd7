/*
 * Gives the mean of all added values from a running sum and count, or NaN before any add.
 */
package com.tm.common;

public class RunningAverage {

  private double sum = 0;
  private int count = 0;

  public void add(double value) {
    sum = sum + value;
    count++;
  }

  public double average() {
    if(count > 0) {
      // For 2, 4 and 9 this gives 15 / 3 = 5.0.
      return sum / (count*1.0);
    }
    return Double.NaN; // 0.0 / 0.0
  }

  @Override
  public String toString() {
    return "Average{" +
        "sum=" + sum +
        ", count=" + count +
        ", avg=" + average() +
        '}';
  }
}
