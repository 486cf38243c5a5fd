package jp.co.welrovan.uranatte.fortuneteller.fcm;

import com.google.firebase.iid.n;

public class AppFirebaseInstanceIDService extends n
{
}
