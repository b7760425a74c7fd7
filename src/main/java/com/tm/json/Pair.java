/*
 * Immutable key-value holder in which JsonObject keeps its entries. Equality compares both parts
 * with equals, and the hash XORs the two parts' hashes, with a null part counted as 0.
 */
package com.tm.json;

/**
 * A generic Key-Value pair.
 */
class Pair<F, S>
{
    public final F first;
    public final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other)
    {
        if(other instanceof Pair == false)
        {
            return false;
        }

        Pair p = (Pair) other;

        return p.first.equals(first) && p.second.equals(second);
    }

    @Override
    public int hashCode()
    {
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public String toString()
    {
        return "Pair{" + first + " " + second + "}";
    }

    public static <A, B> Pair<A, B> of(A a, B b)
    {
        return new Pair<A, B>(a, b);
    }
}
