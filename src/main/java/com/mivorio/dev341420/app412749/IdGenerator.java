/*
 * incrementAndGet makes next safe across threads. Masking the clock to 30 bits keeps the seed
 * non-negative, leaving about a billion increments before values turn negative.
 */
package com.mivorio.dev341420.app412749;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids that differ from each other and, being seeded from
 * the clock, from those of an earlier run of the process.
 */
public final class IdGenerator
{
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator()
    {
    }

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
