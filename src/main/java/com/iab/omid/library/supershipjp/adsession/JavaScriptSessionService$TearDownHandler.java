/*
 * Declares a one-method callback that receives a boolean success flag on tear-down.
 */
package com.iab.omid.library.supershipjp.adsession;

public interface JavaScriptSessionService$TearDownHandler {
    void onTearDown(boolean success);
}
