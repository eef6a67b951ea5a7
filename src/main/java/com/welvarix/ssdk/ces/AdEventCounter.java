/*
 * Counts ad shows and clicks in four ring-buffer windows: 12 buckets of 300 s (one hour) and 24
 * buckets of 3600 s (one day) for each kind. Each entry point locks a, loads the stored JSON on
 * first use and expires stale buckets before reading or counting. Any change calls d, which sets
 * the dirty flag and, unless a run is already pending, passes a Runnable calling c to ak.b. c
 * snapshots the windows under the lock, serialises them outside it and loops until no new changes
 * remain.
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

final class b_2 {
    private final Context b;

    /**
     * Guards every window and the flags g, h and i.
     */
    private final Object a = new Object();

    /**
     * Shows per hour: 12 × 300 s = 3600 s.
     */
    private final b_3 c = new b_3(12, 300L);

    /**
     * Shows per day: 24 × 3600 s = 86400 s.
     */
    private final b_3 d = new b_3(24, 3600L);

    /**
     * Clicks per hour, with the same shape as c.
     */
    private final b_3 e = new b_3(12, 300L);

    /**
     * Clicks per day, with the same shape as d.
     */
    private final b_3 f = new b_3(24, 3600L);

    /**
     * Set after the first load, so the stored JSON is parsed only once per instance.
     */
    private boolean g;

    /**
     * Dirty flag: memory holds changes not yet written.
     */
    private boolean h;

    /**
     * True while a write run is pending, which stops d scheduling a second one.
     */
    private boolean i;

    b_2(Context context) {
        this.b = context;
    }

    /**
     * Only types 1 and 2 are accepted.
     */
    static boolean a(int type) {
        if (type == 1 || type == 2) {
            return true;
        }
        return false;
    }

    /**
     * g is set even when the stored data was empty or unparsable, so loading is not retried.
     */
    private void a() {
        if (g) {
            return;
        }
        b();
        if (a(System.currentTimeMillis() / 1000L)) {
            d();
        }
        g = true;
    }

    /**
     * The non-short-circuit |= makes all four windows expire even after an earlier one reports a
     * change.
     */
    private boolean a(long nowSec) {
        boolean changed = false;
        changed |= c.a(nowSec);
        changed |= d.a(nowSec);
        changed |= e.a(nowSec);
        return changed |= f.a(nowSec);
    }

    /**
     * An empty stored string leaves all windows zeroed; a parse error resets all four.
     */
    private void b() {
        String json = ap.a(b, "ss_ade_cache_v1", "");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            c.a(obj.optJSONObject("s1"));
            d.a(obj.optJSONObject("s24"));
            this.e.a(obj.optJSONObject("c1"));
            f.a(obj.optJSONObject("c24"));
        } catch (JSONException e) {
            // 解析失败时重置全部窗口
            c.b();
            d.b();
            this.e.b();
            f.b();
        }
    }

    /**
     * Copies min(into.length, array.length) values, so with 24 stored values and 12 slots only the
     * first 12 are kept.
     */
    private static void b(JSONArray array, long[] into) {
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
     * Ends when no dirty changes remain, clearing i so the next d schedules a new run.
     */
    private void c() {
        while (true) {
            // 第一步：把内存数据拷贝出来，并标记 dirty=false（期间 dirty 可能被各入口再次刷新）
            c_2 snapshot;
            synchronized (a) {
                if (!h) {
                    i = false;
                    return;
                }
                // The deep copies let serialisation run outside the lock without seeing later
                // increments.
                snapshot = new c_2(c.a(), d.a(), e.a(), f.a());
                h = false;
            }

            // 第二步：序列化与写入都放在锁外
            String payload = snapshot.a();
            // Keeps h set and clears i, so the next change schedules a fresh attempt.
            if (payload == null) {
                // 序列化失败时保留 dirty 标记
                synchronized (a) {
                    h = true;
                    i = false;
                }
                return;
            }
            // After writing, the loop re-checks h to catch changes made during the write.
            ap.b(b, "ss_ade_cache_v1", payload);
            // 循环，把本轮写入期间又被标脏的修改一并持久化
        }
    }

    /**
     * 必须在 lock 内调用。设置 dirty 标记，如果当前没有调度中的后台任务，就发起一个。
     * 后台任务循环把 dirty 里的累积变更写盘。
     */
    private void d() {
        h = true;
        if (i) {
            return;
        }
        i = true;
        ak.b(new Runnable() {
            @Override
            public void run() {
                b_2.this.c();
            }
        });
    }


    /**
     * Type 1 counts as a show; any other value counts as a click. The windows are expired before
     * incrementing, and because b always returns true, every call marks the state dirty.
     */
    void a(int adType, long nowSec) {
        synchronized (a) {
            a();
            b_3 hour = (adType == 1) ? c : e;
            b_3 day = (adType == 1) ? d : f;

            if (a(nowSec)) {
                d();
            }
            if (hour.b(nowSec)) {
                d();
            }
            if (day.b(nowSec)) {
                d();
            }
        }
    }

    /**
     * Reports the four totals at the current time, expiring first so stale buckets are not saved
     * later.
     */
    Map<String, Object> e() {
        synchronized (a) {
            a();
            long nowSec = System.currentTimeMillis() / 1000L;
            if (a(nowSec)) {
                d();
            }
            Map<String, Object> counts = new HashMap<>();
            counts.put("show_cnt_1h", c.c(nowSec));
            counts.put("click_cnt_1h", e.c(nowSec));
            counts.put("show_cnt_1d", d.c(nowSec));
            counts.put("click_cnt_1d", f.c(nowSec));
            return counts;
        }
    }

    private static JSONArray b(long[] values) {
        JSONArray array = new JSONArray();
        for (long value : values) {
            array.put(value);
        }
        return array;
    }

    // ----- 内部用：持久化快照（深拷贝 + 自身序列化为 JSON 字符串），返回 null 表示序列化失败 -----

    private static final class c_2 {
        /**
         * Keys s1, s24, c1 and c24 match the ones b() reads back.
         */
        private final b_3 a;
        private final b_3 b;
        private final b_3 c;
        private final b_3 d;

        c_2(b_3 showsHour, b_3 showsDay,
            b_3 clicksHour, b_3 clicksDay) {
            this.a = showsHour;
            this.b = showsDay;
            this.c = clicksHour;
            this.d = clicksDay;
        }

        /**
         * Returns null on a JSON error, which c treats as a failed write.
         */
        String a() {
            JSONObject root = new JSONObject();
            try {
                root.put("s1", a.c());
                root.put("s24", b.c());
                root.put("c1", c.c());
                root.put("c24", d.c());
                return root.toString();
            } catch (JSONException e) {
                return null;
            }
        }
    }

    // ----- 内部类：环形缓冲计数器 -----

    private static final class b_3 {
        /**
         * Count per slot.
         */
        private final long[] a;
        /**
         * Bucket number (nowSec / c) that the slot's count belongs to; 0 marks an empty slot.
         */
        private final long[] b;
        private final long c;

        b_3(int bucketSize, long bucketSeconds) {
            this.a = new long[bucketSize];
            this.b = new long[bucketSize];
            this.c = bucketSeconds;
        }

        /**
         * Wraps the given arrays directly; a() passes copies.
         */
        private b_3(long[] counts, long[] buckets, long bucketSeconds) {
            this.a = counts;
            this.b = buckets;
            this.c = bucketSeconds;
        }

        b_3 a() {
            return new b_3(
                    Arrays.copyOf(a, a.length),
                    Arrays.copyOf(b, b.length),
                    c);
        }

        /**
         * Resets first, so missing arrays or fields leave zeros; "ct" fills counts and "st" fills
         * bucket numbers.
         */
        void a(JSONObject obj) {
            b();
            if (obj == null) {
                return;
            }
            b_2.b(obj.optJSONArray("ct"), a);
            b_2.b(obj.optJSONArray("st"), b);
        }

        /**
         * With 12 slots of 300 s and nowSec 7200, nowBucket is 24: a slot for bucket 12 (24 − 12 =
         * 12) is cleared, while bucket 13 is kept.
         */
        boolean a(long nowSec) {
            boolean changed = false;
            long nowBucket = nowSec / c;
            for (int i = 0; i < a.length; i++) {
                if ((a[i] != 0L || b[i] != 0L) && !a(b[i], nowBucket)) {
                    a[i] = 0L;
                    b[i] = 0L;
                    changed = true;
                }
            }
            return changed;
        }

        void b() {
            Arrays.fill(a, 0L);
            Arrays.fill(b, 0L);
        }

        /**
         * nowSec 7500 with 300 s gives bucket 25 and index 1; a slot still holding bucket 13 is
         * reset before counting, so it ends at 1.
         */
        boolean b(long nowSec) {
            long bucket = nowSec / c;
            int index = (int) (bucket % a.length);
            if (b[index] != bucket) {
                b[index] = bucket;
                a[index] = 0L;
            }
            a[index]++;
            return true;
        }

        /**
         * Sums only slots whose bucket is still in the window.
         */
        long c(long nowSec) {
            long total = 0L;
            long nowBucket = nowSec / c;
            for (int i = 0; i < a.length; i++) {
                if (a(b[i], nowBucket)) {
                    total += a[i];
                }
            }
            return total;
        }

        JSONObject c() throws JSONException {
            JSONObject root = new JSONObject();
            root.put("ct", b_2.b(a));
            root.put("st", b_2.b(b));
            return root;
        }

        private boolean a(long bucket, long nowBucket) {
            // Live means non-empty, not in the future and fewer than length buckets old.
            return bucket > 0L && nowBucket >= bucket && nowBucket - bucket < a.length;
        }
    }
}
