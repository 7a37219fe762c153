package inc.yukawa.chain.base.core.domain.info;

/**
 * Describes a host of a store.
 */
public class HostStoreInfo {
}
