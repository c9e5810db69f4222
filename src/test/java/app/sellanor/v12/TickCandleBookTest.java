/*
 * Tests the tick-to-candle book in four ways. Live ticks are folded into fixed-minute buckets,
 * with zero prices and zero times dropped. Candles are built from unsorted ticks, an update list
 * is merged into a base list by bucket time, and 5-minute candles are aggregated into 15-minute
 * ones. Tick times are in milliseconds, while candle times are in seconds.
 */
package app.sellanor.v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TickCandleBookTest {

    /**
     * 1,700,000,100 s is 1,888,889 × 900 and also 5,666,667 × 300, so T0 sits on both a 15-minute
     * and a 5-minute boundary.
     */
    private static final long T0 = 1_700_000_100_000L; // inside a 15-minute bucket starting at ..._000 s

    @Test
    public void ticksFoldIntoBucketsAndBadTicksAreDropped() {
        TickCandleBook b = new TickCandleBook(15);
        b.addTick(T0, 10);
        b.addTick(T0 + 1000, 12);
        b.addTick(T0 + 2000, 9);
        b.addTick(T0 + 3000, 11);
        assertNull(b.addTick(T0, 0));
        assertNull(b.addTick(0, 5));
        // Exactly 15 minutes later is the next bucket's start, so it opens a second candle.
        b.addTick(T0 + 15 * 60_000L, 20);
        List<TickCandleBook.Candle> cs = b.candles();
        assertEquals(2, cs.size());
        TickCandleBook.Candle c = cs.get(0);
        // bucketStart works in milliseconds, while Candle.t holds seconds.
        assertEquals(TickCandleBook.bucketStart(T0, 15) / 1000, c.t);
        // Open is the first price (10), high the maximum (12), low the minimum (9) and close the
        // last (11); the volume of 4 counts ticks.
        assertEquals(10, c.o, 0); assertEquals(12, c.h, 0); assertEquals(9, c.l, 0); assertEquals(11, c.c, 0);
        assertEquals(4, c.v);
        assertEquals(5, b.tickCount());
        assertEquals(T0 + 15 * 60_000L, b.lastTickMs());
        String json = b.toJson("XAUUSD");
        assertEquals(true, json.startsWith("{\"instrument\":\"XAUUSD\",\"tfMin\":15,\"ticks\":5,"));
    }

    @Test
    public void buildFromUnsortedTicksMergeAndAggregate() {
        // Open 1 and close 3 show that ticks are ordered by time before folding, not taken in
        // array order.
        long[] ts = {T0 + 2000, T0, T0 + 1000};
        double[] mids = {3, 1, 2};
        List<TickCandleBook.Candle> built = TickCandleBook.buildFromTicks(ts, mids, 5);
        assertEquals(1, built.size());
        assertEquals(1, built.get(0).o, 0);
        assertEquals(3, built.get(0).c, 0);

        List<TickCandleBook.Candle> base = Arrays.asList(candle(0, 1), candle(300, 2), candle(600, 3));
        List<TickCandleBook.Candle> update = Arrays.asList(candle(600, 30), candle(900, 40));
        // The update's candle at 600 replaces the base one, giving close 30, and 900 is appended:
        // 3 + 1 = 4.
        List<TickCandleBook.Candle> merged = TickCandleBook.mergeInto(base, update);
        assertEquals(4, merged.size());
        assertEquals(30, merged.get(2).c, 0);
        assertEquals(40, merged.get(3).c, 0);

        List<TickCandleBook.Candle> m5 = Arrays.asList(candle(900, 1), candle(1200, 5), candle(1500, 2), candle(1800, 7));
        // With 900-second buckets, 900, 1200 and 1500 fall in the bucket at 900 and 1800 starts
        // its own. That gives open 1, close 2, high 5, low 1 and volume 3.
        List<TickCandleBook.Candle> m15 = TickCandleBook.aggregate(m5, 5, 15);
        assertEquals(2, m15.size());
        TickCandleBook.Candle a = m15.get(0);
        assertEquals(900, a.t);
        assertEquals(1, a.o, 0); assertEquals(2, a.c, 0); assertEquals(5, a.h, 0); assertEquals(1, a.l, 0);
        assertEquals(3, a.v);
    }

    /**
     * A flat candle, with every price equal to c and volume 1, so an aggregated volume counts the
     * source candles.
     */
    private static TickCandleBook.Candle candle(long t, double c) {
        return new TickCandleBook.Candle(t, c, c, c, c, 1);
    }
}
