/*
 * Holds one call data record as four public fields with matching getters and setters, and the
 * fields can also be written directly. Equality and hashing use timestamp, type and direction
 * only, so two records that differ just in value are equal and land in the same hash bucket.
 */
package com.tm.config;

/**
 * Class representing a call data record.
 */
public final class CdrData
{
    public long timestamp;

    public int type;

    public int direction;

    public int value;

    public CdrData()
    {
    }

    public CdrData(int type, int direction) {
        this.type = type;
        this.direction = direction;
    }

    public CdrData(long timestamp, int type, int direction, int value)
    {
        this.timestamp = timestamp;
        this.type = type;
        this.direction = direction;
        this.value = value;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getDirection()
    {
        return direction;
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        // Comparing getClass rather than using instanceof makes equality exact-class; the class is
        // final, so no subclass can be equal to it.
        if(o == null || getClass() != o.getClass())
            return false;

        CdrData cdrData = (CdrData) o;

        if(timestamp != cdrData.timestamp)
            return false;
        if(type != cdrData.type)
            return false;
        return direction == cdrData.direction;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, then mixes in
        // type and direction with the 31 multiplier, matching the fields that equals compares.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + type;
        result = 31 * result + direction;
        return result;
    }

    @Override
    public String toString()
    {
        return "CDRData{" + "ts=" + timestamp + ", type=" + type + ", dir=" + direction + ", value=" + value + '}';
    }
}
