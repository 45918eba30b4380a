// Stand-in for the host platform: the answer of a distributed-transaction branch.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
