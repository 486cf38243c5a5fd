/*
 * Forwards a log line from the page to Puree. Type simple sends a short entry with an error flag
 * and text. Type reading sends a full entry with reading id, chat name, method and action, tagged
 * Android. Any other type, or none, is ignored.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntryShort;
import com.cookpad.puree.Puree;

// sending server logs command
public class ServerLogCommand extends BridgeCommand {

    protected ServerLogCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        String type = getParameter("type");

        if ("simple".equals(type)) {
            boolean isError = Boolean.parseBoolean(getParameter("error"));
            String text = getParameter("text");
            Puree.send(new EnvLogEntryShort(isError, text));

        } else if ("reading".equals(type)) {
            // parseInt throws when reading_id is missing or not numeric, and then nothing is
            // logged.
            int readingId = Integer.parseInt(getParameter("reading_id"));
            String chatName = getParameter("chat_name");
            String method = getParameter("method");
            String action = getParameter("action");
            boolean isError = Boolean.parseBoolean(getParameter("error"));
            String text = getParameter("text");
            Puree.send(new EnvLogEntry(
                    readingId,
                    chatName,
                    "Android",
                    method,
                    action,
                    isError,
                    text));
        }
    }
}
