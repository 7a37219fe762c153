/*
 * Puts a reactive read DAO and a JPA write DAO behind one repository. Most calls check their
 * argument for null, forward to the matching DAO method, deliver the result on the "repo"
 * scheduler and run cancellation on the Vert.x scheduler. When a caller supplier is given, writes
 * first stamp audit data on entities that implement Created or Changed. create, createMany, put,
 * putMany and deleteMany set both the created and change stamps. update and the merge variants
 * first require a usable key, then clear created and set only change. Deletes by entity or key
 * reach the write DAO unstamped.
 */
package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.repos.CrudRepository;

import io.vertx.core.Vertx;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * an implementation of {@link CrudRepository}
 *
 * @param <K> the keys type
 * @param <E> the values type
 * @param <F> the filter type
 */
public class JpaRepo<K, E extends Keyed<K>, F> implements CrudRepository<K, E, F> {

    /**
     * Source for load, read, count, map, find, findKeys, query and ping; the write methods use
     * writeDao.
     */
    protected final MonoReadDao<K, E, F> readDao;
    protected final JpaWriteDao<K, E> writeDao;
    /**
     * Yields the id of the current caller. It may be null, which turns off all audit stamping, and
     * an empty result is stamped as "anonymous".
     */
    protected final Supplier<Mono<String>> callerSupplier;
    /**
     * Bounded elastic pool with threads named "repo" that deliver every result signal. Each
     * instance builds its own pool, and the field is protected and non-final so a subclass can
     * replace it.
     */
    protected Scheduler repoScheduler = Schedulers.newBoundedElastic(Schedulers.DEFAULT_BOUNDED_ELASTIC_SIZE, Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE, "repo");
    // runs each task on a context of one Vert.x instance that all repos share
    private static final Vertx VERTX = Vertx.vertx();
    /**
     * Runs each cancel signal of the pipelines below through the shared VERTX instance instead of
     * on the subscriber's thread.
     */
    protected Scheduler vertxScheduler = Schedulers.fromExecutor(
	    command -> VERTX.getOrCreateContext().runOnContext(x -> command.run()));

    public JpaRepo(final MonoReadDao<K, E, F> readDao, JpaWriteDao<K, E> writeDao) {
	// Passes no caller supplier, so entities are stored without created or change stamps.
	this(readDao, writeDao, null);
    }

    public JpaRepo(final MonoReadDao<K, E, F> readDao, JpaWriteDao<K, E> writeDao, Supplier<Mono<String>> callerSupplier) {
	this.readDao = readDao;
	this.writeDao = writeDao;
	this.callerSupplier = callerSupplier;
    }

    @Override
    public Mono<E> load(K key) {
	Objects.requireNonNull(key, "key");
	// Pipeline used by every delegating method. publishOn moves onNext, onComplete and onError
	// onto repoScheduler, so downstream code never runs on the DAO's thread, and cancelOn routes
	// cancellation to vertxScheduler.
	return readDao.load(key)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> read(F filter) {
	Objects.requireNonNull(filter, "filter");
	return readDao.read(filter)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<Long> count(F filter) {
	Objects.requireNonNull(filter, "filter");
	return readDao.count(filter)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<Map<K, E>> map(F filter) {
	Objects.requireNonNull(filter, "filter");
	return readDao.map(filter)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Flux<E> find(F filter) {
	Objects.requireNonNull(filter, "filter");
	return readDao.find(filter)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Flux<K> findKeys(F filter) {
	Objects.requireNonNull(filter, "filter");
	return readDao.findKeys(filter)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<QueryResult<E>> query(F filter) {
	Objects.requireNonNull(filter, "filter");
	return readDao.query(filter)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    /**
     * Stamps the entity as both created and changed by the current caller before writeDao.create
     * sees it.
     */
    public Mono<E> create(E entity) {
	Objects.requireNonNull(entity, "entity");
	return withChangedAndCreated(entity)
		.flatMap(writeDao::create)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    /**
     * Stamps every element with one shared timestamp, then hands the same collection instance to
     * writeDao.createMany.
     */
    public <T extends Collection<E>> Mono<T> createMany(T entities) {
	Objects.requireNonNull(entities, "entities");
	return withChangedAndCreated(entities)
		.flatMap(writeDao::createMany)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> put(E entity) {
	Objects.requireNonNull(entity, "value");
	return withChangedAndCreated(entity)
		.flatMap(writeDao::put)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public <T extends Collection<E>> Mono<T> putMany(T entities) {
	Objects.requireNonNull(entities, "entities");
	return withChangedAndCreated(entities)
		.flatMap(writeDao::putMany)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> update(E entity) {
	Objects.requireNonNull(entity, "entity");
	// The key is checked before stamping, so a missing or blank key fails at once and the caller
	// supplier is never subscribed.
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::update)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> merge(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::merge)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    /**
     * Like merge, but emits the Integer that writeDao.atomicMerge reports instead of an entity.
     */
    public Mono<Integer> atomicMerge(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::atomicMerge)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    /**
     * The four mergeCollections methods use the update stamping. The write DAO's default versions
     * throw UnsupportedOperationException when the returned Mono's pipeline is assembled.
     */
    public Mono<E> mergeCollectionsAppend(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::mergeCollectionsAppend)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> mergeCollectionsPut(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::mergeCollectionsPut)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> mergeCollectionsUpdate(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::mergeCollectionsUpdate)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> mergeCollectionsRemove(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	return withChangedAndClearedCreated(entity)
		.flatMap(writeDao::mergeCollectionsRemove)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Flux<E> deleteByFilter(F filter) {
        // concatMap deletes matches one after another in the order find emits them and emits each
        // deleted entity. An error stops the remaining deletes.
        return find(filter).concatMap(this::delete);
    }

    public Mono<E> delete(E entity) {
	Objects.requireNonNull(entity, "entity");
	validateKey(entity, "entity.key");
	// The entity goes to the DAO unchanged; no audit stamp is applied.
	return writeDao.delete(entity)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public <T extends Collection<E>> Mono<Void> deleteMany(T entities) {
	Objects.requireNonNull(entities, "entities");
	return withChangedAndCreated(entities)
		.flatMap(writeDao::deleteMany)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<E> deleteByKey(K key) {
	Objects.requireNonNull(key, "key");
	return writeDao.deleteByKey(key)
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    public Mono<Void> ping() {
	// readDao must be a HibernateReactiveReadDao, or this cast throws ClassCastException before
	// any Mono is built.
	return ((HibernateReactiveReadDao) readDao).ping()
		.publishOn(repoScheduler)
		.cancelOn(vertxScheduler)
		.cache(Duration.ZERO);
    }

    /**
     * For updates and merges: with a caller supplier, created is set to null and change is set to
     * the caller and the current time. Without one, the entity passes through untouched, including
     * any created value.
     */
    protected Mono<E> withChangedAndClearedCreated(E value) {
	return callerSupplier != null
		? callerSupplier.get()
			.switchIfEmpty(Mono.just("anonymous"))
			.map(userId -> {
			    // clear possible filled created change
			    if (value instanceof Created v) {
				v.setCreated(null);
			    }
			    // provide information, who and when a value was modified the last time
			    if (value instanceof Changed v) {
				v.setChange(new Change(userId, new Date()));
			    }
			    return value;
			})
		: Mono.just(value);
    }

    /**
     * adds a change information about created and changed caller and time
     *
     * @param entity the entity to store
     * @return an enhanced entity containing the change object
     */
    protected Mono<E> withChangedAndCreated(E entity) {
	// Reuses the collection version on a one-element list and unwraps the first element. For
	// entity X it stamps X in place and emits X.
	return withChangedAndCreated(Collections.singletonList(entity)).flatMap(e -> Mono.justOrEmpty(e.stream().findFirst()));
    }

    /**
     * adds a change information to all entities with the corresponding created and changed caller information and time
     *
     * @param entities the entities to store
     * @param <T>      the java collection of the entities
     * @return an enhanced collection with the same type
     */
    protected <T extends Collection<E>> Mono<T> withChangedAndCreated(T entities) {
	// Mutates the given entities in place and emits the same collection. With a null supplier, the
	// collection is emitted as is.
	return callerSupplier != null
		? callerSupplier.get()
			.switchIfEmpty(Mono.just("anonymous"))
			.map(userId -> {
		    // One Date per call, so with callerSupplier returning "u1", all three elements of a
		    // list get created and change stamps of ("u1", now) with equal times.
		    Date now = new Date();
		    entities.forEach(value -> {
			// provide information, who and when a value was created the first time
			if (value instanceof Created v) {
			    // Created and change get separate Change objects that hold the same user and time.
			    v.setCreated(new Change(userId, now));
			}
			// provide information, who and when a value was modified the last time
			if (value instanceof Changed v) {
			    v.setChange(new Change(userId, now));
			}
		    });
		    return entities;
		})
		: Mono.just(entities);
    }

    public Flux<HostStoreInfo> meta() {
	return null;
    }

    private void validateKey(E value, String name) {
	// A null key throws NullPointerException with the given name as its message.
	Objects.requireNonNull(value.key(), name);
	// For String keys, a value that is empty or whitespace only, such as "  ", fails Assert.isTrue
	// with IllegalArgumentException. Keys of other types only need to be non-null.
	if (value.key() instanceof String k) {
	    Assert.isTrue(StringUtils.hasText(k), "value.key must have some non whitespace char, but was: '" + value.key() + "'");
	}
    }
}
