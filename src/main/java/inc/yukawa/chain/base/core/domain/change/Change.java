/*
 * Embeddable value that pairs the id of the user who made a change with its date, using Lombok
 * accessors and constructors.
 */
package inc.yukawa.chain.base.core.domain.change;

import jakarta.persistence.Embeddable;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who changed an entity and when.
 */
@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class Change {

    private String userId;
    private Date date;
}
