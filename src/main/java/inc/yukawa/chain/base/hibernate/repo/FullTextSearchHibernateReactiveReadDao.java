/*
 * Adds full-text search to a reactive read DAO, using the database functions websearch_to_tsquery
 * and ts_rank_cd plus a function registered under the name fts. Every whereFullTextSearch overload
 * resolves its field names or expressions and passes them to the list form. The list form adds one
 * OR-ed predicate to the caller's predicate list. For ordering, a property written as match_rank@
 * followed by a path ranks rows by how well that field matches the filter keyword. Any other order
 * property resolves to the plain field. The ftsConfiguration and rankNormalization fields affect
 * only ranking, because the where methods take their configuration as an argument.
 */
package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.entity.Keyed;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.hibernate.reactive.mutiny.Mutiny;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;

@SuppressWarnings({"java:S119", "unchecked", "java:S112"})
public abstract class FullTextSearchHibernateReactiveReadDao<K, E extends Keyed<K>, F extends EntityFilter> extends HibernateReactiveReadDao<K, E, F> {

    private static final Logger LOG = LoggerFactory.getLogger(FullTextSearchHibernateReactiveReadDao.class);

    public static final String MATCH_RANK_PREFIX = "match_rank@";

    // Text-search configuration used when ranking. Setting it to null makes websearch_to_tsquery
    // get the search text alone.
    protected String ftsConfiguration = "english";
    // Passed as the third, literal argument of ts_rank_cd.
    protected Integer rankNormalization = 0;

    public FullTextSearchHibernateReactiveReadDao(Mutiny.SessionFactory sessionFactory) {
        super(sessionFactory);
        // Reads K and E from the type arguments that the concrete subclass gives this class. For
        // example, a subclass of FullTextSearchHibernateReactiveReadDao<Long, Order, OrderFilter>
        // gets Long and Order.
        keyClass = (Class<K>) ResolvableType.forInstance(this).as(FullTextSearchHibernateReactiveReadDao.class).getGeneric(0).toClass();
        entityClass = (Class<E>) ResolvableType.forInstance(this).as(FullTextSearchHibernateReactiveReadDao.class).getGeneric(1).getRawClass();
    }

    public FullTextSearchHibernateReactiveReadDao(Mutiny.SessionFactory sessionFactory, String loadGraphName) {
        this(sessionFactory);
        // Delegates first, so the generic types are resolved before the load graph name is stored.
        this.loadGraphName = loadGraphName;
    }

    public void setFtsConfiguration(String ftsConfiguration) {
        this.ftsConfiguration = ftsConfiguration;
    }

    public void setRankNormalization(Integer rankNormalization) {
        this.rankNormalization = rankNormalization;
    }

    protected <T> void whereFullTextSearch(List<Predicate> predicates, CriteriaBuilder cb,
                                           String tsVectorField, Root<T> root,
                                           Supplier<String> searchTextGetter, String ftsConfiguration) {
        whereFullTextSearch(predicates, cb, resolveField(tsVectorField, root), searchTextGetter, ftsConfiguration);
    }

    protected <T> void whereFullTextSearch(List<Predicate> predicates, CriteriaBuilder cb,
                                           Expression<?> tsVectorField,
                                           Supplier<String> searchTextGetter, String ftsConfiguration) {
        whereFullTextSearch(predicates, cb, Collections.singletonList(tsVectorField), searchTextGetter, ftsConfiguration);
    }

    protected <T> void whereFullTextSearch(List<Predicate> predicates, CriteriaBuilder cb, String[] tsVectorFields,
                                           Root<T> root, Supplier<String> searchTextGetter, String ftsConfiguration) {
        whereFullTextSearch(predicates, cb, resolveFields(tsVectorFields, root), searchTextGetter, ftsConfiguration);
    }

    // A null search text adds nothing. Otherwise each field gets its own fts test and the tests
    // are OR-ed, so a row matches when any field matches. An empty field list gives an OR of zero
    // predicates, which JPA defines as false, so no row matches.
    protected void whereFullTextSearch(List<Predicate> predicates, CriteriaBuilder cb, List<Expression<?>> tsVectorFields,
                                       Supplier<String> searchTextGetter, String ftsConfiguration) {
        String searchText = searchTextGetter.get();
        if (searchText != null) {
            // searchExpression returns the text unchanged here; subclasses can rewrite it before
            // it reaches websearch_to_tsquery.
            String searchExpression = searchExpression(searchText);
            List<Predicate> restrictions = new ArrayList<>();
            for (Expression<?> tsVectorField : tsVectorFields) {
                // isTrue turns the Boolean function result into a Predicate that the OR can
                // combine.
                restrictions.add(cb.isTrue(fullTextSearch(cb, tsVectorField, ftsConfiguration, searchExpression)));
            }
            predicates.add(cb.or(restrictions.toArray(new Predicate[0])));
        }
    }

    protected Expression<Boolean> fullTextSearch(CriteriaBuilder cb, Expression<?> tsVectorField,
                                                 String ftsConfiguration, String searchExpression) {
        // Calls fts with the field and the parsed query. The SQL this produces is whatever the
        // dialect registers under that name.
        return cb.function("fts", Boolean.class,
                tsVectorField, websearchToTsQuery(cb, ftsConfiguration, searchExpression));
    }

    protected Expression<Object> websearchToTsQuery(CriteriaBuilder cb, String ftsConfiguration, String exp) {
        // With no configuration, the single-argument form is used, so the database's default
        // text-search configuration applies.
        if (ftsConfiguration == null) {
            return cb.function("websearch_to_tsquery", Object.class, cb.literal(exp));
        }
        return cb.function("websearch_to_tsquery", Object.class, cb.literal(ftsConfiguration), cb.literal(exp));
    }

    protected String searchExpression(String searchText) {
        return searchText;
    }

    @Override
    protected <T> Expression<?> orderByExpression(String p, Root<T> root, CriteriaBuilder cb,
                                                  CriteriaQuery<?> query, F filter, boolean withoutLeftJoins) {
        // For example, match_rank@title with the default fields becomes ts_rank_cd(title,
        // websearch_to_tsquery('english', keyword), 0). The query text comes from
        // filter.getKeyword(), not from the supplier that the where methods use.
        if (p.startsWith(MATCH_RANK_PREFIX)) {
            // Everything after the prefix is a dotted property path, resolved the same way as a
            // normal order property.
            String prop = p.substring(MATCH_RANK_PREFIX.length());
            return cb.function("ts_rank_cd", Double.class,
                    withoutLeftJoins ? resolveFieldWithoutLeftJoin(prop, root) : resolveField(prop, root),
                    websearchToTsQuery(cb, ftsConfiguration, searchExpression(filter.getKeyword())),
                    cb.literal(rankNormalization));
        }
        // withoutLeftJoins chooses plain attribute navigation instead of the join-creating
        // resolution.
        return withoutLeftJoins ? resolveFieldWithoutLeftJoin(p, root) : resolveField(p, root);
    }

}
