/*
 * Holds four int values and two indices that start at -1.
 */
package egl;

public abstract class AbstractTrackState {

  private final int[] values = new int[4];

  private int minIndex = -1;
  private int maxIndex = -1;

}
