/*
 * Checks that ExampleConfig names the unit chainPU and that a ping through the read DAO completes
 * without a value.
 */
package inc.yukawa.chain.base.hibernate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import inc.yukawa.chain.base.hibernate.DatabaseTest;
import inc.yukawa.chain.base.hibernate.example.ExampleConfig;

import org.junit.jupiter.api.Test;

class HibernateConfigBaseTest extends DatabaseTest {

    @Test
    void startsTheUnitAndGivesAReactiveSessionFactory() {
        assertEquals("chainPU", CONTEXT.getBean(ExampleConfig.class).persistenceUnit);
        assertNull(readDao.ping().block());
    }
}
