/*
 * Estimates the pitch of 16-bit audio with a bank of feedback comb filters of different lengths.
 * configure must run first, because it builds the filter bank from the sample rate, and feed,
 * reset and estimatePitch all index that bank. Each feed call mixes the new samples into every
 * filter's circular buffer. It then picks the filter with the highest weighted energy and turns
 * that filter's delay into a frequency. Filter state and frameCount persist between calls, so
 * successive blocks accumulate.
 */
package com.soldabex.chromatictuner;

class PitchDetector
{
  /**
   * Counts non-empty feed calls; every seventh one, starting with the first, uses the small
   * feedback factor.
   */
  int frameCount = 0;

  private CombFilter [] combFilters = null;
  private int sampleRate = 22050;

  private void reset() 
  {
    for(int i = 0; i < combFilters.length; i++) 
    {
      combFilters[i].reset();
    }
  }

  private double estimatePitch() 
  {
    float avg = 0;
    // Weights rise with the index from 0.7 toward 1.0, favoring the later filters, which configure
    // builds shorter; with 100 filters, filter 50 is weighted 0.85.
    float max = combFilters[0].getEnergy() * 0.7f;
    int maxIndex = 0;
    int count = combFilters.length;

    avg = max;
    for(int i = 1; i < count; i++) 
    {
      float v = combFilters[i].getEnergy() * (0.7f + (0.3f * i / count));
      avg += v;

      if(max < v) 
      {
        max = v;
        maxIndex = i;
      }
    }

    avg = avg / count;
    // The frequency is the sample rate divided by the winner's getDelay(): 22050 Hz over a delay
    // of 200 gives 110.25 Hz.
    double ret = (double) sampleRate / combFilters[maxIndex].getDelay();

    // check if the max value is x times higher than the average
    if(!(max / avg >= 1.7f))
    {
      // Also reached for silent input: max and avg are both 0, the ratio is NaN, and the negated
      // test still yields 0.
      ret = 0;
    }

    return ret;
  }

  public double feed(short[] data, int start, int length) 
  {
    // An empty block only re-evaluates the current filter energies; frameCount does not advance.
    if(length <= 0)
    {
      return estimatePitch();
    }
    int combFilterCount = combFilters.length;
    int end = start + length;
    // The unrolled loop runs while more than ten samples remain, and the tail loop takes the rest.
    // For example, 25 samples from 0 give blocks at 0 and 10, then samples 20 to 24 one by one.
    int max = end - 10;
    int j = 0;

    // Feedback factor applied to the old buffer value. At 0.55 part of each filter's history is
    // kept, while 0.031 on every seventh call nearly replaces it with the new samples.
    float RC = 0.55f;

    if(frameCount % 7 == 0)
    {
      RC = 0.031f; 
    }
    frameCount++;

    while(start < max) 
    {
      float v0 = data[start + 0];
      float v1 = data[start + 1];
      float v2 = data[start + 2];
      float v3 = data[start + 3];

      float v4 = data[start + 4];
      float v5 = data[start + 5];
      float v6 = data[start + 6];
      float v7 = data[start + 7];

      float v8 = data[start + 8];
      float v9 = data[start + 9];

      for(j = 0; j < combFilterCount; j++) 
      {
        CombFilter filter = combFilters[j];
        float [] buffer = filter.buffer;
        int index = filter.index;

        // Below size, ten writes proceed without wrap checks, so this relies on each buffer
        // holding at least size + 9 elements. Past size, every write wraps index to 0 at the
        // buffer end.
        if(index < filter.size) 
        {
          buffer[index] = buffer[index] * RC + v0;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v1;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v2;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v3;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v4;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v5;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v6;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v7;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v8;
          index++;
          filter.index = index;

          buffer[index] = buffer[index] * RC + v9;
          index++;
          filter.index = index;
        }
        else 
        {
          buffer[index] = buffer[index] * RC + v0;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v1;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v2;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v3;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v4;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v5;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v6;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v7;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v8;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }

          buffer[filter.index] = buffer[filter.index] * RC + v9;
          index = filter.index;
          index++;
          filter.index = index;
          if(filter.index >= buffer.length)
          {
            filter.index = 0;
          }
        }
      }

      start = start + 10;
    } // end of while

    while(start < end) 
    {
      float val = data[start];

      for(j = 0; j < combFilterCount; j++) 
      {
        CombFilter filter = combFilters[j];

        float [] buffer = filter.buffer;		
        int index = filter.index;
        buffer[index] = val + buffer[index] * RC;
        index++;
        filter.index = index;
        if(filter.index >= buffer.length) 
        {
          filter.index = 0;
        }
      }

      start++;
    }

    return estimatePitch();
  }


  /**
   * Both getFilterLength and getBlockSize yield sampleRate / 50, truncated: 441 at 22050 Hz.
   */
  public int getFilterLength()
  {
    return (int)(sampleRate / 50.0);
  }

  public int getBlockSize()
  {
    return (sampleRate / 50);
  }

  public void configure(int sampleRateHertz, int frameSize)
  {
    this.sampleRate = sampleRateHertz;
    int combFilterLengthMax = getFilterLength();

    // At 22050 Hz the maximum length is 441, start is (441 - 339) / 2 = 51, and end is 441 - 35 -
    // 51 = 355, so 355 filters are built.
    int start = (combFilterLengthMax - (int)(sampleRate / 65.0)) / 2;
    int end = combFilterLengthMax - (int)(sampleRate / 630.0) - start;
    this.combFilters = new CombFilter[end];

    for(int i = 0; i < start; i++) 
    {
      // The first start filters step down by two: 441, 439, and so on down to 341 at 22050 Hz.
      CombFilter filter = new CombFilter(combFilterLengthMax - (i * 2));

      combFilters[i] = filter;
    }

    for(int i = start; i < end; i++) 
    {
      // The rest step down by one from 441 - 2 * start: 339 for i = 51, down to 36 for i = 354. No
      // length repeats one from the first group.
      int combFilterLength = combFilterLengthMax - (start + i);
      CombFilter filter = new CombFilter(combFilterLength);
      combFilters[i] = filter;
    }

    // Clears the new filters through CombFilter.reset before any feed.
    reset();
  }
}
