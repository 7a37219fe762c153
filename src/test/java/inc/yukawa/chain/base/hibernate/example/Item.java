/*
 * JPA entity used by the example and the tests. It has a sequence-generated Long id that key()
 * returns, a name, an amount, an eagerly loaded list of tags, an optional parent item, created and
 * changed stamps, and a tsv column the database computes from the name.
 */
package inc.yukawa.chain.base.hibernate.example;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.Keyed;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An item with tags, an optional parent and a generated full-text search vector of its name.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "parent")
public class Item implements Keyed<Long>, Created, Changed {

    /**
     * allocationSize 1 makes each id come from its own item_seq value, the sequence
     * HibernateSequenceReadDao reads.
     */
    @Id
    @GeneratedValue(generator = "item_seq")
    @SequenceGenerator(name = "item_seq", allocationSize = 1)
    private Long id;
    private String name;
    private Integer amount;
    @ElementCollection(fetch = FetchType.EAGER)
    private List<String> tags;
    /**
     * Excluded from toString, so printing an item does not also print its parent chain.
     */
    @ManyToOne
    private Item parent;
    private Change created;
    private Change change;
    /**
     * Never written by Hibernate: PostgreSQL fills this stored tsvector from the name, using an
     * empty string when the name is null.
     */
    @Column(insertable = false, updatable = false,
            columnDefinition = "tsvector generated always as (to_tsvector('english', coalesce(name, ''))) stored")
    private String tsv;

    public Item(String name, Integer amount, List<String> tags) {
        this.name = name;
        this.amount = amount;
        this.tags = tags;
    }

    @Override
    public Long key() {
        return id;
    }
}
