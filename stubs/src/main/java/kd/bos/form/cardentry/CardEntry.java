// Stand-in for the host platform: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Focuses one card (row). */
    public void selectCard(int row) {
        selectRows(row);
    }


    /** Sets display properties of one card (row) of the entry. */
    public void setCustomProperties(String entryKey, int row, java.util.Map<String, Object> properties) {
        record(entryKey + "[" + row + "].custom", properties);
    }
}
