package inc.yukawa.chain.base.core.domain.range;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A range of values; a null bound leaves that side open.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataRange<T> {

    /**
     * In the read DAO's whereBetween, from is included and to is excluded.
     */
    private T from;
    private T to;
}
