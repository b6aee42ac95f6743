/*
 * Stand-in for the 360 game-centre SDK's callback type, which can't be had here: the SDK hands its
 * screen's answer, a JSON string, to onFinished.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
