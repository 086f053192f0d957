package com.zennonex.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** 사용할 AI(제공자)와 그 모델 선택을 저장하고, 현재 선택에 맞는 런타임을 돌려준다. */
final class Agents {

    static final String CLAUDE = "claude", CODEX = "codex";

    // Claude 모델 프리셋([id, 표시라벨])
    static final String[][] CLAUDE_MODELS = {
        {"", "기본 모델"},
        {"opus", "Opus · 최고 성능"},
        {"sonnet", "Sonnet · 균형"},
        {"haiku", "Haiku · 빠름"},
    };

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("agent_choice", Context.MODE_PRIVATE);
    }

    static String provider(Context c) { return sp(c).getString("provider", CLAUDE); }

    /**
     * The model is stored per provider, so switching providers keeps each provider's last choice.
     * An unset model reads as empty, which means the default model.
     */
    static String model(Context c) { return sp(c).getString("model_" + provider(c), ""); }

    static void choose(Context c, String provider, String model) {
        // A null model is stored as empty, so model() never returns null.
        sp(c).edit().putString("provider", provider)
             .putString("model_" + provider, model == null ? "" : model).apply();
    }

    static Agent current(Context c) {
        // Any provider value other than codex falls back to Claude.
        return CODEX.equals(provider(c)) ? CodexRuntime.get(c) : ClaudeRuntime.get(c);
    }

    /** 두 백엔드 중 하나라도 응답 중이면 true. */
    static boolean anyBusy(Context c) {
        return ClaudeRuntime.get(c).busy() || CodexRuntime.get(c).busy();
    }

    /** 해당 제공자의 모델 목록([id,라벨]). Claude=고정, Codex=런타임이 돌려주는 목록. */
    static List<String[]> models(Context c, String provider) {
        if (CODEX.equals(provider)) return CodexRuntime.get(c).models();
        List<String[]> out = new ArrayList<>();
        // This is a new list, but it holds the same [id, label] arrays as CLAUDE_MODELS.
        for (String[] m : CLAUDE_MODELS) out.add(m);
        return out;
    }

    /** 현재 선택(제공자 · 모델)의 표시 라벨. */
    static String label(Context c) {
        String p = provider(c), m = model(c);
        String base = CODEX.equals(p) ? "ChatGPT" : "Claude";
        if (m.isEmpty()) return base;
        // Only the part of a preset label before " · " is shown. For example, "Opus · 최고 성능"
        // becomes "Claude · Opus". An id that is not in the list is shown as it is.
        for (String[] e : models(c, p)) if (e[0].equals(m)) return base + " · " + e[1].split(" · ")[0];
        return base + " · " + m;
    }
}
