package com.zennonex.phone;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 잇츠톰 계정의 이용 권한(라이선스). 서버에 묻고, 마지막 답을 캐시해 둔다. */
final class License {

    static final class State {
        final boolean ok;
        final String badge, message;

        State(boolean ok, String badge, String message) {
            this.ok = ok;
            this.badge = badge;
            this.message = message;
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** 캐시된 상태. 캐시가 없으면 권한 없음. */
    static State cached(Context c) {
        try {
            JSONObject o = new JSONObject(sp(c).getString("state", ""));
            return new State(o.optBoolean("ok"), o.optString("badge", ""),
                    o.isNull("message") ? null : o.optString("message"));
        } catch (Exception e) {
            return new State(false, "", null);
        }
    }

    /** 세션 토큰으로 서버에 묻고 캐시를 갈아 쓴다. 확인에 실패하면 마지막 캐시를 그대로 둔다. */
    static State refresh(Context c) {
        try {
            ZennonexCloud cloud = ZennonexCloud.get(c);
            if (!cloud.loggedIn()) return cached(c);
            JSONObject o = cloud.call("GET", "/functions/v1/license", null);
            JSONObject keep = new JSONObject().put("ok", o.optBoolean("ok"))
                    .put("badge", o.optString("badge", ""));
            if (!o.optString("message").isEmpty()) keep.put("message", o.optString("message"));
            sp(c).edit().putString("state", keep.toString()).apply();
        } catch (Exception ignored) { }
        return cached(c);
    }
}
