// Stand-in for the host platform: the kinds of display format.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}
