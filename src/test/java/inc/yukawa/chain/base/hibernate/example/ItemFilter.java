/*
 * Item-specific filter fields on top of EntityFilter, each read by one predicate in ItemReadDao.
 * Equality and toString include the inherited fields.
 */
package inc.yukawa.chain.base.hibernate.example;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.range.DataRange;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The keyword drives the full-text search; name is a keyword with '*' wildcards.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ItemFilter extends EntityFilter {

    private String name;
    private String nameRegexp;
    private DataRange<Integer> amount;
    private DataRange<Integer> amountOutside;
    /**
     * The tests expect true to keep only null amounts and false to keep only non-null amounts.
     */
    private Boolean amountNull;
    private String parentName;
    private Collection<Long> excludedIds;
    /**
     * When true, the tags are fetch-joined.
     */
    private boolean fetchTags;
}
