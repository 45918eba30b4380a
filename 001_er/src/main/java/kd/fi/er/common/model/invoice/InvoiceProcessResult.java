/*
 * Collects the output of one invoice-processing service: the service's name and the messages it
 * produced.
 */
package kd.fi.er.common.model.invoice;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票处理服务的处理结果：处理服务名及其产生的处理信息（info/error）
 */
public class InvoiceProcessResult {
    /**
     * 处理服务名（类名）
     */
    private String serviceName;
    /**
     * 处理信息，创建即为空列表，调用方直接 add
     */
    private List<InvoiceProcessMessage> processResult = new ArrayList<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns the live list, never null unless replaced; callers add messages straight to it,
     * since there is no setter.
     */
    public List<InvoiceProcessMessage> getProcessResult() {
        return processResult;
    }
}
