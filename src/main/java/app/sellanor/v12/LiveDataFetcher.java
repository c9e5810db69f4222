/*
 * The broker's live data as the tick stream has gathered it: candles come from ExnessTickClient's
 * 15- and 60-minute books and the price from its last tick, for the pair codes XAU, BTC and ETH.
 * Answers are JSON, with an "error" field while the stream holds no tick for the instrument.
 */
package app.sellanor.v12;

import org.json.JSONObject;

public class LiveDataFetcher {

    /** {"m15":[...],"h1":[...]} dari buku candle tick broker, atau {"error":...}. */
    public static String fetchCandlesJson(String pair) {
        String inst = SignalCheckService.pairLabel(pair);
        try {
            JSONObject m15 = new JSONObject(ExnessTickClient.tickCandlesJson(inst, 15));
            if (m15.has("error")) return new JSONObject().put("error", m15.getString("error")).toString();
            JSONObject h1 = new JSONObject(ExnessTickClient.tickCandlesJson(inst, 60));
            return new JSONObject().put("m15", m15.getJSONArray("candles"))
                    .put("h1", h1.getJSONArray("candles")).toString();
        } catch (Exception e) {
            return "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    /** {"price":...} dari tick broker terakhir, atau {"error":...}. */
    public static String fetchTickerJson(String pair) {
        String inst = SignalCheckService.pairLabel(pair);
        JSONObject t = ExnessTickClient.getLastTick(inst);
        if (t == null) return "{\"error\":\"belum ada tick broker untuk " + inst + "\"}";
        return "{\"price\":" + t.optDouble("price") + "}";
    }
}
