/*
 * Counts ad shows and clicks in four ring-buffer windows: 12 buckets of 300 s (one hour) and 24
 * buckets of 3600 s (one day) for each kind. Each entry point locks lock, loads the stored JSON on
 * first use and expires stale buckets before reading or counting. Any change calls markDirty, which
 * sets the dirty flag and, unless a run is already pending, passes a Runnable calling persist to
 * ak.b. persist snapshots the windows under the lock, serialises them outside it and loops until no
 * new changes remain.
 */
package com.welvarix.ssdk.ces;

import android.content.Context;
import android.text.TextUtils;

import com.welvarix.ssdk.ak;
import com.welvarix.ssdk.ap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdEventCounter {
    private final Context context;

    /**
     * Guards every window and the flags loaded, dirty and writePending.
     */
    private final Object lock = new Object();

    /**
     * Shows per hour: 12 × 300 s = 3600 s.
     */
    private final RingCounter showsHour = new RingCounter(12, 300L);

    /**
     * Shows per day: 24 × 3600 s = 86400 s.
     */
    private final RingCounter showsDay = new RingCounter(24, 3600L);

    /**
     * Clicks per hour, with the same shape as showsHour.
     */
    private final RingCounter clicksHour = new RingCounter(12, 300L);

    /**
     * Clicks per day, with the same shape as showsDay.
     */
    private final RingCounter clicksDay = new RingCounter(24, 3600L);

    /**
     * Set after the first load, so the stored JSON is parsed only once per instance.
     */
    private boolean loaded;

    /**
     * Dirty flag: memory holds changes not yet written.
     */
    private boolean dirty;

    /**
     * True while a write run is pending, which stops markDirty scheduling a second one.
     */
    private boolean writePending;

    AdEventCounter(Context context) {
        this.context = context;
    }

    /**
     * Only types 1 and 2 are accepted.
     */
    static boolean isSupportedType(int type) {
        if (type == 1 || type == 2) {
            return true;
        }
        return false;
    }

    /**
     * loaded is set even when the stored data was empty or unparsable, so loading is not retried.
     */
    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        load();
        if (expireAll(System.currentTimeMillis() / 1000L)) {
            markDirty();
        }
        loaded = true;
    }

    /**
     * The non-short-circuit |= makes all four windows expire even after an earlier one reports a
     * change.
     */
    private boolean expireAll(long nowSec) {
        boolean changed = false;
        changed |= showsHour.expire(nowSec);
        changed |= showsDay.expire(nowSec);
        changed |= clicksHour.expire(nowSec);
        return changed |= clicksDay.expire(nowSec);
    }

    /**
     * An empty stored string leaves all windows zeroed; a parse error resets all four.
     */
    private void load() {
        String json = ap.a(context, "ss_ade_cache_v1", "");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            showsHour.load(obj.optJSONObject("s1"));
            showsDay.load(obj.optJSONObject("s24"));
            clicksHour.load(obj.optJSONObject("c1"));
            clicksDay.load(obj.optJSONObject("c24"));
        } catch (JSONException e) {
            // 解析失败时重置全部窗口
            showsHour.reset();
            showsDay.reset();
            clicksHour.reset();
            clicksDay.reset();
        }
    }

    /**
     * Copies min(into.length, array.length) values, so with 24 stored values and 12 slots only the
     * first 12 are kept.
     */
    private static void readInto(JSONArray array, long[] into) {
        if (array == null) {
            return;
        }
        try {
            int len = Math.min(into.length, array.length());
            for (int i = 0; i < len; i++) {
                into[i] = array.optLong(i, 0L);
            }
        } catch (Throwable ignored) {
            // 任何解析问题都安全地设为 0
            Arrays.fill(into, 0L);
        }
    }

    /**
     * Ends when no dirty changes remain, clearing writePending so the next markDirty schedules a
     * new run.
     */
    private void persist() {
        while (true) {
            // 第一步：把内存数据拷贝出来，并标记 dirty=false（期间 dirty 可能被各入口再次刷新）
            Snapshot snapshot;
            synchronized (lock) {
                if (!dirty) {
                    writePending = false;
                    return;
                }
                // The deep copies let serialisation run outside the lock without seeing later
                // increments.
                snapshot = new Snapshot(showsHour.copy(), showsDay.copy(), clicksHour.copy(), clicksDay.copy());
                dirty = false;
            }

            // 第二步：序列化与写入都放在锁外
            String payload = snapshot.toJson();
            // Keeps dirty set and clears writePending, so the next change schedules a fresh attempt.
            if (payload == null) {
                // 序列化失败时保留 dirty 标记
                synchronized (lock) {
                    dirty = true;
                    writePending = false;
                }
                return;
            }
            // After writing, the loop re-checks dirty to catch changes made during the write.
            ap.b(context, "ss_ade_cache_v1", payload);
            // 循环，把本轮写入期间又被标脏的修改一并持久化
        }
    }

    /**
     * 必须在 lock 内调用。设置 dirty 标记，如果当前没有调度中的后台任务，就发起一个。
     * 后台任务循环把 dirty 里的累积变更写盘。
     */
    private void markDirty() {
        dirty = true;
        if (writePending) {
            return;
        }
        writePending = true;
        ak.b(new Runnable() {
            @Override
            public void run() {
                AdEventCounter.this.persist();
            }
        });
    }


    /**
     * Type 1 counts as a show; any other value counts as a click. The windows are expired before
     * incrementing, and because increment always returns true, every call marks the state dirty.
     */
    void record(int adType, long nowSec) {
        synchronized (lock) {
            ensureLoaded();
            RingCounter hour = (adType == 1) ? showsHour : clicksHour;
            RingCounter day = (adType == 1) ? showsDay : clicksDay;

            if (expireAll(nowSec)) {
                markDirty();
            }
            if (hour.increment(nowSec)) {
                markDirty();
            }
            if (day.increment(nowSec)) {
                markDirty();
            }
        }
    }

    /**
     * Reports the four totals at the current time, expiring first so stale buckets are not saved
     * later.
     */
    Map<String, Object> counts() {
        synchronized (lock) {
            ensureLoaded();
            long nowSec = System.currentTimeMillis() / 1000L;
            if (expireAll(nowSec)) {
                markDirty();
            }
            Map<String, Object> counts = new HashMap<>();
            counts.put("show_cnt_1h", showsHour.total(nowSec));
            counts.put("click_cnt_1h", clicksHour.total(nowSec));
            counts.put("show_cnt_1d", showsDay.total(nowSec));
            counts.put("click_cnt_1d", clicksDay.total(nowSec));
            return counts;
        }
    }

    private static JSONArray toJsonArray(long[] values) {
        JSONArray array = new JSONArray();
        for (long value : values) {
            array.put(value);
        }
        return array;
    }

    // ----- 内部用：持久化快照（深拷贝 + 自身序列化为 JSON 字符串），返回 null 表示序列化失败 -----

    private static final class Snapshot {
        /**
         * Keys s1, s24, c1 and c24 match the ones load() reads back.
         */
        private final RingCounter showsHour;
        private final RingCounter showsDay;
        private final RingCounter clicksHour;
        private final RingCounter clicksDay;

        Snapshot(RingCounter showsHour, RingCounter showsDay,
            RingCounter clicksHour, RingCounter clicksDay) {
            this.showsHour = showsHour;
            this.showsDay = showsDay;
            this.clicksHour = clicksHour;
            this.clicksDay = clicksDay;
        }

        /**
         * Returns null on a JSON error, which persist treats as a failed write.
         */
        String toJson() {
            JSONObject root = new JSONObject();
            try {
                root.put("s1", showsHour.toJson());
                root.put("s24", showsDay.toJson());
                root.put("c1", clicksHour.toJson());
                root.put("c24", clicksDay.toJson());
                return root.toString();
            } catch (JSONException e) {
                return null;
            }
        }
    }

    // ----- 内部类：环形缓冲计数器 -----

    private static final class RingCounter {
        /**
         * Count per slot.
         */
        private final long[] counts;
        /**
         * Bucket number (nowSec / bucketSeconds) that the slot's count belongs to; 0 marks an empty
         * slot.
         */
        private final long[] buckets;
        private final long bucketSeconds;

        RingCounter(int bucketSize, long bucketSeconds) {
            this.counts = new long[bucketSize];
            this.buckets = new long[bucketSize];
            this.bucketSeconds = bucketSeconds;
        }

        /**
         * Wraps the given arrays directly; copy() passes copies.
         */
        private RingCounter(long[] counts, long[] buckets, long bucketSeconds) {
            this.counts = counts;
            this.buckets = buckets;
            this.bucketSeconds = bucketSeconds;
        }

        RingCounter copy() {
            return new RingCounter(
                    Arrays.copyOf(counts, counts.length),
                    Arrays.copyOf(buckets, buckets.length),
                    bucketSeconds);
        }

        /**
         * Resets first, so missing arrays or fields leave zeros; "ct" fills counts and "st" fills
         * bucket numbers.
         */
        void load(JSONObject obj) {
            reset();
            if (obj == null) {
                return;
            }
            AdEventCounter.readInto(obj.optJSONArray("ct"), counts);
            AdEventCounter.readInto(obj.optJSONArray("st"), buckets);
        }

        /**
         * With 12 slots of 300 s and nowSec 7200, nowBucket is 24: a slot for bucket 12 (24 − 12 =
         * 12) is cleared, while bucket 13 is kept.
         */
        boolean expire(long nowSec) {
            boolean changed = false;
            long nowBucket = nowSec / bucketSeconds;
            for (int i = 0; i < counts.length; i++) {
                if ((counts[i] != 0L || buckets[i] != 0L) && !isLive(buckets[i], nowBucket)) {
                    counts[i] = 0L;
                    buckets[i] = 0L;
                    changed = true;
                }
            }
            return changed;
        }

        void reset() {
            Arrays.fill(counts, 0L);
            Arrays.fill(buckets, 0L);
        }

        /**
         * nowSec 7500 with 300 s gives bucket 25 and index 1; a slot still holding bucket 13 is
         * reset before counting, so it ends at 1.
         */
        boolean increment(long nowSec) {
            long bucket = nowSec / bucketSeconds;
            int index = (int) (bucket % counts.length);
            if (buckets[index] != bucket) {
                buckets[index] = bucket;
                counts[index] = 0L;
            }
            counts[index]++;
            return true;
        }

        /**
         * Sums only slots whose bucket is still in the window.
         */
        long total(long nowSec) {
            long total = 0L;
            long nowBucket = nowSec / bucketSeconds;
            for (int i = 0; i < counts.length; i++) {
                if (isLive(buckets[i], nowBucket)) {
                    total += counts[i];
                }
            }
            return total;
        }

        JSONObject toJson() throws JSONException {
            JSONObject root = new JSONObject();
            root.put("ct", AdEventCounter.toJsonArray(counts));
            root.put("st", AdEventCounter.toJsonArray(buckets));
            return root;
        }

        private boolean isLive(long bucket, long nowBucket) {
            // Live means non-empty, not in the future and fewer than length buckets old.
            return bucket > 0L && nowBucket >= bucket && nowBucket - bucket < counts.length;
        }
    }
}
