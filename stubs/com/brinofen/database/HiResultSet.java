package com.brinofen.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's HiResultSet: rows and columns counted from 0.
 */
public class HiResultSet {
	private final List<Map<String, String>> rows;

	HiResultSet(List<Map<String, String>> rows) {
		this.rows = rows;
	}

	public int size() {
		return rows.size();
	}

	public String getValue(int row, int col) {
		return new ArrayList<>(rows.get(row).values()).get(col);
	}
}
