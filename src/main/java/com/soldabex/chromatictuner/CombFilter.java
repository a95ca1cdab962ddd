/*
 * Holds one comb filter's delay line, whose array length is the delay in samples, with a write
 * index and a wrap limit; getEnergy scores the filter as a mean square, and reset zeroes it for a
 * new run.
 */
package com.soldabex.chromatictuner;

/**
 * One delay line of PitchDetector's filter bank. PitchDetector writes the samples into buffer at
 * index itself, and the filter whose delay matches the period of the input builds up the most
 * energy.
 */
class CombFilter
{
  float [] buffer;
  int index = 0;
  /**
   * PitchDetector writes ten samples without a wrap check while index < size, so the last of
   * them must still leave index inside the buffer.
   */
  int size;

  public CombFilter(int delay)
  {
    buffer = new float[delay];
    // Delay 100 gives size 90, so ten writes that start at index 89 end at 98, still inside the
    // buffer.
    size = delay - 10;
  }

  public void reset()
  {
    java.util.Arrays.fill(buffer, 0);
    index = 0;
  }

  /**
   * Mean energy per sample, so that filters of different lengths compare.
   */
  public float getEnergy()
  {
    float sum = 0;
    for(int i = 0; i < buffer.length; i++)
    {
      sum += buffer[i] * buffer[i];
    }
    return sum / buffer.length;
  }

  public int getDelay()
  {
    return buffer.length;
  }
}
