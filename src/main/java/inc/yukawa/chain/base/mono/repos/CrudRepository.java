package inc.yukawa.chain.base.mono.repos;

import reactor.core.publisher.Mono;

/**
 * A repository of entities of type E with keys K, filtered by F.
 */
public interface CrudRepository<K, E, F> {

    /**
     * Same shape as MonoReadDao.load, keyed by K.
     */
    Mono<E> load(K key);
}
