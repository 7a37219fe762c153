/*
 * Sort direction for a filter's ordering, either ascending or descending.
 */
package inc.yukawa.chain.base.core.filter;

public enum OrderDir {
    ASC,
    DESC
}
