package inc.yukawa.chain.base.core.domain.change;

/**
 * An entity that stores who created it and when.
 */
public interface Created {

    /**
     * Has a getter as well as a setter, unlike Changed.
     */
    Change getCreated();

    void setCreated(Change created);
}
