/*
 * Builds one MyBatis SqlSessionFactory from mybatis-config.xml on the first getInstance call and
 * opens sessions from it.
 */
package com.caltalix.sdk.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * One SqlSessionFactory built from mybatis-config.xml; each session it opens has no auto-commit.
 */
public class DBUtil {
	private static DBUtil instance;
	private final SqlSessionFactory sqlSessionFactory;

	private DBUtil() throws IOException {
		try (InputStream in = Resources.getResourceAsStream("mybatis-config.xml")) {
			sqlSessionFactory = new SqlSessionFactoryBuilder().build(in);
		}
	}

	/**
	 * Synchronized so that threads racing on first use build the factory only once. If the read
	 * fails, instance stays null and the next call tries again.
	 */
	public static synchronized DBUtil getInstance() throws IOException {
		if (instance == null) {
			instance = new DBUtil();
		}
		return instance;
	}

	public SqlSession getSession() {
		// Callers must commit and close each session themselves.
		return sqlSessionFactory.openSession(false);
	}
}
