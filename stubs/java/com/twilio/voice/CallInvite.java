// Stand-in for the Twilio Voice SDK's CallInvite (SDK native-only, cannot load here): see VoiceBackend.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {
    private final String callSid;
    private final String from;
    private final String to;

    CallInvite(String callSid, String from, String to) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** Connects on the main looper, or fails there when the caller is no longer ringing. */
    public Call accept(Context context, Call.Listener listener) {
        // Context is ignored and no audio is set up, unlike the Voice SDK; only VoiceBackend's
        // call state changes.
        final Call call = new Call(callSid, from, listener);
        final boolean ok = VoiceBackend.accepted(callSid, call);
        Voice.post(new Runnable() {
            @Override
            public void run() {
                call.connected(ok);
            }
        });
        return call;
    }

    public void reject(Context context) {
        // Context is ignored here too; only a ringing record turns rejected.
        VoiceBackend.rejected(callSid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callSid);
        out.writeString(from);
        out.writeString(to);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
