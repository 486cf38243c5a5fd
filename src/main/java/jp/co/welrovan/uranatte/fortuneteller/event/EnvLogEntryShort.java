/*
 * Builds a smaller Puree log record holding only the user key, version and notified flag, together
 * with the creation time, environment resource string and stored Twilio id filled in by the
 * constructor. The two-argument constructor uses the fixed "Android" user key.
 */
package jp.co.welrovan.uranatte.fortuneteller.event;

import android.text.format.DateFormat;

import java.util.Calendar;

import com.cookpad.puree.PureeLog;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class EnvLogEntryShort implements PureeLog {

    private static final String USER_KEY = "Android";
    private static final String DATE_FORMAT = "yyyy/MM/dd, kk:mm:ss";
    private String userKey, version, date, environment, twilioId;
    private boolean isNotified;

    public EnvLogEntryShort(boolean isNotified, String version) {
        this(USER_KEY, isNotified, version);
    }

    public EnvLogEntryShort(String userKey, boolean isNotified,
                            String version) {
        this.userKey = userKey;
        this.isNotified = isNotified;
        this.version = version;

        // The time is taken at construction, as in the full log entry.
        date = DateFormat.format(DATE_FORMAT, Calendar.getInstance()).toString();

        environment = AppUtils.getString(R.string.environment);
        twilioId = AppState.getInstance().getStore().getTwilioId();
    }
}
