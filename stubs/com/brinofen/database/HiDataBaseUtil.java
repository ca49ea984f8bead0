package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's HiDataBaseUtil over plain JDBC. The connection comes from the
 * system properties hi.db.url, hi.db.user and hi.db.password.
 */
public class HiDataBaseUtil {

	public HiResultSet execQuerySQL(String sql) throws HiException {
		return new HiResultSet(execQueryBind(sql, new String[0]));
	}

	public List<Map<String, String>> execQueryBind(String sql, String[] args) throws HiException {
		try (Connection conn = DriverManager.getConnection(System.getProperty("hi.db.url"),
				System.getProperty("hi.db.user", ""), System.getProperty("hi.db.password", ""));
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				stmt.setString(i + 1, args[i]);
			}
			List<Map<String, String>> rows = new ArrayList<>();
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new HiException(e);
		}
	}
}
