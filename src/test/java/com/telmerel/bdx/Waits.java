package com.telmerel.bdx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waiting in the tests: the app's worker threads run in real time while its paused main looper is run alongside. */
public final class Waits
{
    private Waits()
    {
    }

    /** Runs millis of the main looper's clock, sleeping half of that for the worker threads. */
    public static void run(long millis)
    {
        for (long t = 0; t < millis; t += 50)
        {
            sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs 100 ms at a time, at most 200 times, until done holds; says whether it held. */
    public static boolean runUntil(BooleanSupplier done)
    {
        for (int i = 0; i < 200; i++)
        {
            if (done.getAsBoolean()) return true;
            run(100);
        }
        return false;
    }

    /** Sleeps 20 ms and runs 30 ms of the main looper's clock, at most seconds x 20 times, until done holds. */
    public static void until(BooleanSupplier done, int seconds)
    {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++)
        {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /** Sleeps 50 ms and runs what is due on the main looper (its clock stands), at most tries times, until done holds. */
    public static void idleUntil(BooleanSupplier done, int tries)
    {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++)
        {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
