/*
 * Checks that asking ServiceFactory for an unregistered name throws a RuntimeException whose
 * message names the requested service.
 */
package kd.fi.er.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServiceFactoryTest {

    @Test
    public void unknownNameIsRefusedWithItsName() {
        try {
            ServiceFactory.getService("NoSuchService");
            fail("an unknown service name must be refused");
        } catch (RuntimeException e) {
            assertEquals("未找到NoSuchService对应的服务实现。", e.getMessage());
        }
    }
}
