/*
 * Exercises the item read DAO against the database. It covers loading by key, paged queries,
 * finds, counts, key lists and maps, ordering with null placement and key tie-breaks, each filter
 * helper, composite-key counting and regexp escaping. filter(...) builds most filters and sets
 * only the ordering and, when asked, a pager. countingDao bumps counts each time a count query is
 * built, so the paging test can tell when query(...) ran a separate count and when it derived the
 * total from the page itself.
 */
package inc.yukawa.chain.base.hibernate.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.range.DataRange;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.core.filter.Pager;
import inc.yukawa.chain.base.hibernate.DatabaseTest;
import inc.yukawa.chain.base.hibernate.example.Item;
import inc.yukawa.chain.base.hibernate.example.ItemFilter;
import inc.yukawa.chain.base.hibernate.example.ItemReadDao;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HibernateReactiveReadDaoTest extends DatabaseTest {

    /**
     * Starts at zero in every test, because JUnit makes a new instance for each test method.
     */
    private final AtomicInteger counts = new AtomicInteger();
    private final ItemReadDao countingDao = new ItemReadDao(SESSION_FACTORY) {
        @Override
        protected CriteriaQuery<Long> getQueryForCount(CriteriaBuilder cb, ItemFilter filter) {
            // Records the call, then builds the count query as usual.
            counts.incrementAndGet();
            return super.getQueryForCount(cb, filter);
        }
    };

    private static ItemFilter filter(String orderBy, Integer firstResult, Integer pageSize) {
        ItemFilter filter = new ItemFilter();
        filter.setOrderBy(orderBy);
        // Adds a pager only when some bound is given, so null and null leave the filter unpaged.
        if (firstResult != null || pageSize != null) {
            filter.setPager(new Pager(firstResult, pageSize));
        }
        return filter;
    }

    private List<String> find(ItemFilter filter) {
        return names(readDao.find(filter).collectList().block());
    }

    private List<Integer> amounts(ItemFilter filter) {
        return readDao.find(filter).collectList().block().stream().map(Item::getAmount).toList();
    }

    @Test
    void loadsQueriesFindsCountsAndMaps() {
        // Only a has a tag, so the first item of the page shows whether its tags were loaded.
        List<Item> items = create(new Item("a", 1, List.of("x")), new Item("b", 2, List.of()), new Item("c", 3, List.of()));
        assertEquals("b", readDao.load(items.get(1).getId()).block().getName());

        // Offset 0 and size 2 over a, b and c by name gives a and b, a total of 3 rows, and more
        // to come.
        QueryResult<Item> page = readDao.query(filter("name", 0, 2)).block();
        assertEquals(List.of("a", "b"), names(page.getItems()));
        assertEquals(3, page.getRows());
        assertTrue(page.isHasMore());
        assertEquals(List.of("x"), page.getItems().get(0).getTags());

        ItemFilter filter = filter("name", null, null);
        // Only a lower bound of 2 with the upper side open, so amounts 2 and 3 match, which are b
        // and c.
        filter.setAmount(new DataRange<>(2, null));
        assertEquals(List.of("b", "c"), find(filter));
        assertEquals(2L, readDao.count(filter).block());
        // Keys are expected in the filter's name order: b, then c.
        assertEquals(List.of(items.get(1).getId(), items.get(2).getId()), readDao.findKeys(filter).collectList().block());
        // The map is keyed by id and holds only the two matching items.
        Map<Long, Item> map = readDao.map(filter).block();
        assertEquals("c", map.get(items.get(2).getId()).getName());
        assertEquals(2, map.size());
    }

    @Test
    void pagesCountOnlyWhenTheRowsCannotBeDerived() {
        // Each item has two tags, so a fetch join yields two rows per item, six in all.
        create(new Item("a", 1, List.of("x", "y")), new Item("b", 2, List.of("x", "y")), new Item("c", 3, List.of("x", "y")));

        // Offset 2 with size 2 returns one item, fewer than a full page. The test expects the
        // total 2 + 1 = 3 to be derived without a count query.
        QueryResult<Item> last = countingDao.query(filter("name", 2, 2)).block();
        assertEquals(List.of("c"), names(last.getItems()));
        assertEquals(3, last.getRows());
        assertFalse(last.isHasMore());
        assertEquals(0, counts.get());

        // Offset 5 is past the end, so the empty page cannot give a total, and exactly one count
        // query is expected to report 3.
        QueryResult<Item> pastTheEnd = countingDao.query(filter("name", 5, 2)).block();
        assertTrue(pastTheEnd.getItems().isEmpty());
        assertEquals(3, pastTheEnd.getRows());
        assertFalse(pastTheEnd.isHasMore());
        assertEquals(1, counts.get());

        // the fetched tags multiply the joined rows; the page is cut from the keys
        ItemFilter fetching = filter("name", 0, 2);
        fetching.setOrderDir(OrderDir.DESC);
        fetching.setFetchTags(true);
        // In descending order by name the page is c and b, each with both tags, and a is left for
        // a later page.
        QueryResult<Item> page = readDao.query(fetching).block();
        assertEquals(List.of("c", "b"), names(page.getItems()));
        assertEquals(List.of("x", "y"), page.getItems().get(0).getTags());
        assertTrue(page.isHasMore());

        // without a page size the default limit cuts the page, so the rows are counted
        countingDao.defaultMaxResults = 2;
        // With no page size and a default limit of 2, only a and b return, while the total stays 3
        // and more are reported.
        QueryResult<Item> limited = countingDao.query(filter("name", 0, null)).block();
        assertEquals(List.of("a", "b"), names(limited.getItems()));
        assertEquals(3, limited.getRows());
        assertTrue(limited.isHasMore());
    }

    @Test
    void countsCompositeKeysApart() {
        // Both keys run together read "123", yet the count must still see two distinct keys.
        SESSION_FACTORY.withTransaction(s -> s.persistAll(new Pair(1, "23"), new Pair(12, "3"))).await().indefinitely();
        // Empty anonymous subclass typed by Pair's key class, Pair itself and a plain
        // EntityFilter.
        var pairs = new HibernateReactiveReadDao<Pair.Key, Pair, EntityFilter>(SESSION_FACTORY) { };
        assertEquals(2L, pairs.count(new EntityFilter()).block());
    }

    @Test
    void ordersByDirectionNullPlacementAndKey() {
        // One null amount and two items named b with amounts 2 and 1, so both null placement and
        // the name tie-break are tested.
        List<Item> items = create(new Item("a", null, List.of()), new Item("b", 2, List.of()), new Item("b", 1, List.of()));
        ItemFilter filter = filter("amount", null, null);
        // With null-last ordering switched off, ascending order is expected to put the null amount
        // first.
        readDao.setNullLastOrdering(false);
        assertEquals(Arrays.asList(null, 1, 2), amounts(filter));
        // The filter's own setting then puts the null last even in descending order: 2, 1, null.
        filter.setOrderNullLast(true);
        filter.setOrderDir(OrderDir.DESC);
        assertEquals(Arrays.asList(2, 1, null), amounts(filter));

        // ties on name are broken by the key, in the same direction
        ItemFilter byName = filter("name", null, null);
        byName.setOrderDir(OrderDir.DESC);
        // The later-created b is expected first, then the earlier b, then a.
        assertEquals(List.of(items.get(2).getId(), items.get(1).getId(), items.get(0).getId()),
                readDao.findKeys(byName).collectList().block());
    }

    @Test
    void filterHelpersAddOnlyTheirPredicates() {
        // The percent sign and the near-identical 500 off check that % in a wildcard name is taken
        // literally. Rain jacket has no amount and becomes a parent below.
        List<Item> items = create(new Item("50% off", 1, List.of()), new Item("500 off", 2, List.of()), new Item("Rain jacket", null, List.of()));
        Item child = new Item("Rain hat", 3, List.of());
        child.setParent(items.get(2));
        create(child);

        ItemFilter filter = filter("name", null, null);
        assertEquals(List.of("50% off", "500 off", "Rain hat", "Rain jacket"), find(filter));
        filter.setAmountNull(true);
        assertEquals(List.of("Rain jacket"), find(filter));
        filter.setAmountNull(false);
        // An empty exclusion list removes nothing, and amountNull false drops Rain jacket for its
        // null amount.
        filter.setExcludedIds(List.of());
        assertEquals(List.of("50% off", "500 off", "Rain hat"), find(filter));
        filter.setExcludedIds(List.of(items.get(1).getId()));
        assertEquals(List.of("50% off", "Rain hat"), find(filter));

        ItemFilter range = filter("name", null, null);
        // Amounts 1, 2 and 3 against the range 1 to 3 keep only 1 and 2, so the upper bound is
        // exclusive. The null amount matches nothing.
        range.setAmount(new DataRange<>(1, 3));
        assertEquals(List.of("50% off", "500 off"), find(range));
        ItemFilter outside = filter("name", null, null);
        // Outside 2 to 3 keeps amounts 1 and 3, the complement of that half-open range, and again
        // leaves out the null amount.
        outside.setAmountOutside(new DataRange<>(2, 3));
        assertEquals(List.of("50% off", "Rain hat"), find(outside));

        ItemFilter keyword = filter("name", null, null);
        // Only 50% off matches, so 500 off shows the % is not a wildcard.
        keyword.setName("50%*");
        assertEquals(List.of("50% off"), find(keyword));
        // The upper-case pattern matches both lower-case names, so the match ignores case.
        keyword.setName("*OFF");
        assertEquals(List.of("50% off", "500 off"), find(keyword));

        ItemFilter regexp = filter("name", null, null);
        // The regexp also ignores case and matches both names that start with Rain and end in t.
        regexp.setNameRegexp("^RAIN.*T$");
        assertEquals(List.of("Rain hat", "Rain jacket"), find(regexp));

        // the parent is joined to the left, so items without one stay
        ItemFilter byParent = filter("parent.name,name", null, null);
        // Rain hat has a parent name and sorts first; the items without a parent follow by their
        // own names.
        assertEquals(List.of("Rain hat", "50% off", "500 off", "Rain jacket"), find(byParent));
        byParent.setParentName("Rain jacket");
        assertEquals(List.of("Rain hat"), find(byParent));
    }

    @Test
    void escapesEveryRegexpSpecialCharacter() {
        // Each regexp metacharacter, and the backslash itself, gets a backslash in front, while
        // the plain a is left unchanged.
        assertEquals("\\\\\\.\\+\\*\\?\\^\\$\\(\\)\\[\\]\\{\\}\\|a", HibernateReactiveDao.escapeRegexpChars("\\.+*?^$()[]{}|a"));
    }
}
