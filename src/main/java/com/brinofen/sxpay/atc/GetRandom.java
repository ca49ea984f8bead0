/*
 * Picks one row from a configured query by weighted random choice and writes its fields into the
 * message body. execute runs the SQL named by the SqlCmd alias and reads each row as id, weight,
 * level and rule number. It then hands the columns to process, which draws among the rows that
 * share the first row's level.
 */
package com.brinofen.sxpay.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.atc.common.HiDbtSqlHelper;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.database.HiResultSet;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class GetRandom {
	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		Logger log = HiLog.getLogger(msg);

		String etfName = HiArgUtils.getStringNotNull(argsMap, "DestName");
		String alias = HiArgUtils.getStringNotNull(argsMap, "SqlCmd");

		String sql = HiDbtSqlHelper.getDynSentence(ctx, alias);
		if (log.isInfoEnabled()) {
			log.info(new StringBuilder("GetRandom sql1[").append(sql).append("]").toString());
		}
		String strFields = (String) ctx.getProperty("FIELDS." + alias);
		if (log.isInfoEnabled()) {
			log.info(new StringBuilder("GetRandom FIELDS[").append(strFields).append("]").toString());
		}
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

		HiResultSet results = dbUtil.execQuerySQL(sql);
		// An empty result is raised as error 220026 rather than leaving the target node unset.
		if (results == null || results.size() == 0) {
			throw new HiException("220026", "缺省值丢失");
		}
		// 权重
		String[] ids = new String[results.size()];
		int[] lvl = new int[results.size()];
		int[] rates = new int[results.size()];
		String[] rulno = new String[results.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = results.getValue(i, 0);
			// A non-numeric weight or level throws NumberFormatException here, outside the try
			// below, so it is not wrapped in HiException.
			rates[i] = Integer.valueOf(results.getValue(i, 1));
			lvl[i] = Integer.valueOf(results.getValue(i, 2));
			rulno[i] = results.getValue(i, 3);
		}

		// 生成随机数
		try {
			String[] rulinf = process(ids, rates, lvl, rulno);
			root.setGrandChildNode(etfName, rulinf[0]);
			root.setGrandChildNode("WEIGHT", rulinf[1]);
			root.setGrandChildNode("RUL_LVL", rulinf[2]);
			root.setGrandChildNode("RUL_NO", rulinf[3]);
		} catch (Exception ex) {
			throw new HiException(ex);
		}
		return 0;
	}

	private String[] process(String[] columns, int[] rates, int[] lvl,
			String[] rulno) throws Exception {
		int sum = 0;
		String[] rulinf = new String[4];
		// Only rows whose level equals the first row's level take part, and the rest count for
		// nothing whatever their weight.
		int max_lvl = lvl[0];
		for (int i = 0; i < rates.length; i++) {
			if (lvl[i] == max_lvl)
				sum += rates[i];
		}

		// rand lies in 0 to sum-1, and the second loop picks the first eligible row whose running
		// total exceeds it. With main's data, A, B and C share level 1 (sum 100) and D is skipped,
		// so rand 0-59 gives A, 60-69 gives B and 70-99 gives C.
		int rand = (int) (Math.random() * sum);

		sum = 0;
		int i = 0;
		for (i = 0; i < rates.length; i++) {
			if (lvl[i] == max_lvl) {
				sum += rates[i];
				if (sum > rand) {
					break;
				}
			}
		}
		// If the eligible weights sum to zero, no row passes the check, i ends at rates.length and
		// this access throws.
		rulinf[0] = columns[i];
		rulinf[1] = String.valueOf(rates[i]);
		rulinf[2] = String.valueOf(lvl[i]);
		rulinf[3] = rulno[i];
		return rulinf;
	}

	public static void main(String[] args) throws Exception {
		String[] cols = { "A", "B", "C", "D" };
		int[] rates = { 60, 10, 30, 2000000 };
		int[] lvl = { 1, 1, 1, 2 };
		String[] rulno = { "NN", "DB", "jjc", "BOC" };

		for (int i = 0; i < 10; i++) {
			String[] tmp = new GetRandom().process(cols, rates, lvl, rulno);
			System.out.println(tmp[0] + "|" + tmp[1] + "|" + tmp[2] + "|"
					+ tmp[3]);
		}
	}
}
