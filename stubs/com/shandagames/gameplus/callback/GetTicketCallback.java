// Stand-in for the game-platform SDK's ticket callback (the real SDK is served by no registry).
package com.shandagames.gameplus.callback;

import java.util.Map;

public interface GetTicketCallback {
    void callback(int code, String msg, Map<String, String> data);
}
