/*
 * Tests MergingBeanUtilsBean, which copies bean properties from a source onto a destination. Null
 * source values leave the destination unchanged, and collections and arrays are merged by a
 * Strategy: APPEND, PUT, REMOVE, or UPDATE by key. Keys come from Keyed.key() or from a per-class
 * extractor function. The second test covers properties that are cleared when the source holds a
 * configured sentinel value, and properties listed as skipped.
 */
package inc.yukawa.chain.base.hibernate.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.hibernate.repo.JpaWriteDao;
import inc.yukawa.chain.base.hibernate.util.MergingBeanUtilsBean.Strategy;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;

class MergingBeanUtilsBeanTest {

    /**
     * Lombok supplies the accessors that property copying uses and the equals that the whole-bean
     * assertions rely on.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Bean {
        private String text;
        private Integer number;
        private Instant instant;
        private Date date;
        private LocalTime time;
        private List<Object> list;
        private String[] array;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Parts {
        private Part[] parts;
    }

    /**
     * Record equals compares both id and value, so the assertions see a replaced element even
     * though its key is unchanged.
     */
    public record Part(String id, String value) implements Keyed<String> {
        @Override
        public String key() {
            return id;
        }
    }

    /**
     * Mutates dest in place and returns it, so each case fits into one assertion.
     */
    private static Bean merge(Strategy strategy, Bean dest, Bean source) throws Exception {
        new MergingBeanUtilsBean(strategy).copyProperties(dest, source);
        return dest;
    }

    private static Bean lists(List<Object> list, String... array) {
        // The list is copied into an ArrayList because List.of results reject modification, while
        // a null list stays null to model a missing destination collection.
        return new Bean(null, null, null, null, null, list == null ? null : new ArrayList<>(list), array);
    }

    @Test
    void mergesCollectionsAndArraysByStrategyAndNeverCopiesNulls() throws Exception {
        // An empty source has every property null, so under PUT the destination keeps every value.
        Bean kept = merge(Strategy.PUT, new Bean("a", 1, Instant.now(), new Date(), LocalTime.NOON, new ArrayList<>(List.of("x")), new String[]{"x"}),
                new Bean());
        assertEquals("a", kept.getText());
        assertEquals(1, kept.getNumber());
        assertEquals(List.of("x"), kept.getList());

        // APPEND concatenates: ["x"] plus ["y"] gives ["x","y"] for both the list and the array.
        Bean appended = merge(Strategy.APPEND, lists(List.of("x"), "x"), lists(List.of("y"), "y"));
        assertEquals(List.of("x", "y"), appended.getList());
        assertArrayEquals(new String[]{"x", "y"}, appended.getArray());
        Parts parts = new Parts(new Part[]{new Part("1", "a")});
        new MergingBeanUtilsBean(Strategy.APPEND).copyProperties(parts, new Parts(new Part[]{new Part("2", "b")}));
        assertArrayEquals(new Part[]{new Part("1", "a"), new Part("2", "b")}, parts.getParts());

        Bean put = merge(Strategy.PUT, lists(List.of("x"), "x"), lists(List.of("y"), "y"));
        assertEquals(List.of("y"), put.getList());
        assertArrayEquals(new String[]{"y"}, put.getArray());

        // REMOVE drops the elements equal to the source's: ["x","y"] minus ["y"] leaves ["x"].
        Bean removed = merge(Strategy.REMOVE, lists(List.of("x", "y"), "x", "y"), lists(List.of("y"), "y"));
        assertEquals(List.of("x"), removed.getList());
        assertArrayEquals(new String[]{"x"}, removed.getArray());

        // UPDATE replaces elements of the same key in place and adds none
        Bean updated = merge(Strategy.UPDATE, lists(List.of(new Part("1", "a"), new Part("2", "b")), "x", "y"),
                lists(List.of(new Part("2", "c"), new Part("3", "d")), "y", "z"));
        assertEquals(List.of(new Part("1", "a"), new Part("2", "c")), updated.getList());
        // The matching "y" stays in place and "z" is not added.
        assertArrayEquals(new String[]{"x", "y"}, updated.getArray());

        // Raw Function map from element class to key extractor; here a String's key is its first
        // letter.
        Map<Class<?>, Function> byFirstLetter = Map.of(String.class, s -> ((String) s).substring(0, 1));
        Bean extracted = lists(List.of("a1", "b1"));
        new MergingBeanUtilsBean(Strategy.UPDATE, byFirstLetter).copyProperties(extracted, lists(List.of("b2", "c2")));
        // "b2" has key "b" and replaces "b1"; "c2" has key "c", matches nothing and is dropped,
        // giving ["a1","b2"].
        assertEquals(List.of("a1", "b2"), extracted.getList());

        // without a destination collection only APPEND and PUT take the source
        assertNull(merge(Strategy.UPDATE, lists(null), lists(List.of("x"))).getList());
        assertEquals(List.of("x"), merge(Strategy.APPEND, lists(null), lists(List.of("x"))).getList());
    }

    @Test
    void clearsOnSpecialValuesAndKeepsSkippedProperties() throws Exception {
        MergingBeanUtilsBean merger = new MergingBeanUtilsBean();
        // Clearing is off until enabled; then a source value equal to its type's sentinel nulls
        // the destination property instead of being copied.
        merger.setClearOnSpecialValues(true);
        merger.setClearStringValue(JpaWriteDao.CLEAR_STRING_VALUE);
        merger.setClearNumberValue(Integer.MIN_VALUE);
        merger.setClearDateValue(Instant.EPOCH);
        merger.setClearTimeValue(LocalTime.MIN);
        merger.setSkippedProps(List.of("number"));

        Bean dest = new Bean("a", 1, Instant.now(), new Date(), LocalTime.NOON, null, null);
        // new Date(0) is the epoch instant and MIDNIGHT equals MIN (00:00), so text, instant, date
        // and time are all cleared, while the skipped number keeps 1.
        merger.copyProperties(dest, new Bean("#[set_null]", 2, Instant.EPOCH, new Date(0), LocalTime.MIDNIGHT, null, null));
        assertEquals(new Bean(null, 1, null, null, null, null, null), dest);

        dest.setNumber(null);
        merger.setSkippedProps(List.of());
        // Values just past the sentinels (epoch plus one second, 00:00:01) are copied as they are,
        // the null date stays null, and Integer.MIN_VALUE keeps number null.
        merger.copyProperties(dest, new Bean("b", Integer.MIN_VALUE, Instant.EPOCH.plusSeconds(1), null, LocalTime.of(0, 0, 1), null, null));
        assertEquals(new Bean("b", null, Instant.EPOCH.plusSeconds(1), null, LocalTime.of(0, 0, 1), null, null), dest);
    }
}
