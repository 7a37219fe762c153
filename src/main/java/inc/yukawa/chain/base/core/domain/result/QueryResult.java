package inc.yukawa.chain.base.core.domain.result;

import java.util.List;

import lombok.Data;

/**
 * One page of a query: its items, the total number of rows and whether more pages follow.
 */
@Data
public class QueryResult<E> {

    private List<E> items;
    private int rows;
    private boolean hasMore;

    /**
     * Leaves rows at 0 and hasMore false until they are set.
     */
    public QueryResult(List<E> items) {
        this.items = items;
    }
}
