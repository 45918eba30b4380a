// Stand-in for the host platform: the grid of a sub-entry embedded in an entry row.
package kd.bos.form.control;

public class EmbedSubEntryGrid extends EntryGrid {
}
