package inc.yukawa.chain.base.core.domain.change;

/**
 * An entity that stores who changed it last and when.
 */
public interface Changed {

    /**
     * Only a setter: the change stamp is written through this interface, not read.
     */
    void setChange(Change change);
}
