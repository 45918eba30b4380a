package kd.fi.er.business.ai.cosmic.action.billProcess;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.runner.Runner;

public class CosmicGetMetadataFieldActionTest {

    @After
    public void tearDown() {
        EntityMetadataCache.clear();
    }

    @Test
    public void describesHeaderFieldsAndOneEntryLevelWithBasedataNames() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_test_meta");
        type.setDisplayName(new LocaleString("测试单"));
        TextProp description = new TextProp("description");
        description.setDisplayName(new LocaleString("事由"));
        type.addProperty(description);
        DynamicObjectType rowType = new DynamicObjectType("tripentry");
        BasedataProp to = new BasedataProp();
        to.setName("to");
        to.setDisplayName(new LocaleString("目的地"));
        rowType.addProperty(to);
        type.addProperty(new EntryProp("tripentry", rowType));

        JSONObject out = Runner.run(CosmicGetMetadataFieldAction.class.getName(),
                JSON.parseObject("{action:'getMetadataFieldAction', params:{entity:'er_test_meta'}}"));

        JSONObject entity = JSON.parseObject(out.getJSONObject("returned").getString("billEntity"));
        assertEquals("测试单", entity.getString("name"));
        assertEquals("description", entity.getJSONArray("fields").getJSONObject(0).getString("key"));
        assertEquals("事由", entity.getJSONArray("fields").getJSONObject(0).getString("name"));
        JSONObject entry = entity.getJSONArray("entrys").getJSONObject(0);
        assertEquals("tripentry", entry.getString("key"));
        assertEquals("tripentry.to.name", entry.getJSONArray("entryFields").getJSONObject(0).getString("key"));
    }
}
