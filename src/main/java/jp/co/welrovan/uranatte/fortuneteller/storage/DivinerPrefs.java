/*
 * Reads and writes the "diviner" preferences file for the API token, diviner id, FCM and GCM
 * tokens and Twilio id. Missing strings read as null and a missing id as 0. Every setter uses
 * commit, so the write finishes on the calling thread before it returns.
 */
package jp.co.welrovan.uranatte.fortuneteller.storage;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class DivinerPrefs {
    private SharedPreferences prefs;

    public DivinerPrefs() {
        prefs = AppUtils.getSharedPreferences("diviner", Context.MODE_PRIVATE);
    }

    public String getApiToken() {
        return prefs.getString("api_token", null);
    }
    /**
     * Zero doubles as "not stored", so a stored id of 0 cannot be told apart from none.
     */
    public int getDivinerId() { return prefs.getInt("diviner_id", 0); }
    public String getFcmToken() {
        return prefs.getString("fcm_token", null);
    }
    public String getGcmToken() {
        return prefs.getString("gcm_token", null);
    }
    public String getTwilioId() {
        return prefs.getString("twilio_id", null);
    }
    public void setApiToken(String token) {
        prefs.edit().putString("api_token", token).commit();
    }
    public void setDivinerId(int divinerId) { prefs.edit().putInt("diviner_id", divinerId).commit(); }
    public void setFcmToken(String fcmToken) {
        prefs.edit().putString("fcm_token", fcmToken).commit();
    }
    public void setGcmToken(String gcmToken) {
        prefs.edit().putString("gcm_token", gcmToken).commit();
    }
    public void setTwilioId(String twilioId) {
        prefs.edit().putString("twilio_id", twilioId).commit();
    }
}
