package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

/**
 * Reactive write access to entities of type E with keys K.
 */
public interface MonoWriteDao<K, E> {

    /**
     * The key is given apart from the entity stored under it.
     */
    Mono<E> put(K key, E entity);
}
