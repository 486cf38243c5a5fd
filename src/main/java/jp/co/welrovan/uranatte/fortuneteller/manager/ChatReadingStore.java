/*
 * Keeps per-chat reading state in the "chatReadingManager" preferences through one eagerly created
 * instance, so those preferences must be obtainable when the class is first used. Per-chat keys
 * join the chat name and a suffix, for example "room1-invite_recieved", while the active chat name
 * is a single global key.
 */
package jp.co.welrovan.uranatte.fortuneteller.manager;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class ChatReadingStore {
    private static ChatReadingStore instance = new ChatReadingStore();

    public static ChatReadingStore getInstance() { return instance; }

    private SharedPreferences prefs;

    private ChatReadingStore() {
        prefs = AppUtils.getSharedPreferences("chatReadingManager", Context.MODE_PRIVATE);
    }

    // チャット鑑定の状態をSharedPreferencesに保存する
    public String getActiveChatName() {
        return prefs.getString("active_chatname", null);
    }
    public boolean isInviteReceived(String chatName, boolean defaultValue) {
        String key = chatName + "-invite_recieved";
        return prefs.getBoolean(key, defaultValue);
    }
    /**
     * Also drops the global active chat name even if it names another chat, plus the reading id
     * and point unit keys that no method here writes; commit writes synchronously.
     */
    public void clearReadingState(String chatName) {
        prefs.edit()
                .remove(chatName + "-reading_id")
                .remove(chatName + "-point_unit")
                .remove(chatName + "-invite_recieved")
                .remove("active_chatname")
                .commit();
    }
    public void setActiveChatName(String chatName) {
        prefs.edit()
                .putString("active_chatname", chatName)
                .commit();
    }
    public void setInviteReceived(String chatName, boolean value) {
        String key = chatName + "-invite_recieved";
        prefs.edit()
                .putBoolean(key, value)
                .commit();
    }
}
