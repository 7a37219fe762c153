/*
 * Item reads on top of the full-text search DAO. The filter decides which fetch joins and WHERE
 * predicates go into the criteria query. withPredicates passes each filter field to a helper
 * through a getter reference and returns the collected list.
 */
package inc.yukawa.chain.base.hibernate.example;

import inc.yukawa.chain.base.hibernate.repo.FullTextSearchHibernateReactiveReadDao;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.reactive.mutiny.Mutiny;

public class ItemReadDao extends FullTextSearchHibernateReactiveReadDao<Long, Item, ItemFilter> {

    public ItemReadDao(Mutiny.SessionFactory sessionFactory) {
        super(sessionFactory);
    }

    @Override
    protected void withFetch(CriteriaQuery<?> query, Root<Item> root, ItemFilter filter) {
        // A left fetch join, so items with no tags are still returned. The extra joined rows this
        // produces are the case the paging test covers.
        if (filter.isFetchTags()) {
            root.fetch("tags", JoinType.LEFT);
        }
    }

    @Override
    protected List<Predicate> withPredicates(ItemFilter filter, Root<Item> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        whereKeyword(predicates, cb, new String[]{"name"}, root, filter::getName);
        whereKeywordRegexp(predicates, cb, new String[]{"name"}, root, filter::getNameRegexp);
        whereBetween(predicates, cb, root.get("amount"), filter::getAmount);
        whereNotBetween(predicates, cb, root.get("amount"), filter::getAmountOutside);
        whereNull(predicates, cb, root.get("amount"), filter::getAmountNull);
        // resolveField follows the dotted path through the parent relation to its name.
        whereEquals(predicates, cb, resolveField("parent.name", root), filter::getParentName);
        whereNotIn(predicates, cb, root.get("id"), filter::getExcludedIds);
        // The filter's keyword is searched in the generated tsv column, using the DAO's
        // ftsConfiguration.
        whereFullTextSearch(predicates, cb, "tsv", root, filter::getKeyword, ftsConfiguration);
        return predicates;
    }
}
