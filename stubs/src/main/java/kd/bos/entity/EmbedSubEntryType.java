// Stand-in for the host platform: the type of a sub-entry embedded in an entry row.
package kd.bos.entity;

public class EmbedSubEntryType extends EntryType {
}
