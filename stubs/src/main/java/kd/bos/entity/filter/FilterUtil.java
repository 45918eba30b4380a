// Stand-in for the host platform: builds data permission filters.
package kd.bos.entity.filter;

public class FilterUtil {
}
