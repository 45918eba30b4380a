// Stand-in for the host platform: how a consumer settles a queue message.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
