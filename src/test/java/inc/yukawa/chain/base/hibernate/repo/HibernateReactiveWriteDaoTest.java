/*
 * Runs each write operation of the item write DAO and checks the result by reading it back through
 * the read DAO. It ends by checking that calls on keys with no row fail. change(...) builds a
 * detached item with a given id for the update-style calls. tagRows counts the tag collection
 * table with native SQL, to confirm tags are removed with their items.
 */
package inc.yukawa.chain.base.hibernate.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.base.hibernate.DatabaseTest;
import inc.yukawa.chain.base.hibernate.example.Item;
import inc.yukawa.chain.base.hibernate.example.ItemFilter;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;

import org.junit.jupiter.api.Test;

class HibernateReactiveWriteDaoTest extends DatabaseTest {

    private Item load(Long id) {
        return readDao.load(id).block();
    }

    private static Item change(Long id, String name, Integer amount, List<String> tags) {
        Item item = new Item(name, amount, tags);
        item.setId(id);
        return item;
    }

    /**
     * Native SQL reaches the collection table, which has no entity of its own.
     */
    private long tagRows() {
        return SESSION_FACTORY.withSession(s -> s.createNativeQuery("select count(*) from Item_tags", Long.class)
                .getSingleResult()).await().indefinitely();
    }

    @Test
    void writesWhatIsReadBack() {
        Long a = writeDao.create(new Item("a", 1, List.of("x"))).block().getId();
        List<Item> many = writeDao.createMany(List.of(new Item("b", 2, List.of()), new Item("c", 3, List.of("x")))).block();
        Long b = many.get(0).getId();
        Long c = many.get(1).getId();
        assertEquals(List.of("x"), load(a).getTags());
        assertEquals("c", load(c).getName());

        Long d = writeDao.put(new Item("d", 4, List.of())).block().getId();
        assertEquals("d", load(d).getName());
        // putMany on existing ids replaces the tag lists, so a ends with x and y and d with amount
        // 5.
        writeDao.putMany(List.of(change(a, "a2", 1, List.of("x", "y")), change(d, "d2", 5, List.of()))).block();
        assertEquals(List.of("x", "y"), load(a).getTags());
        assertEquals(5, load(d).getAmount());

        // update writes every field, so the null amount is stored as null, unlike the merge below.
        writeDao.update(change(b, "b2", null, List.of())).block();
        assertEquals("b2", load(b).getName());
        assertNull(load(b).getAmount());

        // merge copies only what is set
        writeDao.merge(change(c, null, 30, null)).block();
        assertEquals("c", load(c).getName());
        assertEquals(30, load(c).getAmount());
        // z is appended to c's existing x instead of replacing it.
        writeDao.mergeCollectionsAppend(change(c, null, null, List.of("z"))).block();
        assertEquals(List.of("x", "z"), load(c).getTags());
        // Returns the number of updated rows, 1 for c. The null amount leaves 30 in place while
        // the name becomes c2.
        assertEquals(1, writeDao.atomicMerge(change(c, "c2", null, null)).block());
        assertEquals("c2", load(c).getName());
        assertEquals(30, load(c).getAmount());

        writeDao.delete(load(a)).block();
        writeDao.deleteByKey(b).block();
        // Sorted, because find without an ordering gives no fixed order.
        assertEquals(List.of("c2", "d2"), names(readDao.find(new ItemFilter()).collectList().block()).stream().sorted().toList());
        writeDao.deleteMany(readDao.find(new ItemFilter()).collectList().block()).block();
        assertEquals(0L, readDao.count(new ItemFilter()).block());
        // No tag rows remain after the items are deleted.
        assertEquals(0L, tagRows());
    }

    @Test
    void missingKeysAreNotFound() {
        // The table is empty at this point, so id -1 has no row, and each call is expected to
        // throw EntityNotFoundException.
        assertThrows(EntityNotFoundException.class, () -> writeDao.update(change(-1L, "x", 1, List.of())).block());
        assertThrows(EntityNotFoundException.class, () -> writeDao.merge(change(-1L, "x", 1, null)).block());
        assertThrows(EntityNotFoundException.class, () -> writeDao.deleteByKey(-1L).block());
    }
}
