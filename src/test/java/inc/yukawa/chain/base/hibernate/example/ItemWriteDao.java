/*
 * Item writes, adding the single-statement atomic merge that updates name and amount by id.
 */
package inc.yukawa.chain.base.hibernate.example;

import inc.yukawa.chain.base.hibernate.repo.HibernateReactiveWriteDao;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.criteria.Root;

import org.hibernate.reactive.mutiny.Mutiny;

public class ItemWriteDao extends HibernateReactiveWriteDao<Long, Item> {

    public ItemWriteDao(Mutiny.SessionFactory sessionFactory) {
        super(sessionFactory);
    }

    @Override
    protected void applyAtomicMergeCriteria(Item item, CriteriaUpdate<Item> update, Root<Item> root, CriteriaBuilder cb) {
        // The write test expects a null value to leave the stored column unchanged.
        setIfNotNull(update, root.getModel().getSingularAttribute("name", String.class), item::getName);
        setIfNotNull(update, root.getModel().getSingularAttribute("amount", Integer.class), item::getAmount);
        // Limits the update to one item, so the returned row count is expected to be 1.
        update.where(cb.equal(root.get("id"), item.getId()));
    }
}
