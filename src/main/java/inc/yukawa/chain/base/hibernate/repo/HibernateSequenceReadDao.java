/*
 * Draws values from a named database sequence with a native nextval query repeated over
 * generate_series in a stateless session, returning them as Reactor Monos.
 */
package inc.yukawa.chain.base.hibernate.repo;

import io.smallrye.mutiny.converters.uni.UniReactorConverters;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.reactive.mutiny.Mutiny;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

@Slf4j
public class HibernateSequenceReadDao {
    protected final Mutiny.SessionFactory sessionFactory;

    public HibernateSequenceReadDao(Mutiny.SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public Mono<Integer> next(String sequenceName) {
        // Asks for a batch of one and unwraps its only element.
        return next(sequenceName, 1).map(l -> l.get(0));
    }

    public Mono<List<Integer>> next(String sequenceName, int count) {
        // generate_series(1, count) yields count rows, so nextval runs count times; count 3
        // returns three values.
        Assert.isTrue(count > 0, "count should be positive");
        log.debug("next: {}", sequenceName);

        // the name is embedded in a SQL string literal, so quotes are doubled
        String quotedName = sequenceName.replace("'", "''");
        // Results are read as Long and narrowed to int with intValue before they are emitted.
        return sessionFactory.withStatelessSession(session ->
                session.createNativeQuery("select nextval('" + quotedName + "')"
                                + " from generate_series(1," + count + ");",
                        Long.class).getResultList()
                        .map(res -> res.stream().map(Number::intValue).collect(Collectors.toList()))
                        .invoke(ids -> log.debug("generated: {}", ids)))
                .convert().with(UniReactorConverters.toMono());
    }
}
