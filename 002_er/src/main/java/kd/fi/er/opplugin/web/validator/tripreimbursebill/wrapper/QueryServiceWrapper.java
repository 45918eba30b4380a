/*
 * Thin wrapper that forwards a form id, field list and filter array unchanged to
 * QueryServiceHelper.query and returns the collection it gives back.
 */
package kd.fi.er.opplugin.web.validator.tripreimbursebill.wrapper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryServiceWrapper {
    public DynamicObjectCollection query(String formId, String field, QFilter[] qFilters){
        return QueryServiceHelper.query(formId,field,qFilters);
    }
}
