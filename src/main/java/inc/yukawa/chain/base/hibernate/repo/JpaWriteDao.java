package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.time.Instant;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import reactor.core.publisher.Mono;

public interface JpaWriteDao<K, E extends Keyed<K>> extends MonoWriteDao<K, E> {

    /**
     * A String property set to this marker is meant to be cleared during merge, whereas null means
     * leave it unchanged.
     */
    String CLEAR_STRING_VALUE = "#[SET_NULL]";

    Mono<E> create(E entity);

    <T extends Collection<E>> Mono<T> createMany(T entities);

    Mono<E> put(E entity);

    <T extends Collection<E>> Mono<T> putMany(T entities);


    Mono<E> update(E entity);

    Mono<E> merge(E entity);

    Mono<Integer> atomicMerge(E entity);


    Mono<E> delete(E entity);

    <T extends Collection<E>> Mono<Void> deleteMany(T entities);

    Mono<E> deleteByKey(K key);

    @Override
    default Mono<E> put(K key, E entity) {
	return put(entity);
    }

    default Mono<Integer> deleteKey(K key) {
	// Maps a deleted entity to 1 and an empty result (nothing deleted) to 0.
	return deleteByKey(key).map(e -> 1).defaultIfEmpty(0);
    }

    /**
     * merge a value and append to its collections
     *
     * @param value the value to put into the store
     * @return Mono emitting the final entity
     */
    default Mono<E> mergeCollectionsAppend(E value) {
	// Throws at call time rather than returning an error Mono, so a caller that builds the
	// pipeline fails before subscribing.
	throw new UnsupportedOperationException("not implemented");
    }

    /**
     * put a value by the given key and collection merge
     *
     * @param value the value to put into the store
     * @return Mono emitting the final entity
     */
    default Mono<E> mergeCollectionsPut(E value) {
	throw new UnsupportedOperationException("not implemented");
    }

    /**
     * put a value by the given key and collection merge
     *
     * @param value the value to put into the store
     * @return Mono emitting the final entity
     */
    default Mono<E> mergeCollectionsUpdate(E value) {
	throw new UnsupportedOperationException("not implemented");
    }

    /**
     * put a value by the given key and collection merge
     *
     * @param value the value to put into the store
     * @return Mono emitting the final entity
     */
    default Mono<E> mergeCollectionsRemove(E value) {
	throw new UnsupportedOperationException("not implemented");
    }

    /**
     * provide, if the value can clear all properties if a special value is set.
     * <p>
     * Example:
     * <ul>
     * <li>this may be needed, if a String property value should be cleared with a special set {@link #CLEAR_STRING_VALUE}</li>
     * <li>this may be needed, if a numeric property value should be cleared with a special set {@link Integer#MIN_VALUE}</li>
     * <li>this may be needed, if a date property value should be cleared with a special set {@link Instant#EPOCH}</li>
     * <li>this may be needed, if a time property value should be cleared with a special set {@link LocalTime#MIN}</li>
     * </ul>
     *
     * @return true, if some properties of the value may be cleared to default values.
     */
    default boolean mergeClearOnSpecialValueSupport() {
	// True by default, so the marker values below take effect unless an implementation opts out.
	return true;
    }

    /**
     * special value, to clear a String property value.
     *
     * @return the special value that clears a String property
     */
    default String mergeClearStringValue() {
	return CLEAR_STRING_VALUE;
    }

    /**
     * special value, to clear a numeric property value.
     *
     * @return the special value that clears a numeric property
     */
    default Number mergeClearNumberValue() {
	// The Integer.MIN_VALUE marker means that value can never be stored through merge when
	// clearing is on.
	return Integer.MIN_VALUE;
    }

    /**
     * special value, to clear a date property value.
     *
     * @return the special value that clears a date property
     */
    default Instant mergeClearDateValue() {
	// The epoch marker means an actual epoch date cannot be written by merge while clearing is on.
	return Instant.EPOCH;
    }

    /**
     * special value, to clear a time property value.
     *
     * @return the special value that clears a time property
     */
    default LocalTime mergeClearTimeValue() {
	// Midnight (LocalTime.MIN) is the marker, so merge cannot set a time of 00:00 while clearing
	// is on.
	return LocalTime.MIN;
    }

    /**
     * gets a list of properties of the entity which never will be overridden if the {@link #merge(Keyed)} is called.
     *
     * @return a list of skipped property names
     */
    default List<String> mergeSkippedProps() {
	// Empty by default, so merge may overwrite every property.
	return Collections.emptyList();
    }
}
