/*
 * Writes entities of one type through a Hibernate Reactive Mutiny session factory and hands each
 * result to Reactor as a Mono. Every public write runs in its own withTransaction call, doing a
 * persist, merge, find-then-merge, criteria update or remove inside it. The merge family loads the
 * stored row, optionally through a named entity graph, passes it through enrichLoaded, lets a
 * per-strategy MergingBeanUtilsBean copy the incoming properties onto it, then merges and flushes.
 * Key and entity classes come from the concrete subclass's generic arguments, and subclasses can
 * change graph names, load enrichment and atomic-update criteria.
 */
package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.hibernate.util.MergingBeanUtilsBean;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.converters.uni.UniReactorConverters;

import jakarta.persistence.EntityGraph;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.QueryTimeoutException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.SingularAttribute;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.reactive.mutiny.Mutiny;
import org.springframework.core.ResolvableType;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

@Slf4j
public class HibernateReactiveWriteDao<K, E extends Keyed<K>> implements JpaWriteDao<K, E> {
    /**
     * Handed to every MergingBeanUtilsBean built in mergeProps; the keyExtractors constructor
     * replaces this empty map as a whole.
     */
    protected Map<Class<?>, Function> keyExtractors = new HashMap<>();
    /**
     * Holds one merger per strategy, built on first use and then reused; the concurrent map lets
     * simultaneous merges call computeIfAbsent on it.
     */
    protected Map<MergingBeanUtilsBean.Strategy, MergingBeanUtilsBean> mergersCache =
            new ConcurrentHashMap<>();
    protected final Mutiny.SessionFactory sessionFactory;
    protected final Class<K> keyClass;
    protected final Class<E> entityClass;

    /**
     * Milliseconds, so one minute; used as the ifNoItem limit on the loads in merge and
     * deleteByKey and on the atomicMerge update.
     */
    protected int queryTimeout = 60000;

    /**
     * A null name falls through to graphForLoad, which by default also gives null, so a plain find
     * by class and key is used.
     */
    protected String mergeGraphName;
    protected String deleteGraphName;

    public HibernateReactiveWriteDao(Mutiny.SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Resolves K and E as seen from the runtime class, so a subclass must bind them: a FooDao
        // extending this with Long and Foo gets keyClass Long and entityClass Foo.
        this.keyClass = (Class<K>) ResolvableType.forInstance(this).as(HibernateReactiveWriteDao.class).getGeneric(0).toClass();
        this.entityClass = (Class<E>) ResolvableType.forInstance(this).as(HibernateReactiveWriteDao.class).getGeneric(1).getRawClass();
    }

    public HibernateReactiveWriteDao(Mutiny.SessionFactory sessionFactory, String defaultGraphName) {
        this(sessionFactory);
        this.mergeGraphName = defaultGraphName;
        this.deleteGraphName = defaultGraphName;
    }

    public HibernateReactiveWriteDao(Mutiny.SessionFactory sessionFactory, String mergeGraphName,
                                     String deleteGraphName) {
        this(sessionFactory);
        this.mergeGraphName = mergeGraphName;
        this.deleteGraphName = deleteGraphName;
    }

    public HibernateReactiveWriteDao(Map<Class<?>, Function> keyExtractors,
                                     Mutiny.SessionFactory sessionFactory) {
        this(sessionFactory);
        this.keyExtractors = keyExtractors;
    }

    public void setGraphNames(String graphName) {
        this.mergeGraphName = graphName;
        this.deleteGraphName = graphName;
    }

    public void setMergeGraphName(String mergeGraphName) {
        this.mergeGraphName = mergeGraphName;
    }

    public void setDeleteGraphName(String deleteGraphName) {
        this.deleteGraphName = deleteGraphName;
    }

    @Override
    public Mono<E> create(E entity) {
        log.debug("[{}] create {}", getClass().getSimpleName(), entity);
        // Persist makes the passed instance managed, so the instance emitted is the caller's own
        // object; the flush sends the INSERT before the Uni completes.
        return sessionFactory.withTransaction(session ->
                session.persist(entity)
                        .chain(session::flush)
                        .replaceWith(entity)
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public <T extends Collection<E>> Mono<T> createMany(T entities) {
        log.debug("[{}] createMany: {} items", getClass().getSimpleName(), entities.size());
        return sessionFactory.withTransaction(session ->
                session.persistAll(entities.toArray())
                        .chain(session::flush)
                        .replaceWith(entities)
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Mono<E> put(E entity) {
        log.debug("[{}] put {}", getClass().getSimpleName(), entity);
        // Unlike create, the emitted item is the managed copy returned by merge, not the argument;
        // call runs the flush but keeps that copy as the item.
        return sessionFactory.withTransaction(session ->
                session.merge(entity).onItem().call(session::flush)
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public <T extends Collection<E>> Mono<T> putMany(T entities) {
        log.debug("[{}] putMany: {} items", getClass().getSimpleName(), entities.size());
        // Emits the caller's collection, not managed copies, because mergeAll yields no item and
        // replaceWith swaps in the input.
        return sessionFactory.withTransaction(session ->
                session.mergeAll(entities.toArray())
                        .chain(session::flush)
                        .replaceWith(entities)
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Mono<E> update(E entity) {
        log.debug("[{}] update {}", getClass().getSimpleName(), entity);
        // Unlike put, a missing row fails with EntityNotFoundException instead of being inserted.
        return sessionFactory.withTransaction(session ->
                session.find(entityClass, entity.key())
                        .onItem().ifNull().failWith(() -> notFound(entity))
                        .flatMap(orig -> {
                            // Keeps the stored creation value so the caller's copy cannot
                            // overwrite it; orig is cast to Created on the assumption that it is
                            // the same class as the entity.
                            if (entity instanceof Created) {
                                ((Created) entity).setCreated(((Created) orig).getCreated());
                            }
                            return session.merge(entity);
                        })
                        .onItem().call(session::flush)
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Mono<Integer> atomicMerge(E entity) {
        return atomicMerge(entity, this::applyAtomicMergeCriteria);
    }

    /**
     * The criteria update is built eagerly, before subscription, and the applier is expected to
     * add the set and where clauses; the Mono emits the affected row count.
     */
    public Mono<Integer> atomicMerge(E entity, QuadConsumer<E, CriteriaUpdate<E>, Root<E>, CriteriaBuilder> criteriaApplier) {
        log.debug("[{}] atomicMerge {}", getClass().getSimpleName(), entity);
        Assert.notNull(entity.key(), "key");

        CriteriaBuilder cb = sessionFactory.getCriteriaBuilder();
        CriteriaUpdate<E> update = cb.createCriteriaUpdate(entityClass);
        Root<E> root = update.from(entityClass);
        criteriaApplier.accept(entity, update, root, cb);

        return sessionFactory.withTransaction(session ->
                session.createQuery(update)
                        .executeUpdate()
                        .ifNoItem().after(Duration.ofMillis(queryTimeout)).failWith(() -> new QueryTimeoutException("update timeout reached"))
                        .invoke(count -> {
                            // Zero or several updated rows are only logged, so the caller must
                            // check the count itself.
                            if (count == 0) {
                                log.warn("no such entity " + entity.key() + "@" + entityClass.getSimpleName());
                            } else if (count > 1) {
                                log.warn("Updated {} records of {}. (more than one!!!???)", count,
                                        entityClass.getSimpleName());
                            } else {
                                log.debug("Updated {}@{} record", entity.key(), entityClass.getSimpleName());
                            }
                        })
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Mono<E> merge(E entity) {
        log.debug("[{}] merge {}", getClass().getSimpleName(), entity);
        // The lambda ignores curr and uses the captured entity, which merge passes as the same
        // object; strategy PUT matches mergeCollectionsPut.
        return merge(entity, (curr, orig) -> mergeProps(entity, orig, MergingBeanUtilsBean.Strategy.PUT));
    }

    @Override
    public Mono<E> mergeCollectionsAppend(E entity) {
        log.debug("[{}] mergeCollectionsAppend {}", getClass().getSimpleName(), entity);
        return merge(entity, (curr, orig) -> mergeProps(entity, orig, MergingBeanUtilsBean.Strategy.APPEND));
    }

    @Override
    public Mono<E> mergeCollectionsPut(E entity) {
        log.debug("[{}] mergeCollectionsPut {}", getClass().getSimpleName(), entity);
        return merge(entity, (curr, orig) -> mergeProps(entity, orig, MergingBeanUtilsBean.Strategy.PUT));
    }

    @Override
    public Mono<E> mergeCollectionsUpdate(E entity) {
        log.debug("[{}] mergeCollectionsUpdate {}", getClass().getSimpleName(), entity);
        return merge(entity, (curr, orig) -> mergeProps(entity, orig, MergingBeanUtilsBean.Strategy.UPDATE));
    }

    @Override
    public Mono<E> mergeCollectionsRemove(E entity) {
        log.debug("[{}] mergeCollectionsRemove {}", getClass().getSimpleName(), entity);
        return merge(entity, (curr, orig) -> mergeProps(entity, orig, MergingBeanUtilsBean.Strategy.REMOVE));
    }

    @Override
    public Mono<E> delete(E entity) {
        log.debug("[{}] delete {}", getClass().getSimpleName(), entity);
        // Only the key is used, so the row is loaded afresh and any other fields on the argument
        // are ignored.
        return deleteByKey(entity.key());
    }

    @Override
    public <T extends Collection<E>> Mono<Void> deleteMany(T entities) {
        log.debug("[{}] deleteMany: {} items", getClass().getSimpleName(), entities.size());
        // References are built from each entity's identity, so the rows need not be loaded before
        // removal; the Mono completes empty.
        return sessionFactory.withTransaction(session ->
                session.removeAll(entities.stream().map(session::getReference).toArray())
                        .chain(session::flush)
        ).convert().with(UniReactorConverters.toMono());
    }

    @Override
    public Mono<E> deleteByKey(K key) {
        log.debug("[{}] deleteByKey {}[{}]", getClass().getSimpleName(),
                entityClass.getSimpleName(), key);
        // newInstance runs while the pipeline is built, not on subscription, so E needs an
        // accessible no-arg constructor and reflection errors are thrown at once as
        // IllegalStateException; the emitted value is that fresh blank instance, not the removed
        // entity.
        try {
            return sessionFactory.withTransaction(session -> {
                EntityGraph<E> graph = graphForDelete(session);
                Uni<E> found = graph != null ? session.find(graph, key) : session.find(entityClass, key);

                // The timeout is checked first, then a null result becomes
                // EntityNotFoundException, and only a found entity reaches remove.
                return found
                        .ifNoItem().after(Duration.ofMillis(queryTimeout)).failWith(() -> new QueryTimeoutException("load timeout reached"))
                        .onItem().ifNull().failWith(() -> notFoundKey(key))
                        .chain(session::remove);
            }).replaceWith(entityClass.getDeclaredConstructor().newInstance()).convert().with(UniReactorConverters.toMono());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Default adds nothing; subclasses override it to set columns and restrict rows, for instance
     * with setIfNotNull.
     */
    protected void applyAtomicMergeCriteria(E entity, CriteriaUpdate<E> update, Root<E> root, CriteriaBuilder cb) {
    }

    /**
     * merger receives the incoming entity and the loaded one and returns the object handed to
     * session.merge.
     */
    protected Mono<E> merge(E entity, BiFunction<E, E, E> merger) {
        return sessionFactory.withTransaction(session -> {
            EntityGraph<E> graph = graphForMerge(session);
            Uni<E> found = graph != null ? session.find(graph, entity.key()) : session.find(entityClass, entity.key());

            // Order is load, timeout, not-found check, enrichLoaded, property merge, session
            // merge, flush; the loaded entity is enriched before incoming values are copied onto
            // it.
            return found
                    .ifNoItem().after(Duration.ofMillis(queryTimeout)).failWith(() -> new QueryTimeoutException("load timeout reached"))
                    .onItem().ifNull().failWith(() -> notFound(entity))
                    .chain(this::enrichLoaded)
                    .map(orig -> merger.apply(entity, orig))
                    .flatMap(session::merge)
                    .onItem().call(session::flush);
        }).convert().with(UniReactorConverters.toMono());
    }

    /**
     * Default passes the loaded entity on unchanged; an override can return a Uni that loads extra
     * state first.
     */
    protected Uni<E> enrichLoaded(E entity) {
        return Uni.createFrom().item(entity);
    }

    protected E mergeProps(E source, E dest, MergingBeanUtilsBean.Strategy strategy) {
        // The factory runs only once per strategy, so later changes to the clearing settings or
        // skipped props do not reach a merger that is already cached.
        MergingBeanUtilsBean merger = mergersCache.computeIfAbsent(strategy, s -> {
            MergingBeanUtilsBean b = new MergingBeanUtilsBean(s, keyExtractors);
            b.setClearOnSpecialValues(mergeClearOnSpecialValueSupport());
            b.setClearStringValue(mergeClearStringValue());
            b.setClearNumberValue(mergeClearNumberValue());
            b.setClearDateValue(mergeClearDateValue());
            b.setClearTimeValue(mergeClearTimeValue());
            b.setSkippedProps(mergeSkippedProps());
            return b;
        });
        try {
            // Destination comes first: the loaded entity is changed in place from the incoming one
            // and returned, and reflection failures become PersistenceException.
            merger.copyProperties(dest, source);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Merging error", e);
            throw new PersistenceException("Merging error", e);
        }
        return dest;
    }

    /**
     * A null from the getter leaves that column out of the update, so null means unchanged rather
     * than cleared.
     */
    protected <T, X extends T> void setIfNotNull(CriteriaUpdate<E> update, SingularAttribute<? super E, T> attribute, Supplier<X> getter) {
        X val = getter.get();
        if (val != null) {
            update.set(attribute, val);
        }
    }

    protected EntityNotFoundException notFound(E entity) {
        return notFoundKey(entity.key());
    }

    protected EntityNotFoundException notFoundKey(K key) {
        return new EntityNotFoundException("no such entity " + key + "@" + entityClass.getSimpleName());
    }

    /**
     * Falls back to the load graph when no delete graph name is set, and to null when neither is.
     */
    protected EntityGraph<E> graphForDelete(Mutiny.Session session) {
        return graphNameForDelete() != null ? session.getEntityGraph(entityClass, graphNameForDelete())
                : graphForLoad(session);
    }

    protected EntityGraph<E> graphForMerge(Mutiny.Session session) {
        return graphNameForMerge() != null ? session.getEntityGraph(entityClass, graphNameForMerge())
                : graphForLoad(session);
    }

    protected EntityGraph<E> graphForLoad(Mutiny.Session session) {
        return graphNameForLoad() != null ? session.getEntityGraph(entityClass, graphNameForLoad()) : null;
    }

    protected String graphNameForDelete() {
        return deleteGraphName;
    }

    protected String graphNameForMerge() {
        return mergeGraphName;
    }

    /**
     * Null by default, so without an override no shared load graph is applied.
     */
    protected String graphNameForLoad() {
        return null;
    }

    /**
     * Four-argument callback used to fill a criteria update from an entity, its root and the
     * builder.
     */
    @FunctionalInterface
    public static interface QuadConsumer<A, B, C, D> {
        void accept(A a, B b, C c, D d);
    }
}
