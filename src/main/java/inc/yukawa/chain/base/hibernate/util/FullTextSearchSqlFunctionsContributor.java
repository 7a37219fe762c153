/*
 * Registers extra query functions with Hibernate so that queries can use PostgreSQL
 * regular-expression matching, full-text search and ranking, and ceil. Each function is added to
 * the function registry by name, with a declared result type where one is given.
 */
package inc.yukawa.chain.base.hibernate.util;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.boot.model.FunctionContributor;
import org.hibernate.type.BasicType;
import org.hibernate.type.StandardBasicTypes;

public class FullTextSearchSqlFunctionsContributor implements FunctionContributor {
    public static final String FTS = "fts";
    public static final String WEBSEARCH_TO_TSQUERY = "websearch_to_tsquery";
    public static final String TS_RANK_CD = "ts_rank_cd";
    public static final String REGEXP = "regexp";
    public static final String CEIL = "ceil";

    @Override
    public void contributeFunctions(FunctionContributions functionContributions) {
        BasicType<Double> doubleType = functionContributions.getTypeConfiguration().getBasicTypeRegistry().resolve(StandardBasicTypes.DOUBLE);
        BasicType<Boolean> booleanType = functionContributions.getTypeConfiguration().getBasicTypeRegistry().resolve(StandardBasicTypes.BOOLEAN);
        // "?1 ~* ?2" is PostgreSQL's case-insensitive regex match and "?1 @@ ?2" its text-search
        // match, so these two render as infix operators with boolean results, not as function
        // calls.
        functionContributions.getFunctionRegistry().registerPattern(REGEXP, "?1 ~* ?2", booleanType);
        functionContributions.getFunctionRegistry().registerPattern(FTS, "?1 @@ ?2", booleanType);
        // websearch_to_tsquery is registered with no return type, while ts_rank_cd and ceil are
        // declared to return double.
        functionContributions.getFunctionRegistry().registerNamed(WEBSEARCH_TO_TSQUERY);
        functionContributions.getFunctionRegistry().registerNamed(TS_RANK_CD, doubleType);
        functionContributions.getFunctionRegistry().registerNamed(CEIL, doubleType);
    }
}
