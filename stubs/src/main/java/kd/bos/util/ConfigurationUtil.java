// Stand-in for the host platform: configuration values, read from the JVM's system properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
