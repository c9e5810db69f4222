/*
 * Stand-in for the market-data sites that SignalCheckService falls back on: Yahoo's chart (GC=F,
 * range in days, interval 15m or 60m) and Coinbase's candles (BTC-USD, ETH-USD, granularity 900 or
 * 3600, newest first, at most 300). Both are computed from one price series, the run's input: a bar
 * a line, "open high low close", oldest first (stubs/series.txt unless a test sets its own). The
 * last bar lies at the current quarter hour and earlier bars 15 minutes apart; hourly bars are
 * aggregated from it.
 */
package stub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketData {

    private static volatile double[][] series;

    public static void setSeries(double[][] bars) { series = bars; }

    public static double[][] series() throws Exception {
        if (series == null) {
            List<double[]> bars = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.dir"), "series.txt"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 4 && !line.startsWith("#")) {
                    bars.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                            Double.parseDouble(f[2]), Double.parseDouble(f[3])});
                }
            }
            series = bars.toArray(new double[0][]);
        }
        return series;
    }

    public static double lastClose() throws Exception {
        double[][] s = series();
        return s[s.length - 1][3];
    }

    /** Bars {t, o, h, l, c} of tfSec seconds (a multiple of 900), oldest first. */
    public static List<double[]> bars(int tfSec) throws Exception {
        double[][] s = series();
        long last = System.currentTimeMillis() / 900_000L * 900L;
        TreeMap<Long, double[]> out = new TreeMap<>();
        for (int i = 0; i < s.length; i++) {
            long t = (last - (long) (s.length - 1 - i) * 900) / tfSec * tfSec;
            double[] a = out.get(t);
            if (a == null) out.put(t, new double[]{t, s[i][0], s[i][1], s[i][2], s[i][3]});
            else { a[2] = Math.max(a[2], s[i][1]); a[3] = Math.min(a[3], s[i][2]); a[4] = s[i][3]; }
        }
        return new ArrayList<>(out.values());
    }

    static boolean serves(String host) {
        return "query1.finance.yahoo.com".equals(host) || "api.exchange.coinbase.com".equals(host);
    }

    static StubServer.Response answer(StubServer.Request r, String host) throws Exception {
        if (host.startsWith("query1.")) {
            String interval = r.query("interval"), range = r.query("range");
            int tf = "15m".equals(interval) ? 900 : "60m".equals(interval) ? 3600 : 0;
            if (!"/v8/finance/chart/GC=F".equals(r.path)) return notFound();
            if (tf == 0 || range == null || !range.matches("\\d+d")) {
                return StubServer.Response.json(400, "{\"chart\":{\"result\":null,\"error\":{\"code\":\"Bad Request\"}}}");
            }
            List<double[]> bars = bars(tf);
            long from = (long) bars.get(bars.size() - 1)[0] - Long.parseLong(range.replace("d", "")) * 86400;
            JSONArray ts = new JSONArray(), o = new JSONArray(), h = new JSONArray(), l = new JSONArray(), c = new JSONArray();
            for (double[] b : bars) {
                if (b[0] <= from) continue;
                ts.put((long) b[0]); o.put(b[1]); h.put(b[2]); l.put(b[3]); c.put(b[4]);
            }
            JSONObject quote = new JSONObject().put("open", o).put("high", h).put("low", l).put("close", c);
            JSONObject result = new JSONObject().put("meta", new JSONObject().put("symbol", "GC=F"))
                    .put("timestamp", ts).put("indicators", new JSONObject().put("quote", new JSONArray().put(quote)));
            return StubServer.Response.json(200, new JSONObject().put("chart",
                    new JSONObject().put("result", new JSONArray().put(result)).put("error", JSONObject.NULL)).toString());
        }
        String g = r.query("granularity");
        if (!r.path.matches("/products/(BTC|ETH)-USD/candles")) return notFound();
        if (!"900".equals(g) && !"3600".equals(g)) {
            return StubServer.Response.json(400, "{\"message\":\"Unsupported granularity\"}");
        }
        List<double[]> bars = bars(Integer.parseInt(g));
        StringBuilder sb = new StringBuilder("[");
        for (int i = bars.size() - 1; i >= Math.max(0, bars.size() - 300); i--) {
            double[] b = bars.get(i);
            if (sb.length() > 1) sb.append(',');
            sb.append(String.format(Locale.US, "[%d,%s,%s,%s,%s,%s]", (long) b[0], b[3], b[2], b[1], b[4], 1.0));
        }
        return StubServer.Response.json(200, sb.append(']').toString());
    }

    private static StubServer.Response notFound() {
        return StubServer.Response.json(404, "{\"message\":\"NotFound\"}");
    }
}
