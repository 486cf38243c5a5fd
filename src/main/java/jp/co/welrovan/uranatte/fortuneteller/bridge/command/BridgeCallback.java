/*
 * Defines what commands may ask of the hosting screen: run script in the main or chat page, load a
 * page, signal launch or refresh completion, and hand out the fragment manager and the call and
 * chat services, which commands treat as possibly null.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.app.FragmentManager;

import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

// bridging interface
public interface BridgeCallback {
    void evaluateScript(String code);
    void evaluateChatScript(String code);
    void loadPage(String url, boolean wipe);
    void notifyAppLaunched();
    void refreshPageFinished();
    FragmentManager getFragmentManager();
    TwilioTelService getTelService();
    TwilioChatService getChatService();
}
