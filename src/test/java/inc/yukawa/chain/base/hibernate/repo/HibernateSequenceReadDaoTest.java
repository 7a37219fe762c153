/*
 * Checks that the sequence DAO hands out consecutive values of item_seq, one or several at a time,
 * and rejects a count of zero.
 */
package inc.yukawa.chain.base.hibernate.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.base.hibernate.DatabaseTest;

import java.util.List;

import org.junit.jupiter.api.Test;

class HibernateSequenceReadDaoTest extends DatabaseTest {

    private final HibernateSequenceReadDao sequenceDao = new HibernateSequenceReadDao(SESSION_FACTORY);

    @Test
    void givesConsecutiveValues() {
        // Compared against the first value, since other tests advance the same sequence.
        List<Integer> values = sequenceDao.next("item_seq", 3).block();
        int first = values.get(0);
        assertEquals(List.of(first, first + 1, first + 2), values);
        assertEquals(first + 3, sequenceDao.next("item_seq").block());
        // No block() is called, so the zero count must throw before any subscription.
        assertThrows(IllegalArgumentException.class, () -> sequenceDao.next("item_seq", 0));
    }
}
