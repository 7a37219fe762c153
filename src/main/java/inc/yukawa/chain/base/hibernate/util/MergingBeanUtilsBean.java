/*
 * Copies bean properties from a source object onto a destination with Apache Commons BeanUtils,
 * changing how each value is written. Null source values never overwrite. Collections and arrays
 * are merged into the destination's existing contents by the configured strategy and element keys.
 * Optional special values clear a property to null, and listed properties get their earlier
 * destination values back after the copy. Strategy, key extractors and clear values are set
 * through constructors and setters before copying.
 */
package inc.yukawa.chain.base.hibernate.util;

import inc.yukawa.chain.base.core.domain.entity.Keyed;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.ChronoLocalDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergingBeanUtilsBean extends BeanUtilsBean {

    private static final Logger LOG = LoggerFactory.getLogger(MergingBeanUtilsBean.class);

    /**
     * APPEND adds all source elements, PUT replaces the contents, UPDATE swaps in source elements
     * whose keys match, REMOVE deletes elements whose keys appear in the source.
     */
    public enum Strategy {
        APPEND,
        UPDATE,
        REMOVE,
        PUT
    }

    private Strategy strategy = Strategy.UPDATE;
    /**
     * Looked up by the element's exact runtime class, so a subclass needs its own entry.
     */
    private Map<Class<?>, Function> keyExtractors = new HashMap<>();
    /**
     * While false, the clear values below are ignored.
     */
    private boolean clearOnSpecialValues;
    private String clearStringValue;
    private Number clearNumberValue;
    private Instant clearDateValue;
    private LocalTime clearTimeValue;
    private List<String> skippedProps = new ArrayList<>();

    public MergingBeanUtilsBean() {
    }

    public MergingBeanUtilsBean(Strategy strategy) {
        this.strategy = strategy;
    }

    public MergingBeanUtilsBean(Strategy strategy, Map<Class<?>, Function> keyExtractors) {
        this.strategy = strategy;
        this.keyExtractors = keyExtractors;
    }

    /**
     * The inherited copy routes each property through copyProperty below; readable skipped
     * properties are captured first and written back afterwards, so they end with dest's earlier
     * values. Skipped names that dest cannot read are ignored, and access failures become
     * IllegalStateException.
     */
    @Override
    public void copyProperties(Object dest, Object orig) throws IllegalAccessException, InvocationTargetException {
        // remember the skipped properties of dest so they can be restored after copying
        Map<String, Object> originalSkippedProps = new HashMap<>();
        skippedProps.stream()
                .filter(p -> PropertyUtils.isReadable(dest, p))
                .forEach(nestedPropertyName -> {
                    try {
                        originalSkippedProps.put(nestedPropertyName, PropertyUtils.getProperty(dest, nestedPropertyName));
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        throw new IllegalStateException(e);
                    }
                });

        super.copyProperties(dest, orig);

        originalSkippedProps.forEach((nestedPropertyName, originalValue) -> {
            try {
                PropertyUtils.setProperty(dest, nestedPropertyName, originalValue);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public void copyProperty(Object dest, String name, Object value) throws IllegalAccessException, InvocationTargetException {
        // Nulls never overwrite; clearing to null goes through the special values below.
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            // The destination's current collection is read as a simple property, merged (most
            // strategies mutate it in place) and set back.
            Collection destValue = (Collection) getValue(dest, name);
            Collection merged = merge((Collection) value, destValue, strategy);
            super.copyProperty(dest, name, merged);
        } else if (value instanceof Object[]) {
            Object[] destValue = (Object[]) getValue(dest, name);
            Object[] merged = merge((Object[]) value, destValue, strategy);
            super.copyProperty(dest, name, merged);
        } else if (clearOnSpecialValues) {
            boolean clearAsString = value instanceof String && clearStringValue != null && clearStringValue.equalsIgnoreCase((String) value);
            // Numbers compare by truncated int value, so with a clear value of -1 a desired -1.7
            // also clears the property.
            boolean clearAsNumber = value instanceof Number && clearNumberValue != null && clearNumberValue.intValue() == ((Number) value).intValue();
            // LocalTime and OffsetTime are Temporal too, but the date check returns false for
            // them; they are tested only against the time clear value.
            boolean clearAsTemporal = value instanceof Temporal && clearDateValue != null && isCloseToDateClearValue(clearDateValue, (Temporal) value);
            boolean clearAsDate = value instanceof Date && clearDateValue != null && isCloseToDateClearValue(clearDateValue, (((Date) value).toInstant()));
            boolean clearAsTime = (value instanceof LocalTime || value instanceof OffsetTime) && clearTimeValue != null && isCloseToTimeClearValue(clearTimeValue, (Temporal) value);
            if (clearAsString || clearAsNumber || clearAsTemporal || clearAsDate || clearAsTime) {
                LOG.debug("Clearing property value {} as desired value {} is special clear value", name, value);
                super.copyProperty(dest, name, null);
            } else {
                super.copyProperty(dest, name, value);
            }
        } else {
            super.copyProperty(dest, name, value);
        }

    }

    /**
     * With no destination collection, UPDATE and REMOVE return null and APPEND and PUT return the
     * source itself.
     */
    private Collection merge(Collection source, Collection dest, Strategy strategy) {
        if (dest == null) {
            if (strategy == Strategy.REMOVE || strategy == Strategy.UPDATE) {
                return dest;
            } else {
                return source;
            }
        }
        switch (strategy) {
            case APPEND:
                dest.addAll(source);
                break;
            case PUT:
                dest.clear();
                dest.addAll(source);
                break;
            case UPDATE:
                // Collectors.toMap throws IllegalStateException when two source elements share a
                // key; retainAll then keeps only keys already in dest.
                Map toUpdate = (Map) source.stream().collect(Collectors.toMap(this::keyOf, Function.identity()));
                toUpdate.keySet().retainAll((Set) dest.stream().map(this::keyOf).collect(Collectors.toSet()));
                // Lists keep their order but drop source elements with new keys: dest [A1, B1] and
                // source [A2, C2] give [A2, B1]. Other collections remove matches and add the
                // whole source, giving {B1, A2, C2}.
                if (dest instanceof List) {
                    ((List) dest).replaceAll(o -> (keyOf(o) != null && toUpdate.containsKey(keyOf(o))) ? toUpdate.get(keyOf(o)) : o);
                } else {
                    dest.removeIf(c -> toUpdate.containsKey(keyOf(c)));
                    dest.addAll(source);
                }
                break;
            case REMOVE:
                Set toRemove = (Set) source.stream().map(this::keyOf).collect(Collectors.toSet());
                dest.removeIf(c -> toRemove.contains(keyOf(c)));
                break;
        }
        return dest;
    }

    /**
     * Merges a mutable copy of dest, so the dest array itself is not modified and a new array is
     * returned.
     */
    private Object[] merge(Object[] source, Object[] dest, Strategy strategy) {
        List<Object> destAsCollection = dest != null ? new ArrayList<>(Arrays.asList(dest)) : null;
        Collection merged = merge(Arrays.asList(source), destAsCollection, strategy);
        // The array keeps the component type of the property's array, so a typed setter accepts it.
        Class<?> componentType = (dest != null ? dest : source).getClass().getComponentType();
        return merged != null ? merged.toArray((Object[]) Array.newInstance(componentType, 0)) : null;
    }

    /**
     * Falls back to the element itself, so matching then relies on equals and hashCode.
     */
    protected Object keyOf(Object obj) {
        if (obj == null) {
            return null;
        }
        if (keyExtractors.containsKey(obj.getClass())) {
            return keyExtractors.get(obj.getClass()).apply(obj);
        } else if (obj instanceof Keyed) {
            return ((Keyed) obj).key();
        } else {
            return obj;
        }
    }

    /**
     * A missing getter is wrapped in InvocationTargetException to fit the copyProperty signature.
     */
    private Object getValue(Object dest, String name) throws InvocationTargetException, IllegalAccessException {
        try {
            return getPropertyUtils().getSimpleProperty(dest, name);
        } catch (NoSuchMethodException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Converts the value to a UTC date-time and compares epoch seconds with the clear instant.
     * Dates without a time count as midnight UTC, Year and YearMonth as their first day, local
     * date-times as UTC; any other Temporal yields false.
     */
    private boolean isCloseToDateClearValue(Instant clearValue, Temporal value) {
        ChronoZonedDateTime<?> zonedDateTime = null;
        if (value instanceof Instant) {
            zonedDateTime = ((Instant) value).atZone(ZoneOffset.UTC);
        } else if (value instanceof ChronoLocalDate) {
            zonedDateTime = ((ChronoLocalDate) value).atTime(LocalTime.MIN).atZone(ZoneOffset.UTC);
        } else if (value instanceof ChronoLocalDateTime) {
            zonedDateTime = ((ChronoLocalDateTime) value).atZone(ZoneOffset.UTC);
        } else if (value instanceof OffsetDateTime) {
            zonedDateTime = ((OffsetDateTime) value).atZoneSameInstant(ZoneOffset.UTC);
        } else if (value instanceof Year) {
            zonedDateTime = ((Year) value).atDay(1).atTime(LocalTime.MIN).atZone(ZoneOffset.UTC);
        } else if (value instanceof YearMonth) {
            zonedDateTime = ((YearMonth) value).atDay(1).atTime(LocalTime.MIN).atZone(ZoneOffset.UTC);
        } else if (value instanceof ChronoZonedDateTime) {
            zonedDateTime = (ChronoZonedDateTime) value;
        }
        return zonedDateTime != null && zonedDateTime.toEpochSecond() == clearValue.getEpochSecond();
    }

    /**
     * Compares seconds of the day; an OffsetTime's offset is dropped, so 10:00+02:00 matches a
     * 10:00 clear value.
     */
    private boolean isCloseToTimeClearValue(LocalTime clearValue, Temporal value) {
        if (value instanceof LocalTime) {
            return ((LocalTime) value).toSecondOfDay() == clearValue.toSecondOfDay();
        } else if (value instanceof OffsetTime) {
            return ((OffsetTime) value).toLocalTime().toSecondOfDay() == clearValue.toSecondOfDay();
        }
        return false;
    }

    public void setClearOnSpecialValues(boolean clearOnSpecialValues) {
        this.clearOnSpecialValues = clearOnSpecialValues;
    }

    public void setClearStringValue(String clearStringValue) {
        this.clearStringValue = clearStringValue;
    }

    public void setClearNumberValue(Number clearNumberValue) {
        this.clearNumberValue = clearNumberValue;
    }

    public void setClearDateValue(Instant clearDateValue) {
        this.clearDateValue = clearDateValue;
    }

    public void setClearTimeValue(LocalTime clearTimeValue) {
        this.clearTimeValue = clearTimeValue;
    }

    /**
     * Keeps the given list itself, so later changes to it affect later copies.
     */
    public void setSkippedProps(List<String> skippedProps) {
        this.skippedProps = skippedProps;
    }

}
