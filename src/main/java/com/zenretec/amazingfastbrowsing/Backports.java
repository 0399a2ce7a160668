/*
 * Static utilities with no shared state: hash combiners, a resource closer that picks a cleanup
 * call by type, an executor shutdown routine, a record-style string builder and a pass-through to
 * a view's state description. Each hash method starts from the first value's hash and, for every
 * next value, multiplies the running int by 31 and adds that value's hash, so argument order
 * changes the result. closeResource passes executors to shutdownExecutor and every unmatched type
 * to rejectUnknown.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for hashing, closing resources and building record-style strings.
 */
public final class Backports {
    /**
     * Passes the mode text unchanged to the view's setStateDescription.
     */
    public static void applyStateDescription(ConnectionStatusView connectionStatusView, CharSequence mode) {
        connectionStatusView.setStateDescription(mode);
    }

    /**
     * Folds each value into the running result with a multiplier of 31. Overflow wraps silently.
     */
    public static int hashBooleanDoublesObject(boolean flag, double value1, double value2, Object object) {
        // Booleans hash to 1231 for true and 1237 for false, each double folds its 64 bits into
        // one int, and a null object contributes 0.
        return ((Boolean.hashCode(flag) * 31 + Double.hashCode(value1)) * 31 + Double.hashCode(value2)) * 31 + Objects.hashCode(object);
    }

    public static int hashBooleanIntsDoubles(boolean flag, int first, int second, double value1, double value2, double value3, double value4, double value5) {
        // The two ints are added as they are, with no hashCode call, since an int's hash is its
        // own value.
        return ((((((Boolean.hashCode(flag) * 31 + first) * 31 + second) * 31 + Double.hashCode(value1)) * 31 + Double.hashCode(value2)) * 31 + Double.hashCode(value3)) * 31 + Double.hashCode(value4)) * 31 + Double.hashCode(value5);
    }

    public static int hashBooleanLongObjects(boolean flag, long number, Object first, Object second, Object third) {
        // Long.hashCode xors the high and low 32 bits, so small non-negative longs hash to
        // themselves; null objects count as 0.
        return (((Boolean.hashCode(flag) * 31 + Long.hashCode(number)) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hashBooleanLongObjectsFour(boolean flag, long number, Object first, Object second, Object third, Object fourth) {
        return ((((Boolean.hashCode(flag) * 31 + Long.hashCode(number)) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth);
    }

    public static int hashBooleanPairDoubles(boolean flag1, boolean flag2, double value1, double value2, Object first, Object second) {
        // Both flags are folded before the doubles and objects, so swapping a true and a false
        // flag gives a different hash, because 1231*31+1237 differs from 1237*31+1231.
        return ((((Boolean.hashCode(flag1) * 31 + Boolean.hashCode(flag2)) * 31 + Double.hashCode(value1)) * 31 + Double.hashCode(value2)) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second);
    }

    /**
     * Example: (true, false, 2, 3) uses 1231 and 1237 for the flags. ((1231*31+1237)*31+2)*31+3
     * gives 37861543.
     */
    public static int hashBooleanPairInts(boolean flag1, boolean flag2, int first, int second) {
        return ((Boolean.hashCode(flag1) * 31 + Boolean.hashCode(flag2)) * 31 + first) * 31 + second;
    }

    public static int hashBooleansObjects(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, Object first, Object second) {
        // The five flags are folded in parameter order before the two objects, and null objects
        // count as 0.
        return (((((Boolean.hashCode(flag1) * 31 + Boolean.hashCode(flag2)) * 31 + Boolean.hashCode(flag3)) * 31 + Boolean.hashCode(flag4)) * 31 + Boolean.hashCode(flag5)) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second);
    }

    /**
     * Types are checked in this order, and the first match wins. Any other type throws
     * IllegalArgumentException.
     */
    public static void closeResource(Object resource) throws Exception {
        // An AutoCloseable resource is closed here even if it also has one of the later types, so
        // those branches only see objects that are not AutoCloseable.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();

            return;
        }
        if (resource instanceof ExecutorService) {
            shutdownExecutor((ExecutorService) resource);

            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();

            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();

            return;
        }
        if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();

            return;
        }
        // Reached only when no branch matched, and this call always throws, so closeResource never
        // returns normally for such input.
        rejectUnknown(resource);
    }

    public static int hashDoubles(double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8, double value9) {
        // Double.hashCode works on the value's bits, so 0.0 and -0.0 hash differently while every
        // NaN hashes alike.
        return (((((((Double.hashCode(value1) * 31 + Double.hashCode(value2)) * 31 + Double.hashCode(value3)) * 31 + Double.hashCode(value4)) * 31 + Double.hashCode(value5)) * 31 + Double.hashCode(value6)) * 31 + Double.hashCode(value7)) * 31 + Double.hashCode(value8)) * 31 + Double.hashCode(value9);
    }

    public static int hashFloats(float value1, float value2, float value3, float value4, float value5, float value6, float value7, float value8) {
        // Float.hashCode is the float's int bits, so, as with doubles, 0.0f and -0.0f give
        // different hashes.
        return ((((((Float.hashCode(value1) * 31 + Float.hashCode(value2)) * 31 + Float.hashCode(value3)) * 31 + Float.hashCode(value4)) * 31 + Float.hashCode(value5)) * 31 + Float.hashCode(value6)) * 31 + Float.hashCode(value7)) * 31 + Float.hashCode(value8);
    }

    public static int hashIntDoublesObject(int number, double value1, double value2, double value3, double value4, double value5, double value6, Object object) {
        // The int seeds the fold directly, with no hashCode call.
        return ((((((number * 31 + Double.hashCode(value1)) * 31 + Double.hashCode(value2)) * 31 + Double.hashCode(value3)) * 31 + Double.hashCode(value4)) * 31 + Double.hashCode(value5)) * 31 + Double.hashCode(value6)) * 31 + Objects.hashCode(object);
    }

    /**
     * Example: (1, 2) gives 1*31+2 = 33.
     */
    public static int hashLongs(long first, long second) {
        return (Long.hashCode(first) * 31) + Long.hashCode(second);
    }

    /**
     * Field names are separated by ";", and values must have at least as many elements. Names
     * "a;b" with values {1, 2} on class Point give "Point[a=1, b=2]". Empty names give "Point[]".
     */
    public static String formatFields(Object[] values, Class<?> cls, String names) {
        String[] fields;
        // Splitting an empty string on ";" yields one empty element, which would print
        // "Point[=1]", so empty names are turned into zero fields.
        if (names.length() == 0) {
            fields = new String[0];
        } else {
            fields = names.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName());
        sb.append("[");
        for (int index = 0; index < fields.length; index++) {
            sb.append(fields[index]);
            sb.append("=");
            // A null value is appended as "null", and values beyond the field count are ignored.
            sb.append(values[index]);
            // The separator goes only between fields, never after the last one.
            if (index != fields.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public static int hashObjects(Object first, Object second) {
        // Same fold as hashLongs, and either argument may be null, counting as 0.
        return (Objects.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static void rejectUnknown(Object resource) {
        // Always throws, with no message, and the argument is never read.
        throw new IllegalArgumentException();
    }

    /**
     * The common pool is never shut down. Termination is awaited in one-day slices until it
     * completes. The first interrupt escalates to shutdownNow, and later ones are absorbed.
     */
    public static void shutdownExecutor(ExecutorService pool) {
        // The check is by identity, so only the exact shared pool instance is skipped.
        if (pool == ForkJoinPool.commonPool()) {
            return;
        }
        // A pool that has already terminated returns at once, before shutdown is called.
        boolean terminated = pool.isTerminated();
        if (terminated) {
            return;
        }
        // shutdown lets queued tasks finish but accepts no new ones.
        pool.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                // Each wait lasts at most one day, and a false result simply loops again.
                terminated = pool.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // awaitTermination clears the thread's interrupt status when it throws, which is
                // why the flag is tracked here.
                if (!interrupted) {
                    pool.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt status swallowed while waiting.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static int hashObjectsTriple(Object first, Object second, Object third) {
        // Example: if the three objects hash to 1, 2 and 3, the result is (1*31+2)*31+3 = 1026,
        // and three nulls give 0.
        return (((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
