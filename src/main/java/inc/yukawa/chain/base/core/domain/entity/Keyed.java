package inc.yukawa.chain.base.core.domain.entity;

/**
 * An entity that knows its own primary key.
 *
 * @param <K> the key type
 */
public interface Keyed<K> {

    /**
     * Returns null on an entity whose key the store has not yet generated.
     */
    K key();
}
