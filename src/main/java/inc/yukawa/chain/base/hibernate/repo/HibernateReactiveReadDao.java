/*
 * Provides a generic read-only data access layer over Hibernate Reactive. It loads entities by
 * key, runs filtered and paged criteria queries, counts matches and lists keys, and returns
 * Reactor Mono and Flux. Each public operation builds its criteria query from the filter, runs it
 * in its own session transaction, bounds it with a timeout and converts the Mutiny Uni to Reactor.
 * Queries pass through overridable withFetch, withPredicates and withOrderBy hooks, where
 * subclasses supply fetches, conditions and sort fields. When collection fetches or DISTINCT
 * ordering would break paging, ids are selected first and the entities are then loaded by those
 * ids and reordered. Enrich hooks may adjust results, and paged queries derive or count their
 * total rows.
 */
package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.converters.uni.UniReactorConverters;

import jakarta.persistence.EntityGraph;
import jakarta.persistence.QueryTimeoutException;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.Nulls;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.query.sqm.tree.select.SqmSortSpecification;
import org.hibernate.reactive.mutiny.Mutiny;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Read-only entity DAO for hibernate reactive sessions. The generics refer to the primary key
 * type K, entity type E and the entity filter type F of this DAO.
 *
 ****************************************************************************************************
 * Features:
 * <ul>
 * <li>Loading single entities by key, optionally with an entity graph</li>
 * <li>Counting of paged query results</li>
 * <li>Timeout support for load, query and count executions</li>
 * <li>Enrichment support: hooks to modify loaded and queried entities</li>
 * </ul>
 *
 ****************************************************************************************************
 * Limitations:
 * <ul>
 * <li>Needs explicit predicate definitions, no automatic filtering</li>
 * </ul>
 *
 ****************************************************************************************************
 * Configurable parameters:
 * <ul>
 * <li>nullLastOrdering: forces nulls last/first ordering for order by fields</li>
 * <li>loadGraphName: defines entity graph for load operations</li>
 * <li>appendOrderByPK: appends the PK of the entity after ORDER BY fields</li>
 * </ul>
 *
 */
public class HibernateReactiveReadDao<K, E extends Keyed<K>, F extends EntityFilter> extends HibernateReactiveDao implements MonoReadDao<K, E, F> {

    private static final Logger LOG = LoggerFactory.getLogger(HibernateReactiveReadDao.class);

    /**
     * Resolved from the first generic argument; the id query and getFirstColumnAsKey use it to
     * select and read the single id attribute.
     */
    protected Class<K> keyClass;
    /**
     * Resolved from the second generic argument; it is the root of every criteria query built
     * here.
     */
    protected Class<E> entityClass;

    /**
     * A null name makes load find by class with no entity graph.
     */
    protected String loadGraphName;

    /**
     * Default null precedence for each order-by term when the filter sets none: true means nulls
     * last, false nulls first, null leaves the database default.
     */
    protected Boolean nullLastOrdering;

    public HibernateReactiveReadDao(Mutiny.SessionFactory sessionFactory) {
        super(sessionFactory);
        // Both types are read from the arguments that the runtime class binds for
        // HibernateReactiveReadDao, so they resolve only when a subclass declares concrete K and
        // E, since type arguments given at a call site are erased at runtime.
        this.keyClass = (Class<K>) ResolvableType.forInstance(this).as(HibernateReactiveReadDao.class).getGeneric(0).toClass();
        this.entityClass = (Class<E>) ResolvableType.forInstance(this).as(HibernateReactiveReadDao.class).getGeneric(1).getRawClass();
    }

    public HibernateReactiveReadDao(Mutiny.SessionFactory sessionFactory,
            String loadGraphName) {
        this(sessionFactory);
        this.loadGraphName = loadGraphName;
    }

    public void setLoadGraphName(String loadGraphName) {
        this.loadGraphName = loadGraphName;
    }

    @Override
    public void setAppendOrderByPK(boolean appendOrderByPK) {
        this.appendOrderByPK = appendOrderByPK;
    }

    public void setNullLastOrdering(Boolean nullLastOrdering) {
        this.nullLastOrdering = nullLastOrdering;
    }

    @Override
    public Mono<E> load(K key) {
        LOG.debug("[{}] load: {}@{}", this.getClass().getSimpleName(), key, entityClass.getSimpleName());

        return sessionFactory.withTransaction(session -> {
            EntityGraph<E> graph = graphForLoad(session);
            // With a named graph, find loads the associations the graph lists. A key with no row
            // yields a null item, which the debug log below tolerates.
            var found = graph != null ? session.find(graph, key) : session.find(entityClass, key);
            // This timeout covers only the find. chain lets enrichLoaded return a replacement
            // entity, and that entity is what the Mono emits.
            return found.ifNoItem()
                    .after(Duration.ofMillis(queryTimeout))
                    .failWith(() -> new QueryTimeoutException("load timeout reached"))
                    .chain(this::enrichLoaded)
                    .invoke(e -> LOG.debug("Loaded {}@{}", e != null ? e.key() : null, entityClass.getSimpleName()));
        }).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Flux<E> find(F filter) {
        // Passing true means no count query is issued, because a Flux of items carries no total.
        return query(filter, true)
                .flatMapIterable(QueryResult::getItems);
    }

    @Override
    public Mono<QueryResult<E>> query(F filter) {
        return query(filter, false);
    }

    public Mono<QueryResult<E>> query(F filter, boolean skipCount) {
        LOG.debug("[{}] query: {}", this.getClass().getSimpleName(), filter);

        CriteriaBuilder cb = sessionFactory.getCriteriaBuilder();
        CriteriaQuery<E> query = cb.createQuery(entityClass);
        // The criteria query is built before the session opens. Its root is kept so that the
        // fetches added by withFetch can choose the query path below.
        Root<?> root = buildQuery(query, cb, filter);

        return sessionFactory.withTransaction(session -> {
            // && binds tighter than ||, so ids are queried first in two cases, each needing a
            // single id attribute: a collection fetch with pagination, or a DISTINCT query with an
            // orderBy. A SQL row limit over a collection join counts joined rows, not entities.
            boolean shouldQueryThenFetch = hasCollectionFetch(root.getFetches()) && hasPagination(filter) && root.getModel().hasSingleIdAttribute()
                    || query.isDistinct() && root.getModel().hasSingleIdAttribute() && filter.getOrderBy() != null;

            Uni<List<E>> resultListUni;
            if (shouldQueryThenFetch) {
                // Query for IDs only first
                Mutiny.SelectionQuery<Tuple> q = session.createQuery(getQueryForIds(cb, filter));
                // Paging is set on the id query, so firstResult and maxResults count distinct ids.
                withPagination(q, filter);

                // This inner timeout bounds only the id query; the outer one below bounds the
                // whole list stage, including the entity fetch.
                resultListUni = q.getResultList()
                        .ifNoItem()
                        .after(Duration.ofMillis(timeout(filter)))
                        .failWith(() -> new QueryTimeoutException("query timeout reached"))
                        .invoke(l -> LOG.debug("Got {} {} keys", l.size(), entityClass.getSimpleName()))
                        .map(this::getFirstColumnAsKey)
                        .chain(ids -> {
                            // An empty page skips the second query rather than issuing an IN with
                            // no values.
                            if (ids.isEmpty()) {
                                return Uni.createFrom().item(new ArrayList<>());
                            }

                            // Then query for entities by IDs
                            CriteriaQuery<E> queryByIds = getQueryByIds(cb, filter, ids);
                            // The IN query is neither ordered nor paged, so orderByGivenIds
                            // restores the order of the id query.
                            return session.createQuery(queryByIds).getResultList()
                                    .map(result -> orderByGivenIds(result, ids));
                        });
            } else {
                // Query entities directly
                Mutiny.SelectionQuery<E> q = session.createQuery(query);
                withPagination(q, filter);

                resultListUni = q.getResultList();
            }

            // enrichQueried runs on the final list before it is wrapped, so the counting step sees
            // the enriched items.
            return resultListUni.ifNoItem()
                    .after(Duration.ofMillis(timeout(filter)))
                    .failWith(() -> new QueryTimeoutException("query timeout reached"))
                    .invoke(l -> LOG.debug("Got {} {} results", l.size(), entityClass.getSimpleName()))
                    .chain(l -> this.enrichQueried(l, filter))
                    .map(QueryResult::new)
                    .flatMap(r -> {
                        // The count is skipped when the page came back shorter than its size, or than
                        // defaultMaxResults without one. In that case the total is firstResult plus
                        // the item count, for example 40 + 7 = 47 rows and no further pages.
                        if (countingEnabled && !skipCount && hasPagination(filter)) {
                            // first result is beyond the available results
                            boolean firstResultMiss = filter.getPager().getFirstResult() != null
                                    && filter.getPager().getFirstResult() > 0
                                    && r.getItems().isEmpty();
                            // last page reached, rows can be derived without counting
                            if (!firstResultMiss
                                    && r.getItems().size() < Optional.ofNullable(filter.getPager().getPageSize()).orElse(defaultMaxResults)) {
                                // A null firstResult counts as 0, as in withPagination.
                                int firstResult = filter.getPager().getFirstResult() != null ? filter.getPager().getFirstResult() : 0;
                                r.setRows(firstResult + r.getItems().size());
                                r.setHasMore(false);
                                return Uni.createFrom().item(r);
                            }

                            // This is reached for a full page, or for an empty page with
                            // firstResult above 0, where the rows before it are unknown. The count
                            // applies the filter's predicates without paging.
                            Mutiny.SelectionQuery<Long> countQuery = session.createQuery(getQueryForCount(cb, filter));
                            return countQuery.getSingleResult()
                                    .invoke(c -> LOG.debug("Counted {} {} rows", c, entityClass.getSimpleName()))
                                    .map(count -> {
                                        int firstResult = filter.getPager().getFirstResult() != null ? filter.getPager().getFirstResult() : 0;
                                        // intValue narrows the long count to int.
                                        r.setRows(count.intValue());
                                        // For example, firstResult 20 with 10 items and a count of
                                        // 45 gives 30 < 45, so hasMore is true.
                                        r.setHasMore(firstResult + r.getItems().size() < r.getRows());
                                        return r;
                                    });
                        }
                        return Uni.createFrom().item(r);
                    });
        }).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Mono<Long> count(F filter) {
        LOG.debug("[{}] count: {}", this.getClass().getSimpleName(), filter);

        CriteriaBuilder cb = sessionFactory.getCriteriaBuilder();
        // The pager is ignored, so this counts every match of the filter's predicates.
        CriteriaQuery<Long> query = getQueryForCount(cb, filter);

        return sessionFactory.withTransaction(session -> {
            Mutiny.SelectionQuery<Long> q = session.createQuery(query);
            return q.getSingleResult()
                    .ifNoItem()
                    .after(Duration.ofMillis(timeout(filter)))
                    .failWith(() -> new QueryTimeoutException("query timeout reached"))
                    .invoke(count -> LOG.debug("Counted {} {} rows", count, entityClass.getSimpleName()));
        }).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Flux<K> findKeys(F filter) {
        LOG.debug("[{}] findKeys: {}", this.getClass().getSimpleName(), filter);

        CriteriaBuilder cb = sessionFactory.getCriteriaBuilder();
        // Keys come from the same distinct id query as the two-step path, so they follow the
        // filter's ordering and paging.
        CriteriaQuery<Tuple> query = getQueryForIds(cb, filter);

        return sessionFactory.withTransaction(session -> {
            Mutiny.SelectionQuery<Tuple> q = session.createQuery(query);
            withPagination(q, filter);

            // Each tuple's first column is read as keyClass, which matches a single id attribute.
            return q.getResultList()
                    .ifNoItem()
                    .after(Duration.ofMillis(timeout(filter)))
                    .failWith(() -> new QueryTimeoutException("query timeout reached"))
                    .map(this::getFirstColumnAsKey)
                    .invoke(l -> LOG.debug("[{}] Got {} {} keys", this.getClass().getSimpleName(), l.size(), entityClass.getSimpleName()));
        }).convert().with(UniReactorConverters.toMono())
                .flatMapIterable(Function.identity());
    }

    /**
     * Without a pager the query is unbounded. A pager with only firstResult 30 returns
     * defaultMaxResults rows starting at offset 30.
     */
    protected void withPagination(Mutiny.SelectionQuery<?> q, F filter) {
        if (hasPagination(filter)) {
            q.setFirstResult(Optional.ofNullable(filter.getPager().getFirstResult()).orElse(0));
            q.setMaxResults(Optional.ofNullable(filter.getPager().getPageSize()).orElse(defaultMaxResults));
        }
    }

    /**
     * Nested fetches are checked only when their parent is non-null. The result is true as soon as
     * any collection-valued attribute turns up.
     */
    private boolean hasCollectionFetch(Set<? extends Fetch<?, ?>> fetches) {
        return fetches.stream().anyMatch(f -> f.getAttribute().isCollection()
                || (f.getParent() != null && hasCollectionFetch(f.getFetches())));
    }

    /**
     * The filter's timeout, in the same milliseconds as queryTimeout, overrides the default for
     * this call, while load always uses queryTimeout.
     */
    protected long timeout(F filter) {
        return filter.getTimeout() != null ? filter.getTimeout() : queryTimeout;
    }

    /**
     * An empty pager, with neither page size nor first result set, is treated as no pagination.
     */
    protected boolean hasPagination(F filter) {
        return filter.getPager() != null
                && (filter.getPager().getPageSize() != null
                        || filter.getPager().getFirstResult() != null);
    }

    @Override
    public Mono<Map<K, E>> map(F filter) {
        // This is built on find, so no count runs. Collectors.toMap throws IllegalStateException
        // if two items share a key, and the map does not keep query order.
        return find(filter).collectList()
                .map(l -> l.stream().collect(Collectors.toMap(Keyed::key, Function.identity())));
    }

    protected EntityGraph<E> graphForLoad(Mutiny.Session session) {
        return graphNameForLoad() != null ? session.getEntityGraph(entityClass, graphNameForLoad()) : null;
    }

    protected String graphNameForLoad() {
        return loadGraphName;
    }

    /**
     * The filter passed is null, so an enrich override must accept null to handle loads.
     */
    protected Uni<E> enrichLoaded(E entity) {
        return enrich(entity, null);
    }

    /**
     * Multi.call waits for each enrich in turn but keeps the original item and discards enrich's
     * result, so for query lists an override must change entities in place. List order is kept.
     */
    protected Uni<List<E>> enrichQueried(List<E> entities, F filter) {
        return Multi.createFrom().iterable(entities)
                .call(e -> enrich(e, filter))
                .collect().asList();
    }

    /**
     * By default the entity is returned unchanged.
     */
    protected Uni<E> enrich(E entity, F filter) {
        return Uni.createFrom().item(entity);
    }

    protected Root<?> buildQuery(CriteriaQuery<?> query, CriteriaBuilder cb, F filter) {
        // Fetches come first so that the returned root exposes them to query; predicates and
        // ordering then use the same root.
        Root<E> root = query.from(entityClass);
        withFetch(query, root, filter);
        query.where(withPredicates(query, filter, root, cb).toArray(new Predicate[0]));
        withOrderBy(cb, filter, query, root);
        return root;
    }

    protected CriteriaQuery<Tuple> getQueryForIds(CriteriaBuilder cb, F filter) {
        CriteriaQuery<Tuple> query = cb.createTupleQuery();
        Root<E> root = query.from(entityClass);
        var selectFields = new ArrayList<Selection<?>>();

        // Composite IdClass keys select every id attribute instead of a single id path.
        if (root.getModel().hasSingleIdAttribute()) {
            selectFields.add(root.get(root.getModel().getId(keyClass)));
        } else {
            root.getModel().getIdClassAttributes().forEach(a -> selectFields.add(root.get(a)));
        }

        List<Expression<?>> orderByFields = getOrderByFields(cb, filter, query, root, false);
        // Sort expressions are also selected because DISTINCT with ORDER BY needs the sort columns
        // in the select list on common databases.
        selectFields.addAll(orderByFields);

        var tuple = cb.tuple(selectFields.toArray(new Selection[0]));
        query.select(tuple);
        // Joins added by predicates can repeat an id, and distinct keeps each key once per page.
        query.distinct(true);
        query.where(withPredicates(query, filter, root, cb).toArray(new Predicate[0]));
        withOrderBy(cb, filter, query, orderByFields);
        return query;
    }

    protected CriteriaQuery<Long> getQueryForCount(CriteriaBuilder cb, F filter) {
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<E> root = query.from(entityClass);
        if (root.getModel().hasSingleIdAttribute()) {
            // countDistinct on the id counts each entity once, even when joins multiply its rows.
            query.select(cb.countDistinct(root.get(root.getModel().getId(keyClass))));
        } else {
            // composite keys are counted by the entity, that is by the tuple of their id columns
            query.select(cb.countDistinct(root));
        }
        query.where(withPredicates(query, filter, root, cb).toArray(new Predicate[0]));
        return query;
    }

    protected CriteriaQuery<E> getQueryByIds(CriteriaBuilder cb, F filter, List<K> orderedIds) {
        CriteriaQuery<E> query = cb.createQuery(entityClass);
        Root<E> root = query.from(entityClass);
        withFetch(query, root, filter);
        // getId(keyClass) assumes a single id attribute, which query checks before taking this
        // path. Nothing is paged or ordered here, because the id query already fixed the page.
        query.where(root.get(root.getModel().getId(keyClass)).in(orderedIds));
        return query;
    }

    /**
     * Fetch joins added here feed both the direct query and the query by ids; a collection fetch
     * together with paging switches query to the two-step path.
     */
    protected void withFetch(CriteriaQuery<?> query, Root<E> root, F filter) {
        // nothing to do
    }

    protected List<Predicate> withPredicates(F filter, Root<E> root, CriteriaBuilder cb) {
        return Collections.emptyList();
    }

    /**
     * buildQuery, getQueryForIds and getQueryForCount all call this form, so items, keys and
     * counts share the same conditions; the default delegates to the three-argument form.
     */
    protected List<Predicate> withPredicates(CriteriaQuery<?> query, F filter, Root<E> root, CriteriaBuilder cb) {
        return withPredicates(filter, root, cb);
    }

    protected <T> void withOrderBy(CriteriaBuilder cb, F filter, CriteriaQuery<?> query, Root<T> root) {
        withOrderBy(cb, filter, query, getOrderByFields(cb, filter, query, root));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected <T> void withOrderBy(CriteriaBuilder cb, F filter, CriteriaQuery<?> query, List<Expression<?>> fields) {
        List<Order> orders = fields.stream()
                .map(orderExp -> OrderDir.DESC == filter.getOrderDir() ? cb.desc(orderExp) : cb.asc(orderExp))
                .map(o -> {
                    Boolean nullLast = filter.getOrderNullLast() != null ? filter.getOrderNullLast() : nullLastOrdering;
                    if (nullLast != null) {
                        return nullLast ? ((SqmSortSpecification) o).nullPrecedence(Nulls.LAST)
                                : ((SqmSortSpecification) o).nullPrecedence(Nulls.FIRST);
                    }
                    return o;
                })
                .collect(Collectors.toList());
        // An empty field list leaves the query's existing ordering untouched.
        if (!orders.isEmpty()) {
            query.orderBy(orders);
        }
    }

    protected <T> List<Expression<?>> getOrderByFields(CriteriaBuilder cb, F filter, CriteriaQuery<?> query, Root<T> root) {
        return getOrderByFields(cb, filter, query, root, false);
    }

    protected <T> List<Expression<?>> getOrderByFields(CriteriaBuilder cb, F filter, CriteriaQuery<?> query, Root<T> root, boolean withoutLeftJoins) {
        if (StringUtils.hasText(filter.getOrderBy())) {
            // Tokens are trimmed and empty ones dropped, so blank entries between delimiters add
            // no sort field.
            String[] orderByProps = StringUtils.tokenizeToStringArray(filter.getOrderBy(), ORDER_BY_DELIMITER, true, true);

            List<Expression<?>> orderByExpressions = Stream.of(orderByProps).map(p -> orderByExpression(p, root, cb, query, filter, withoutLeftJoins))
                    .collect(Collectors.toList());
            // The id is appended last as a tie-breaker so that pages stay stable among equal sort
            // values. This happens only when orderBy has text, and never for composite keys.
            if (appendOrderByPK && root.getModel().hasSingleIdAttribute()) {
                orderByExpressions.add(root.get(root.getModel().getId(keyClass)));
            }
            return orderByExpressions;
        }

        // A blank or null orderBy yields no fields, so no ORDER BY is set.
        return new ArrayList<>();
    }

    protected <T> Expression<?> orderByExpression(String p, Root<T> root, CriteriaBuilder cb, CriteriaQuery<?> query, F filter) {
        // This overload resolves without left joins by default, unlike getOrderByFields, which
        // passes false.
        return orderByExpression(p, root, cb, query, filter, true);
    }

    protected <T> Expression<?> orderByExpression(String p, Root<T> root, CriteriaBuilder cb, CriteriaQuery<?> query, F filter, boolean withoutLeftJoins) {
        return withoutLeftJoins ? resolveFieldWithoutLeftJoin(p, root) : resolveField(p, root);
    }

    protected List<K> getFirstColumnAsKey(List<Tuple> tuples) {
        return tuples.stream().map(this::getFirstColumnAsKey).collect(Collectors.toList());
    }

    protected K getFirstColumnAsKey(Tuple t) {
        return t.get(0, keyClass);
    }

    /**
     * Sorts in place by each entity's position in ids: ids [7, 3, 9] with entities keyed 3, 9, 7
     * end as 7, 3, 9. Keys missing from ids sort last, and List.sort is stable.
     */
    protected List<E> orderByGivenIds(List<E> result, List<K> ids) {
        result.sort(
                Comparator.comparing(e -> {
                    int idx = ids.indexOf(e.key());
                    return idx >= 0 ? idx : Integer.MAX_VALUE;
                }));
        return result;
    }
}
