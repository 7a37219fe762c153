/*
 * Extends the PostgreSQL 10 Hibernate dialect so queries can call case-insensitive regex matching,
 * full-text matching, web-search query parsing, cover-density ranking and ceil by the names below.
 */
package inc.yukawa.chain.base.hibernate.util;

import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.DoubleType;
import org.hibernate.type.StandardBasicTypes;

public class ExtendedPostgreSQL95Dialect extends PostgreSQL10Dialect {
	public static final String FTS = "fts";
	public static final String WEBSEARCH_TO_TSQUERY = "websearch_to_tsquery";
	public static final String TS_RANK_CD = "ts_rank_cd";
	public static final String REGEXP = "regexp";

	public ExtendedPostgreSQL95Dialect() {
		// The parent registers its functions first, so a name registered again afterwards, such as
		// ceil, replaces the parent's entry.
		super();
		// case-insensitive regular expression match
		registerFunction(REGEXP, new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "?1 ~* ?2"));
		// full text search match of a tsvector against a tsquery
		registerFunction(FTS, new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "?1 @@ ?2"));
		registerFunction(WEBSEARCH_TO_TSQUERY, new StandardSQLFunction(WEBSEARCH_TO_TSQUERY));
		// Declaring the rank as double lets queries order or compare by it numerically.
		registerFunction(TS_RANK_CD, new StandardSQLFunction(TS_RANK_CD, DoubleType.INSTANCE));
		registerFunction("ceil", new StandardSQLFunction("ceil", DoubleType.INSTANCE));
		
	}
}
