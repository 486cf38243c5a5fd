/*
 * Shows a pushed message as a dialog over any screen and mirrors it as system notification 2. Each
 * launch or new intent is queued on a PausableHandler, which replaces any open NotificationDialog
 * with one built from that intent and posts the notification from its "message" extra. The
 * dialog's action forwards the url and js extras to MainActivity as an ACTION_REQUEST_WEBVIEW
 * intent. Both the action and dismissing close the dialog and remove this task.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import jp.co.welrovan.uranatte.fortuneteller.app.BaseActivity;
import jp.co.welrovan.uranatte.fortuneteller.dialog.NotificationDialog;
import jp.co.welrovan.uranatte.fortuneteller.util.PausableHandler;

public class NotificationDialogActivity extends BaseActivity implements NotificationDialog.NotificationListener {
		
	NotificationDialog dialogFragment;
    
    /**
     * Dialog work goes through this handler, which onPause pauses and onResume resumes.
     */
    PausableHandler handler = new PausableHandler() {
		  @Override
		  protected void processMessage(Message msg) {
	    	Intent intent;
			Bundle extras;
			String message;
			  
			  switch (msg.what) {
				case NotifyMsgTypes.POST_INTENT :
					// A newer message replaces the dialog that is already open.
					if (dialogFragment != null) {
                      dialogFragment.dismissAllowingStateLoss();
                    }
					
					intent = (Intent)msg.obj;
					extras = intent.getExtras();
					message = extras.getString("message");
					
					dialogFragment = NotificationDialog.newInstance(intent);
			        dialogFragment.show(getFragmentManager(), "");

					showNotification(message);
		    	 
					break;
			  }
		  }
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
    	postIntent(intent);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	postIntent(intent);
    }
    
    @Override
    protected void onDestroy() {
    	cancelNotification();
    	
    	super.onDestroy();
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		handler.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		handler.resume();
	}
	
	private void postIntent(Intent intent) {
		Message msg = handler.obtainMessage(NotifyMsgTypes.POST_INTENT, intent);
		handler.sendMessage(msg);
		
		// Notification 2 is cancelled as soon as the intent is queued; the handler posts it again
		// when it shows the dialog.
		cancelNotification();
	}


	@Override
	public void onNotificationDismissed(NotificationDialog dialog) {
		dismissDialog(dialog);
	}

	@Override
	public void onNotificationAction(NotificationDialog dialog, Intent intent) {
		Bundle extras = intent.getExtras();
		String url = extras.getString("url");
		String js = extras.getString("js");

        // A url containing "request" also clears the saved request prefs, so MainActivity.onResume
        // will not replay that notification.
        if (url != null && url.contains("request")) {
            getSharedPreferences("request", Context.MODE_PRIVATE).edit().clear().apply();
            cancelNotification();
        }

		Intent mainActivity = new Intent(this, MainActivity.class);
		if (url != null) {
			mainActivity.setAction("ACTION_REQUEST_WEBVIEW");
			mainActivity.putExtra("KEY_WEBVIEW_SEND_URL", url);
		}
		// When both url and js are present, both extras are sent under the same action.
		if (js != null) {
			mainActivity.setAction("ACTION_REQUEST_WEBVIEW");
			mainActivity.putExtra("KEY_WEBVIEW_EVAL_JS", js);
		}

		mainActivity.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
		);
		startActivity(mainActivity);
		
		dismissDialog(dialog);
	}

	/**
	 * Closing the dialog also ends this activity, and on Lollipop and later removes its task from
	 * the recent-apps list.
	 */
	private void dismissDialog(DialogFragment dialog) {
		dialog.dismissAllowingStateLoss();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}
	
	private void cancelNotification() {
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);									
		manager.cancel(2);
	}

	private void showNotification(String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        // Default sound and vibration make the message noticeable even when the screen is off.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);									
		manager.notify(2, builder.build());
	}

	@Override
	public void onAttachedToWindow() {
		// Turns the screen on and keeps it on so the dialog shows on a sleeping device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	
	// ハンドラへ送るメッセージの識別コード
	private interface NotifyMsgTypes {
		/**
		 * Only message code used by the handler.
		 */
		public static final int POST_INTENT = 1;
	}
}
