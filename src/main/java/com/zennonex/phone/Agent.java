package com.zennonex.phone;

/** AI 제공자(Claude/ChatGPT) 런타임의 공통 인터페이스. */
interface Agent {
    String name();                 // 제공자 이름
    boolean installed();           // 설치 여부
    boolean busy();
    /**
     * Both providers report through ClaudeRuntime.Listener, whichever one is chosen.
     */
    void run(String prompt, String model, String resumeId, ClaudeRuntime.Listener l);
    void cancel();                 // 응답 중단
    void resetConversation();
}
