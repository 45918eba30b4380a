// Stand-in for the host platform: a print job: language, export type, page and tasks.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {
    private String printLang;
    private String expType;
    private String pageId;
    private List<PrintTask> taskList;

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
