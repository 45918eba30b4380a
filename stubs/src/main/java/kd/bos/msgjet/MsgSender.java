// Stand-in for the host platform: pushes a message to the client page or session named by its receiver key.
// No client is connected here: the messages are kept, in order, for whoever runs the code to read.
package kd.bos.msgjet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgSender {
    private final List<Map.Entry<String, String>> sent = new ArrayList<>();

    public synchronized void send(String receiver, String message) {
        sent.add(new AbstractMap.SimpleEntry<>(receiver, message));
    }

    /** The messages sent so far: receiver and message text. */
    public synchronized List<Map.Entry<String, String>> getSent() {
        return new ArrayList<>(sent);
    }

    public synchronized void clear() {
        sent.clear();
    }
}
