// Stand-in for the host platform: the row type of the entry that links a bill to its source bills.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
