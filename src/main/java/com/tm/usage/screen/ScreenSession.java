package com.tm.usage.screen;

public class ScreenSession
{
    long start;
    long end;


    /**
     * The bounds are swapped when given in reverse, so start never exceeds end and duration is
     * never negative.
     */
    ScreenSession (long startTs, long endTs)
    {
        if (startTs < endTs)
        {
            this.start = startTs;
            this.end = endTs;
        }
        else
        {
            this.start = endTs;
            this.end = startTs;
        }
    }


    long duration ()
    {
        return this.end - this.start;
    }
}
