// Stand-in for the host platform: base of the services that take part in an eventually consistent distributed transaction.
package kd.bos.kdtx.sdk.api;

public abstract class EventualConsistencyService {
}
