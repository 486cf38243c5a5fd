// Stand-in for the Twilio Voice SDK's CancelledCallInvite (SDK native-only, cannot load here).
package com.twilio.voice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the call sid and caller are kept here, while the SDK's CancelledCallInvite also gives the
 * callee through getTo.
 */
public class CancelledCallInvite implements Parcelable {
    private final String callSid;
    private final String from;

    CancelledCallInvite(String callSid, String from) {
        this.callSid = callSid;
        this.from = from;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callSid);
        out.writeString(from);
    }

    public static final Creator<CancelledCallInvite> CREATOR = new Creator<CancelledCallInvite>() {
        @Override
        public CancelledCallInvite createFromParcel(Parcel in) {
            return new CancelledCallInvite(in.readString(), in.readString());
        }

        @Override
        public CancelledCallInvite[] newArray(int size) {
            return new CancelledCallInvite[size];
        }
    };
}
