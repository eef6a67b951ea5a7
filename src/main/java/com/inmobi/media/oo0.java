/*
 * Builds a map of device identifiers allowed by IncludeIdParams. The only entry it can hold is
 * "GPID".
 */
package com.inmobi.media;

import com.inmobi.media.core.config.models.IncludeIdParams;

import java.util.HashMap;

public final class oo0 {
    public final IncludeIdParams a;

    public oo0(IncludeIdParams includeIdParams) {
        this.a = includeIdParams;
    }

    /**
     * Returns an empty map when the flag is off, when no0.a or its string is null, or when any step
     * throws.
     */
    public final HashMap a() {
        HashMap ids = new HashMap();
        try {
            if (this.a.a()) {
                u4_2 gpidInfo = no0.a;
                if (gpidInfo != null) {
                    String gpid = gpidInfo.a;
                    if (gpid != null) {
                        ids.put("GPID", gpid);
                    }
                }
            }
            return ids;
        } catch (Exception e) {
            return ids;
        }
    }
}
