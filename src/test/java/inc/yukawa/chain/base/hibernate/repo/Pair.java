/*
 * Entity with a two-part key made of a number and a text, mapped through the Key id class. key()
 * builds a new Key from both fields on each call.
 */
package inc.yukawa.chain.base.hibernate.repo;

import inc.yukawa.chain.base.core.domain.entity.Keyed;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entity with a composite key of a number and a text.
 */
@Entity
@IdClass(Pair.Key.class)
@NoArgsConstructor
@AllArgsConstructor
public class Pair implements Keyed<Pair.Key> {

    @Id
    private Integer number;
    @Id
    private String text;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private Integer number;
        private String text;
    }

    @Override
    public Key key() {
        return new Key(number, text);
    }
}
