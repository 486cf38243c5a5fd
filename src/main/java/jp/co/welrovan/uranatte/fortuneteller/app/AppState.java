/*
 * Process-wide singleton shared by the application and activities. CustomApplication.init supplies
 * the application and a DivinerPrefs store, the lifecycle callbacks keep the resumed activity in
 * activity, and setCurrentChat records the open chat so the query methods can combine the two.
 */
package jp.co.welrovan.uranatte.fortuneteller.app;

import android.app.Activity;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.storage.DivinerPrefs;

public class AppState {

    /**
     * Created eagerly at class load, so getInstance never returns null, though the fields stay
     * null until init and setActivity run.
     */
    private static AppState instance = new AppState();

    public static AppState getInstance() {
        return instance;
    }

    private CustomApplication application;
    private DivinerPrefs store;
    private Activity activity;

    private boolean visible;
    private String currentChat;

    private AppState() {
    }

    public CustomApplication getApplication() {
        return application;
    }

    public DivinerPrefs getStore() {
        return store;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Must run before getApplication or getStore are used; a second call replaces the store with a
     * new DivinerPrefs.
     */
    public void init(CustomApplication application) {
        this.application = application;
        this.store = new DivinerPrefs();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * False whenever no activity is resumed, even if currentChat still equals theChat; a null
     * argument never matches.
     */
    public boolean isInChat(String theChat) {
        return this.activity != null && this.currentChat != null && this.currentChat.equals(theChat);
    }

    public boolean hasActiveChat() {
        return this.activity != null && this.currentChat != null;
    }

    /**
     * A null activity fails instanceof, so this is also false while no activity is resumed.
     */
    public boolean isInMainChat() {
        return this.activity instanceof MainActivity && this.currentChat != null;
    }

    public void setCurrentChat(String currentChat) {
        this.currentChat = currentChat;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
