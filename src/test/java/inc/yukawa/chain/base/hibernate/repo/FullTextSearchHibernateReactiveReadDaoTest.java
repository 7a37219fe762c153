/*
 * Checks the full-text keyword search on tsv and ordering by match rank.
 */
package inc.yukawa.chain.base.hibernate.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.hibernate.DatabaseTest;
import inc.yukawa.chain.base.hibernate.example.Item;
import inc.yukawa.chain.base.hibernate.example.ItemFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

class FullTextSearchHibernateReactiveReadDaoTest extends DatabaseTest {

    @Test
    void findsWordFormsAndOrdersByMatchRank() {
        // Only two names contain a form of jacket, so Running shoes must never match.
        create(new Item("Rain jacket", 1, List.of()), new Item("Running shoes", 2, List.of()),
                new Item("Jacket with jacket pocket", 3, List.of()));
        ItemFilter filter = new ItemFilter();
        // The plural keyword is expected to match the singular word in the names.
        filter.setKeyword("jackets");
        filter.setOrderBy(FullTextSearchHibernateReactiveReadDao.MATCH_RANK_PREFIX + "tsv");
        filter.setOrderDir(OrderDir.DESC);
        // The name that repeats the word is expected to rank higher, so it comes first in
        // descending order and last in ascending order.
        assertEquals(List.of("Jacket with jacket pocket", "Rain jacket"), names(readDao.find(filter).collectList().block()));
        filter.setOrderDir(OrderDir.ASC);
        assertEquals(List.of("Rain jacket", "Jacket with jacket pocket"), names(readDao.find(filter).collectList().block()));
    }
}
