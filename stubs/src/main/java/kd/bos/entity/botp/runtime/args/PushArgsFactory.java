// Stand-in for the host platform: makes push arguments.
package kd.bos.entity.botp.runtime.args;

import kd.bos.entity.botp.runtime.PushArgs;

public final class PushArgsFactory {
    private PushArgsFactory() {
    }

    public static PushArgs newInstances() {
        return new PushArgs();
    }
}
