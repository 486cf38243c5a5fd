package jp.co.welrovan.uranatte.fortuneteller.event;

import android.text.format.DateFormat;

import java.util.Calendar;

import b.a.a.d_2;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class EnvLogEntryShort implements d_2 {

    private static final String USER_KEY = "Android";
    private static final String DATE_FORMAT = "yyyy/MM/dd, kk:mm:ss";

    public EnvLogEntryShort(boolean isNotified, String version) {
        this(USER_KEY, isNotified, version);
    }

    public EnvLogEntryShort(String userKey, boolean isNotified,
                            String version) {

        DateFormat.format(DATE_FORMAT, Calendar.getInstance()).toString();

        AppUtils.getString2(R.string.environment);
        AppState.getInstance().getStore().getTwilioId();
    }
}
