package inc.yukawa.chain.base.core.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of results: the offset of its first row and its size, either one may be null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pager {

    /**
     * Zero-based: firstResult 2 with pageSize 2 starts at the third row.
     */
    private Integer firstResult;
    private Integer pageSize;
}
