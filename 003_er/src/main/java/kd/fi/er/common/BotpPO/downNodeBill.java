/*
 * Mutable holder for a bill key, an entry-row key and a TableDefine, set and read through plain
 * accessors with no checks, so a field that was never set stays null.
 */
package kd.fi.er.common.BotpPO;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class downNodeBill {

    TableDefine tableDefine ;
    Long pk ;
    Long entryPk ;

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    /**
     * setEntityType fills tableDefine, which is read back through getTableDefine.
     */
    public void setEntityType(TableDefine tableDefine) {
        this.tableDefine = tableDefine;
    }

    public Long getPk() {
        return pk;
    }

    public Long getEntryPk() {
        return entryPk;
    }

    public TableDefine getTableDefine() {
        return tableDefine;
    }


}
