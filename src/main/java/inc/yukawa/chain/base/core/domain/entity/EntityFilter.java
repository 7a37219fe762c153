package inc.yukawa.chain.base.core.domain.entity;

import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.core.filter.Pager;

import lombok.Data;

/**
 * Base of the callers' filters: keyword, paging, ordering and a timeout in milliseconds.
 */
@Data
public class EntityFilter {

    private String keyword;
    private Pager pager;
    // comma-separated property paths
    private String orderBy;
    private OrderDir orderDir;
    /**
     * Boxed, so null leaves null placement to the DAO's own nullLastOrdering setting.
     */
    private Boolean orderNullLast;
    private Long timeout;
}
