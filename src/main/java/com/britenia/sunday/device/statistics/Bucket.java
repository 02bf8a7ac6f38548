/*
 * Holds a pair of received and transmitted byte counts, with in-place arithmetic and a
 * {"rx":…,"tx":…} JSON form. TrafficStatisticHelper uses that JSON form to persist one entry per
 * app run in its cache.
 */
package com.britenia.sunday.device.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class Bucket {
    long rxBytes, txBytes;

    public Bucket() {
    }

    /**
     * Copies the two values, so later changes to either bucket do not affect the other.
     */
    public Bucket(Bucket bucket) {
        rxBytes = bucket.getRxBytes();
        txBytes = bucket.getTxBytes();
    }

    public Bucket(long rx, long tx) {
        rxBytes = rx;
        txBytes = tx;
    }

    public void reset() {
        rxBytes = 0L;
        txBytes = 0L;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public long getTotal() {
        return rxBytes + txBytes;
    }

    public void addRxBytes(long rxBytes) {
        this.rxBytes += rxBytes;
    }

    public void addTxBytes(long txBytes) {
        this.txBytes += txBytes;
    }

    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("rx", rxBytes);
            object.put("tx", txBytes);
        } catch (JSONException ignore) {
        }
        return object.toString();
    }

    /**
     * Missing "rx" or "tx" keys read as 0 through optLong. Text that is not a JSON object gives
     * null.
     */
    public static Bucket parse(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            Bucket item = new Bucket();
            long rxBytes = jsonObject.optLong("rx");
            long txBytes = jsonObject.optLong("tx");
            item.setRxBytes(rxBytes);
            item.setTxBytes(txBytes);
            return item;
        } catch (JSONException ignore) {
        }
        return null;
    }
}
