// Stand-in for the host platform: the sender of push messages to client pages.
package kd.bos.msgjet;

public final class MsgSendFactory {
    private static final MsgSender SENDER = new MsgSender();

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return SENDER;
    }
}
