/*
 * Builds log records for the Puree logging library: a message body, sub-owner name and id, user
 * key, version and a notified flag, plus context captured when each entry is made. Both shorter
 * constructors delegate to the full one with id 0. The full constructor stamps the local time and
 * reads the environment string resource and the stored Twilio id, so the app's resources and the
 * AppState store must be usable at construction.
 */
package jp.co.welrovan.uranatte.fortuneteller.event;

import android.text.format.DateFormat;

import java.util.Calendar;

import com.cookpad.puree.PureeLog;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class EnvLogEntry implements PureeLog {
    private static final String USER_KEY = "Android";
    private static final String DATE_FORMAT = "yyyy/MM/dd, kk:mm:ss";
    private int id;
    private String body, userKey, subOwnerName, subOwnerId, version, date, environment, twilioId;
    private boolean isNotified;

    public EnvLogEntry(String subOwnerName, String body, boolean isNotified,
                       String version) {
        this(0, "", USER_KEY, subOwnerName, body, isNotified, version);
    }

    public EnvLogEntry(String body, String subOwnerName, String userKey, boolean isNotified,
                       String version) {
        this(0, body, USER_KEY, subOwnerName, userKey, isNotified, version);
    }

    public EnvLogEntry(int id, String body, String userKey, String subOwnerName, String subOwnerId,
                       boolean isNotified, String version) {
        this.id = id;
        this.body = body;
        this.userKey = userKey;
        this.subOwnerName = subOwnerName;
        this.subOwnerId = subOwnerId;
        this.isNotified = isNotified;
        this.version = version;

        // Formatted once here, so the record shows when the entry was created, not when it is
        // sent.
        date = DateFormat.format(DATE_FORMAT, Calendar.getInstance()).toString();

        environment = AppUtils.getString(R.string.environment);
        twilioId = AppState.getInstance().getStore().getTwilioId();
    }
}
