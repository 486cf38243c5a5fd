/*
 * Opens the url parameter with an ACTION_VIEW intent, leaving the system to choose the app that
 * handles it.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.content.Intent;
import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

// showing browser command
public class ShowBrowserCommand extends BridgeCommand {

    protected ShowBrowserCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        String url = getParameter("url");
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the activity is started from the application context.
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.getApplication().startActivity(webIntent);
    }
}
