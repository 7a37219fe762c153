/*
 * Serves as the base for reactive Hibernate DAOs. It holds the Mutiny SessionFactory, provides a
 * ping that checks the database connection, and offers helpers that build JPA Criteria predicates.
 * Dotted property paths are turned into Criteria paths by resolvePaths and resolveSubPath. These
 * share one join per common prefix and left-join attributes of entity or embeddable type, under
 * control of two flags. The where helpers each take the caller's predicate list and a supplier.
 * They add a predicate only when the supplied value is non-null, and whereNotIn also skips an
 * empty collection. This lets callers apply every filter field unconditionally and combine the
 * list afterwards.
 */
package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.range.DataRange;

import io.smallrye.mutiny.converters.uni.UniReactorConverters;

import jakarta.persistence.QueryTimeoutException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.hibernate.metamodel.model.domain.ManagedDomainType;
import org.hibernate.query.sqm.SqmPathSource;
import org.hibernate.query.sqm.tree.domain.AbstractSqmFrom;
import org.hibernate.reactive.mutiny.Mutiny;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

@SuppressWarnings({"unchecked", "java:S112", "java:S4976"})
public class HibernateReactiveDao {

    private static final Logger LOG = LoggerFactory.getLogger(HibernateReactiveDao.class);

    public static final String ORDER_BY_DELIMITER = ",";

    protected final Mutiny.SessionFactory sessionFactory;

    protected int defaultMaxResults = 10000;
    // Time limit for ping in milliseconds, 60 seconds by default.
    protected int queryTimeout = 60000;

    protected boolean countingEnabled = true;
    protected boolean appendOrderByPK = true;

    // When false, resolveSubPath never creates joins and navigates every segment with get.
    protected boolean enableLeftJoinsForPathsResolutions = true;
    // Only consulted when left joins are enabled; see resolveSubPath.
    protected boolean reuseFetchJoinsForPathsResolutions = true;

    public HibernateReactiveDao(Mutiny.SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    // Prefixes each regex metacharacter with a backslash so the phrase matches literally. For
    // example, a.b becomes a\.b. A null phrase returns null.
    public static String escapeRegexpChars(String phrase) {
        if (phrase == null) {
            return null;
        }
        // Backslashes must be doubled first; otherwise the backslashes inserted by the later
        // replacements would be doubled again.
        phrase = phrase.replace("\\", "\\\\");
        phrase = phrase.replace(".", "\\.");
        phrase = phrase.replace("+", "\\+");
        phrase = phrase.replace("*", "\\*");
        phrase = phrase.replace("?", "\\?");
        phrase = phrase.replace("^", "\\^");
        phrase = phrase.replace("$", "\\$");
        phrase = phrase.replace("(", "\\(");
        phrase = phrase.replace(")", "\\)");
        phrase = phrase.replace("[", "\\[");
        phrase = phrase.replace("]", "\\]");
        phrase = phrase.replace("{", "\\{");
        phrase = phrase.replace("}", "\\}");
        phrase = phrase.replace("|", "\\|");
        return phrase;
    }

    public Mono<Void> ping() {
        // Runs SELECT 1 in a stateless session and fails with QueryTimeoutException if no row
        // arrives within queryTimeout milliseconds. The row is discarded, so the Mono just
        // completes on success.
        return sessionFactory
                .withStatelessSession(s -> s.createNativeQuery("SELECT 1").getSingleResult())
                .ifNoItem().after(Duration.ofMillis(queryTimeout)).failWith(() -> new QueryTimeoutException("query timeout reached"))
                .convert().with(UniReactorConverters.toMono()).then();
    }

    // Navigates each dot-separated segment with get and creates no joins. For example,
    // customer.address.city becomes root.get("customer").get("address").get("city").
    protected <T> Expression<?> resolveFieldWithoutLeftJoin(String propPath, Root<T> root) {
        String[] props = propPath.split("\\.");
        Path<?> result = root;
        for (String prop : props) {
            result = result.get(prop);
        }
        return result;
    }

    protected <T> Expression<?> resolveField(String propPath, Root<T> root) {
        // Resolving a single non-blank path always yields exactly one element.
        return resolveFields(new String[]{propPath}, root).get(0);
    }

    protected <T> List<Expression<?>> resolveFields(String[] propPaths, Root<T> root) {
        return resolvePaths(Arrays.asList(propPaths), root).stream().map(v -> (Expression<?>)v).collect(Collectors.toList());
    }

    // Works recursively on the first path segment. A null or empty list, or one whose entries are
    // all blank, returns the parent alone. Otherwise paths are grouped by their first segment,
    // each group's parent is resolved once, and the remainders are resolved under it. For example,
    // a.x, a.y and b give a → [x, y] and b → [null], which produce a.x, a.y and b with a single
    // join for a. Duplicates collapse, so a and a yield one path, and the result can be shorter
    // than the input.
    protected <T> List<Path<?>> resolvePaths(List<String> paths, Path<T> parent) {
        if (paths == null || paths.isEmpty() || paths.stream().allMatch(Predicate.not(StringUtils::hasText))) {
            List<Path<?>> path = new ArrayList<>();
            path.add(parent);
            return path;
        }
        // Splitting with a limit of 2 keeps the rest of the path as one string for the recursion.
        // The TreeMap orders the output alphabetically by first segment rather than by input
        // order.
        Map<String, List<String>> groupedByCommonPrefix = paths.stream()
           .filter(StringUtils::hasText)
           .map(path -> path.split("\\.", 2))
           .collect(Collectors.groupingBy(
                   p -> p[0],
                   TreeMap::new,
                   Collectors.mapping(p -> p.length > 1 ? p[1] : null, Collectors.toList())));
        return groupedByCommonPrefix.entrySet().stream()
                .map(e -> resolvePaths(e.getValue(), resolveSubPath(e.getKey(), parent)))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    // Resolves one attribute under the parent. Join handling applies only when left joins are
    // enabled and the parent is a from-node (a root or a join). A blank name returns the parent
    // itself, and a name containing a dot fails with IllegalArgumentException.
    protected <T> Path<?> resolveSubPath(String subPath, Path<T> parent) {
        if (!StringUtils.hasText(subPath)) {
            return parent;
        }
        Assert.isTrue(!subPath.contains("."), "attribute can't contain a dot");
        if (enableLeftJoinsForPathsResolutions && parent instanceof AbstractSqmFrom<?, ?> from) {
            if (reuseFetchJoinsForPathsResolutions) {
                // If the parent already inner-fetches this attribute, get is used instead of
                // adding a separate left join next to the existing fetch.
                boolean isInnerFetched = from.getFetches().stream().anyMatch(f -> subPath.equals(f.getAttribute().getName()) &&
                        JoinType.INNER == f.getJoinType());
                if (isInnerFetched) {
                    return parent.get(subPath);
                }
            }
            SqmPathSource<?> subPathSource = from.getReferencedPathSource().getSubPathSource(subPath);
            // Only entity and embeddable attributes are left-joined, so rows whose association is
            // null stay in the result. Basic attributes fall through to get.
            if (subPathSource.getSqmType() instanceof ManagedDomainType<?>) {
                return from.join(subPath, JoinType.LEFT);
            }
        }
        return parent.get(subPath);
    }

    // A null value adds nothing; any other value adds field = value.
    protected void whereEquals(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                               Expression<?> field,
                               Supplier<?> getter) {
        Object filterValue = getter.get();
        if (filterValue != null) {
            predicates.add(cb.equal(field, filterValue));
        }
    }

    // Both sides are upper-cased; the filter value uses Java's toUpperCase with the default
    // locale.
    protected void whereEqualsIgnoreCase(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                         Expression<String> field,
                                         Supplier<String> getter) {
        String filterValue = getter.get();
        if (filterValue != null) {
            predicates.add(cb.equal(cb.upper(field), filterValue.toUpperCase()));
        }
    }

    protected void whereNotEquals(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                  Expression<?> field,
                                  Supplier<?> getter) {
        Object filterValue = getter.get();
        if (filterValue != null) {
            predicates.add(cb.equal(field, filterValue).not());
        }
    }

    // A null collection adds nothing. An empty collection is still passed to IN, unlike in
    // whereNotIn.
    protected <T> void whereIn(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, Expression<T> field,
                               Supplier<Collection<T>> getter) {
        Collection<T> filterValue = getter.get();
        if (filterValue != null) {
            predicates.add(field.in(filterValue));
        }
    }

    protected <T> void whereNotIn(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, Expression<T> field,
                                  Supplier<Collection<T>> getter) {
        Collection<T> filterValue = getter.get();
        if (filterValue != null && !filterValue.isEmpty()) {
            predicates.add(field.in(filterValue).not());
        }
    }

    // The value is used as the LIKE pattern as given, so the caller supplies any % or _ wildcards.
    // The field is cast to a string first so non-text columns can be matched.
    protected void whereLike(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                             Expression<?> field,
                             Supplier<String> getter) {
        String filterValue = getter.get();
        if (filterValue != null) {
            predicates.add(cb.like(field.cast(String.class), filterValue));
        }
    }

    protected void whereNotLike(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                Expression<?> field,
                                Supplier<String> getter) {
        String filterValue = getter.get();
        if (filterValue != null) {
            predicates.add(cb.like(field.cast(String.class), filterValue).not());
        }
    }

    protected void whereNull(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, Expression<?> field) {
        whereNull(predicates, cb, field, () -> true);
    }

    // Handles three states: true adds IS NULL, false adds IS NOT NULL, and null adds nothing. The
    // three-argument overload always passes true.
    protected void whereNull(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, Expression<?> field, Supplier<Boolean> getter) {
        Boolean filterValue = getter.get();
        if (filterValue != null) {
            if (filterValue) {
                predicates.add(cb.isNull(field));
            } else {
                predicates.add(cb.isNotNull(field));
            }
        }
    }

    protected void whereNotNull(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, Expression<?> field) {
        whereNotNull(predicates, cb, field, () -> true);
    }

    // Mirrors whereNull: true adds IS NOT NULL, false adds IS NULL, and null adds nothing.
    protected void whereNotNull(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, Expression<?> field, Supplier<Boolean> getter) {
        Boolean filterValue = getter.get();
        if (filterValue != null) {
            if (filterValue) {
                predicates.add(cb.isNotNull(field));
            } else {
                predicates.add(cb.isNull(field));
            }
        }
    }

    // Includes the start and excludes the end. A range from 10 to 20 gives field >= 10 and field <
    // 20.
    protected <T extends Comparable<? super T>> void whereBetween(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                                                  Expression<T> field,
                                                                  Supplier<DataRange<T>> getter) {
        whereBetween(predicates, cb, field, getter, false, true);
    }

    // Uses the same defaults, so a range from 10 to 20 keeps rows where the field is below 10 or
    // at least 20.
    protected <T extends Comparable<? super T>> void whereNotBetween(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                                                     Expression<T> field,
                                                                     Supplier<DataRange<T>> getter) {
        whereNotBetween(predicates, cb, field, getter, false, true);
    }

    protected <T extends Comparable<? super T>> void whereBetween(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                                                  Expression<T> field,
                                                                  Supplier<DataRange<T>> getter,
                                                                  boolean startRangeOpen, boolean endRangeOpen) {
        DataRange<T> range = getter.get();
        // A null range becomes two suppliers of null, so nothing is added.
        whereBetween(predicates, cb, field,
                range != null ? range::getFrom : () -> null,
                range != null ? range::getTo : () -> null,
                startRangeOpen, endRangeOpen);
    }

    protected <T extends Comparable<? super T>> void whereNotBetween(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                                                     Expression<T> field,
                                                                     Supplier<DataRange<T>> getter,
                                                                     boolean startRangeOpen, boolean endRangeOpen) {
        DataRange<T> range = getter.get();
        whereNotBetween(predicates, cb, field,
                range != null ? range::getFrom : () -> null,
                range != null ? range::getTo : () -> null,
                startRangeOpen, endRangeOpen);
    }

    // Each bound is checked on its own, so a range with only from or only to gives a one-sided
    // condition. Both bounds go into the list as separate entries. Each supplier is called once
    // for the test and again for the value, so it must return the same value each time.
    protected <T extends Comparable<? super T>> void whereBetween(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                                                  Expression<T> field,
                                                                  Supplier<T> fromGetter,
                                                                  Supplier<T> toGetter,
                                                                  boolean startRangeOpen, boolean endRangeOpen) {
        if (fromGetter.get() != null) {
            predicates.add(startRangeOpen ?
                    cb.greaterThan(field, fromGetter.get()) :
                    cb.greaterThanOrEqualTo(field, fromGetter.get()));
        }
        if (toGetter.get() != null) {
            predicates.add(endRangeOpen ?
                    cb.lessThan(field, toGetter.get()) :
                    cb.lessThanOrEqualTo(field, toGetter.get()));
        }
    }

    // With from 10, to 20 and the default flags, this gives NOT(field >= 10) OR NOT(field < 20),
    // that is, field < 10 OR field >= 20. With only one bound, the OR has a single negation; with
    // neither bound, nothing is added.
    protected <T extends Comparable<? super T>> void whereNotBetween(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb,
                                                                     Expression<T> field,
                                                                     Supplier<T> fromGetter,
                                                                     Supplier<T> toGetter,
                                                                     boolean startRangeOpen, boolean endRangeOpen) {
        // Each bound is negated on its own and the negations are joined by OR, so with both bounds
        // set the field lies below from or above to, outside the range.
        List<jakarta.persistence.criteria.Predicate> outside = new ArrayList<>();
        if (fromGetter.get() != null) {
            outside.add(startRangeOpen ?
                    cb.greaterThan(field, fromGetter.get()).not() :
                    cb.greaterThanOrEqualTo(field, fromGetter.get()).not());
        }
        if (toGetter.get() != null) {
            outside.add(endRangeOpen ?
                    cb.lessThan(field, toGetter.get()).not() :
                    cb.lessThanOrEqualTo(field, toGetter.get()).not());
        }
        if (!outside.isEmpty()) {
            predicates.add(cb.or(outside.toArray(new jakarta.persistence.criteria.Predicate[0])));
        }
    }

    protected <T> void whereKeyword(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, String[] searchFields, Root<T> root,
                                    Supplier<String> getter) {
        whereKeyword(predicates, cb, resolveFields(searchFields, root), getter);
    }

    // A null keyword adds nothing. Each field is cast to a string, lower-cased and matched by LIKE
    // against the converted keyword using backslash as the escape character, and the matches are
    // OR-ed. An empty field list gives an OR of zero predicates, which is false.
    protected void whereKeyword(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, List<Expression<?>> fields,
                                Supplier<String> getter) {
        String filterValue = getter.get();
        if (filterValue != null) {
            String exp = keywordAsLikeExpression(filterValue);
            LOG.debug("[{}] Keyword as like expression: {}", this.getClass().getSimpleName(), exp);
            List<jakarta.persistence.criteria.Predicate> restrictions = new ArrayList<>();
            for (Expression<?> field : fields) {
                restrictions.add(cb.like(cb.lower(field.cast(String.class)), exp, '\\'));
            }
            predicates.add(cb.or(restrictions.toArray(new jakarta.persistence.criteria.Predicate[0])));
        }
    }

    // Turns a keyword with '*' wildcards into a lower-case LIKE pattern escaped with '\'
    protected String keywordAsLikeExpression(String keyword) {
        // Lower-casing here matches the lower() applied to each field. For example, Foo*50%
        // becomes foo%50\%. An underscore is left as is, so it still matches any single character.
        String exp = keyword.toLowerCase();
        // Doubling backslashes first keeps the escapes added for % from being doubled.
        // quoteReplacement stops the replacement string's backslashes from being read as group
        // references.
        exp = exp.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
        exp = exp.replaceAll("%", Matcher.quoteReplacement("\\%"));
        // No wildcards are added at the ends, so a keyword without * must match the whole value:
        // foo matches only foo, while foo* matches any value starting with foo.
        exp = exp.replaceAll("\\*", "%");
        return exp;
    }

    protected <T> void whereKeywordRegexp(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, String[] searchFields, Root<T> root,
                                          Supplier<String> getter) {
        whereKeywordRegexp(predicates, cb, resolveFields(searchFields, root), getter);
    }

    // The keyword is passed unchanged to the function registered as regexp, so regex
    // metacharacters keep their meaning; escapeRegexpChars can make them literal. Matches across
    // fields are OR-ed, and a null keyword adds nothing.
    protected void whereKeywordRegexp(List<jakarta.persistence.criteria.Predicate> predicates, CriteriaBuilder cb, List<Expression<?>> fields,
                                      Supplier<String> getter) {
        String filterValue = getter.get();
        if (filterValue != null) {
            LOG.debug("[{}] Keyword as regexp expression: {}", this.getClass().getSimpleName(), filterValue);
            List<jakarta.persistence.criteria.Predicate> restrictions = new ArrayList<>();
            for (Expression<?> field : fields) {
                restrictions.add(cb.isTrue(cb.function("regexp", Boolean.class, field.cast(String.class), cb.literal(filterValue))));
            }
            predicates.add(cb.or(restrictions.toArray(new jakarta.persistence.criteria.Predicate[0])));
        }
    }

    public boolean isAppendOrderByPK() {
        return appendOrderByPK;
    }

    public void setAppendOrderByPK(boolean appendOrderByPK) {
        this.appendOrderByPK = appendOrderByPK;
    }

    // These flags are read on each resolveSubPath call, so a change affects only queries built
    // afterwards.
    public boolean isEnableLeftJoinsForPathsResolutions() {
        return enableLeftJoinsForPathsResolutions;
    }

    public void setEnableLeftJoinsForPathsResolutions(boolean enableLeftJoinsForPathsResolutions) {
        this.enableLeftJoinsForPathsResolutions = enableLeftJoinsForPathsResolutions;
    }

    public boolean isReuseFetchJoinsForPathsResolutions() {
        return reuseFetchJoinsForPathsResolutions;
    }

    public void setReuseFetchJoinsForPathsResolutions(boolean reuseFetchJoinsForPathsResolutions) {
        this.reuseFetchJoinsForPathsResolutions = reuseFetchJoinsForPathsResolutions;
    }

}
