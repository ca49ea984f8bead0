package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiContext;

/**
 * Stand-in for the platform's HiDbtSqlHelper: the SQL sentence of an alias is the context
 * property SQL.&lt;alias&gt;.
 */
public class HiDbtSqlHelper {

	public static String getDynSentence(HiContext ctx, String alias) throws HiException {
		String sql = ctx.getStrProp("SQL." + alias);
		if (sql == null) {
			throw new HiException("SQLERR", "no SQL sentence for " + alias);
		}
		return sql;
	}
}
