/*
 * Opens a mail composer: it builds an ACTION_SENDTO intent for a mailto: URI from the "to"
 * parameter, and adds the "subject" and "body" parameters as extras.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.content.Intent;
import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

// email sending command
public class SendMailCommand extends BridgeCommand {

    protected SendMailCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getParameter("to")));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getParameter("subject"));
        mailIntent.putExtra(Intent.EXTRA_TEXT, getParameter("body"));
        // Needed because the intent is started from the application context, which has no task of
        // its own.
        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.getApplication().startActivity(mailIntent);
    }
}
