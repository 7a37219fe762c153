package inc.yukawa.chain.base.mono.dao;

import inc.yukawa.chain.base.core.domain.result.QueryResult;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reactive read access to entities of type E with keys K, filtered by F.
 */
public interface MonoReadDao<K, E, F> {

    Mono<E> load(K key);

    Flux<E> find(F filter);

    Mono<QueryResult<E>> query(F filter);

    Mono<Long> count(F filter);

    Flux<K> findKeys(F filter);

    Mono<Map<K, E>> map(F filter);

    /**
     * The first entity that the filter finds, or empty.
     */
    default Mono<E> read(F filter) {
        // Takes only the first element; next() cancels the rest of the stream.
        return find(filter).next();
    }
}
