package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

// base bridge command
public abstract class BridgeCommand {
    private Uri uri;
    //獲得したCOMMAND or EXECTION種別の格納場所
    protected BridgeCommand(Uri parsed) {
        uri = parsed;
    }
    // コマンド種別でswitchする
    // --->種別で分ける
    public static BridgeCommand create(Uri uri) {
        // check bridge command
        if (!"app".equals(uri.getScheme())) {
            return null;
        }

        switch (uri.getHost()) {
            // application launching
            case "appLaunched":
                return new AppLaunchedCommand(uri);
            // do after user login
            case "login":
                return new LoginCommand(uri);
            // logout from user logged status
            case "logout":
                return new LogoutCommand(uri);
            case "chatInit":
                return new ChatInitCommand(uri);
            // reading closed
            case "chatClose":
                return new ChatCloseCommand(uri);
            // sending message
            case "sendCMessage":
                return new SendChatMessageCommand(uri);
            case "chatTyping":
                return new ChatTypingCommand(uri);
            case "chatComplete":
                return new ChatCompleteCommand(uri);
            case "getChatUnread":
                return new GetChatUnreadCommand(uri);
            case "isExistChatUnread":
                return new IsExistChatUnreadCommand(uri);
            // email sending
            case "sendMail":
                return new SendMailCommand(uri);
             // open external browser
            case "showBrowser":
                return new ShowBrowserCommand(uri);
            // reload current page
            case "reload":
                return new ReloadCommand(uri);

            // operation after permission check
            case "checkPermission":
                return new CheckPermissionCommand(uri);

            // send user to phone settings
            case "sendSetting":
                return new SendSettingCommand(uri);

            // check notification is enabled
            case "isPushEnabled":
                return new IsPushEnabledCommand(uri);

            // page refresh finished
            case "refreshPageFinish":
                return new RefreshPageFinishCommand(uri);

            // send server log
            case "serverLog":
                return new ServerLogCommand(uri);

            // check call
            case "checkCall":
                return new CheckCallCommand(uri);

            case "acceptIncoming":
                return new AcceptIncomingCommand(uri);

            // unknown commands
            default:
                return new UnknownCommand(uri);
        }
    }

    public abstract void execute(BridgeCallback bridge);

    //error message to view
    protected void reportError(String text, BridgeCallback bridge) {
        bridge.evaluateScript(String.format(
        "bridgeService.handleError('%s', '%s');", text, uri.getHost())
        );
    }
    //URL加工cmd抽出
    protected String getParameter(String name) {
        return uri.getQueryParameter(name);
    }
}
