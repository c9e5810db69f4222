/*
 * Builds OHLC candles from timestamped mid prices and keeps them in a sorted map keyed by bucket
 * start in seconds, so candles always come out in time order. addTick folds each tick into its
 * bucket, and candles and toJson read the map under the same lock that writes take. Static helpers
 * sort raw tick arrays and replay them through a fresh book, splice one candle list onto another
 * by time, and regroup candles into a coarser timeframe.
 */
package app.sellanor.v12;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TickCandleBook {

    /**
     * t is the bucket start in epoch seconds, o/h/l/c are prices and v counts the ticks folded in;
     * fields are mutable and candles() hands out these same objects, so later ticks change candles
     * a caller already holds.
     */
    public static class Candle {
        public long t;
        public double o;
        public double h;
        public double l;
        public double c;
        public int v;

        public Candle(long t, double o, double h, double l, double c, int v) {
            this.t = t;
            this.o = o;
            this.h = h;
            this.l = l;
            this.c = c;
            this.v = v;
        }

        public String toJson() {
            return "{\"t\":" + t +
                    ",\"o\":" + o +
                    ",\"h\":" + h +
                    ",\"l\":" + l +
                    ",\"c\":" + c +
                    ",\"v\":" + v + "}";
        }
    }

    private final int tfMin;
    /**
     * Keys equal each candle's t, so each bucket has at most one candle and iteration runs oldest
     * first.
     */
    private final TreeMap<Long, Candle> map = new TreeMap<>();

    private int ticks = 0;
    /**
     * Kept as the largest tick time seen, so a late tick never moves it back.
     */
    private long lastTickMs = 0;

    /**
     * Floors to a whole bucket, e.g. tfMin 5 gives bucketMs 300000 and tMs 1000123456 maps to
     * 3333*300000 = 999900000; a tfMin of zero throws ArithmeticException.
     */
    public static long bucketStart(long tMs, int tfMin) {
        long bucketMs = tfMin * 60000L;
        return (tMs / bucketMs) * bucketMs;
    }

    public TickCandleBook(int tfMin) {
        this.tfMin = tfMin;
    }

    public int tfMin() {
        return tfMin;
    }

    public synchronized int tickCount() {
        return ticks;
    }

    public synchronized long lastTickMs() {
        return lastTickMs;
    }

    public synchronized Candle addTick(long tMs, double mid) {
        // Non-positive prices or times are dropped with a null result, and neither the tick count
        // nor lastTickMs changes.
        if (mid <= 0 || tMs <= 0) return null;

        long bStart = bucketStart(tMs, tfMin);
        long bStartSec = bStart / 1000L;

        // The first tick opens the candle with all four prices equal and v 1; later ticks widen
        // high and low and overwrite close, so close is the last tick to arrive, even if it has an
        // earlier timestamp.
        Candle c = map.get(bStartSec);
        if (c == null) {
            c = new Candle(bStartSec, mid, mid, mid, mid, 1);
            map.put(bStartSec, c);
        } else {
            c.h = Math.max(c.h, mid);
            c.l = Math.min(c.l, mid);
            c.c = mid;
            c.v += 1;
        }

        ticks++;
        lastTickMs = Math.max(lastTickMs, tMs);
        return c;
    }

    public synchronized List<Candle> candles() {
        return new ArrayList<>(map.values());
    }

    public synchronized String toJson(String instrument) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"instrument\":\"").append(instrument).append("\"");
        sb.append(",\"tfMin\":").append(tfMin);
        sb.append(",\"ticks\":").append(ticks);
        sb.append(",\"lastTickMs\":").append(lastTickMs);
        sb.append(",\"candles\":[");
        boolean first = true;
        for (Candle c : map.values()) {
            if (!first) sb.append(",");
            sb.append(c.toJson());
            first = false;
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Sorts the caller's arrays in place with a pairwise exchange sort, swapping time and price
     * together so each pair stays matched; only the first min(length) entries are used, and null
     * input gives an empty list.
     */
    public static List<Candle> buildFromTicks(long[] ts, double[] mids, int tfMin) {
        TickCandleBook book = new TickCandleBook(tfMin);
        if (ts == null || mids == null) return book.candles();

        int n = Math.min(ts.length, mids.length);
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (ts[j] < ts[i]) {
                    long tt = ts[i];
                    ts[i] = ts[j];
                    ts[j] = tt;
                    double tm = mids[i];
                    mids[i] = mids[j];
                    mids[j] = tm;
                }
            }
        }

        // Replaying in time order makes each candle's open the earliest tick and its close the
        // latest.
        for (int i = 0; i < n; i++) {
            book.addTick(ts[i], mids[i]);
        }

        return book.candles();
    }

    /**
     * Sambung candle history + candle hasil tick live.
     * Data live menang untuk bucket yang sama.
     */
    public static List<Candle> mergeInto(List<Candle> base, List<Candle> update) {
        List<Candle> out = new ArrayList<>();
        if (base != null) out.addAll(base);
        if (update == null || update.isEmpty()) return out;

        // The first update candle is taken as the earliest, and every base candle at or after it
        // is dropped, e.g. base t 0,300,600 with update starting at 600 keeps 0 and 300 and then
        // appends the whole update.
        long cutoffSec = update.get(0).t;
        List<Candle> keep = new ArrayList<>();
        for (Candle c : out) {
            if (c.t < cutoffSec) keep.add(c);
        }

        keep.addAll(update);
        return keep;
    }

    /**
     * Aggregate candle ke timeframe outMin menit.
     */
    public static List<Candle> aggregate(List<Candle> src, int inMin, int outMin) {
        List<Candle> out = new ArrayList<>();
        if (src == null || src.isEmpty()) return out;

        // Buckets are outMin minutes in seconds, e.g. outMin 15 gives 900, so candles at t 900,
        // 1200 and 1500 all fold into 900; an outMin of zero throws ArithmeticException.
        long outSec = outMin * 60L;
        TreeMap<Long, Candle> agg = new TreeMap<>();

        for (Candle c : src) {
            long tb = (c.t / outSec) * outSec;
            Candle a = agg.get(tb);
            // The first candle in a bucket gives its open and later ones set close, so open and
            // close are right only when src is in time order.
            if (a == null) {
                a = new Candle(tb, c.o, c.h, c.l, c.c, c.v);
                agg.put(tb, a);
            } else {
                a.h = Math.max(a.h, c.h);
                a.l = Math.min(a.l, c.l);
                a.c = c.c;
                a.v += c.v;
            }
        }

        out.addAll(agg.values());
        return out;
    }
}
