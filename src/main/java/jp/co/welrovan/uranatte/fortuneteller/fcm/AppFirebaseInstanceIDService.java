/*
 * Instance-ID service that adds no behaviour to the Firebase base class.
 */
package jp.co.welrovan.uranatte.fortuneteller.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService
{
}
