/*
 * Runs one HQL select through the shared session factory, blocking until it finishes, and checks
 * that ceil, regexp and fts resolve with the result types Double, Boolean and Boolean.
 */
package inc.yukawa.chain.base.hibernate.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import inc.yukawa.chain.base.hibernate.DatabaseTest;

import org.junit.jupiter.api.Test;

class FullTextSearchSqlFunctionsContributorTest extends DatabaseTest {

    @Test
    void registersTheFunctionsWithTheirTypes() {
        Object[] row = SESSION_FACTORY.withSession(s -> s.createSelectionQuery(
                "select ceil(2.1), regexp('Rain jacket', '^rain'), fts(to_tsvector('english', 'jackets'), websearch_to_tsquery('english', 'jacket'))",
                Object[].class).getSingleResult()).await().indefinitely();
        // ceil(2.1) must come back as the Double 3.0, since equals fails across numeric types; the
        // fts check matches because English stemming turns 'jackets' into 'jacket'.
        assertArrayEquals(new Object[]{3.0, true, true}, row);
    }
}
