// Stand-in for the host platform: entry to distributed data set jobs; the stand-in runs them in memory.
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
