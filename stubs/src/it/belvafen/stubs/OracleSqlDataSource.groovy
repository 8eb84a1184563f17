/*
 * Stand-in for the Oracle JDBC driver's call syntax, over the PostgreSQL database stand-in
 * (stubs/db/as4-stand-in.sql). The program's DataSource is this wrapper, made transaction aware
 * so that groovy Sql on it joins the Hibernate transaction. Each prepareCall of the services'
 * SQL as written, "{? = call pkg.f(...)}", "{call pkg.p(...)}" or "BEGIN pkg.p(...); END;", runs
 * as "select * from pkg.f(...)": sysdate reads localtimestamp, out parameters inside the list are
 * INOUT parameters of the function, and a registered CLOB or cursor comes back as one. A call
 * runs in a savepoint, so a refused call leaves the transaction usable, and an "ORA-20xxx: ..."
 * error raised by a routine comes back as an SQLException whose error code is 20xxx.
 */
package it.belvafen.stubs

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.CallableStatement
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Savepoint
import java.sql.Timestamp
import java.sql.Types
import java.util.regex.Matcher

import javax.sql.DataSource
import javax.sql.rowset.serial.SerialClob

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jdbc.datasource.DelegatingDataSource
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy

class OracleSqlDataSource extends DelegatingDataSource {

	OracleSqlDataSource(DataSource target) {
		super(target)
	}

	@Override
	Connection getConnection() throws SQLException {
		Connection connection = super.getConnection()
		(Connection) Proxy.newProxyInstance(getClass().classLoader, [Connection] as Class[], { proxy, Method method, Object[] args ->
			method.name == 'prepareCall' ? new OracleCall(connection, args[0] as String).statement() : forward(method, connection, args)
		} as InvocationHandler)
	}

	static Object forward(Method method, Object target, Object[] args) {
		try {
			method.invoke(target, args)
		} catch (InvocationTargetException e) {
			throw e.cause
		}
	}

	@Configuration
	static class Settings {

		@Bean
		DataSource dataSource(DataSourceProperties properties) {
			new TransactionAwareDataSourceProxy(new OracleSqlDataSource(properties.initializeDataSourceBuilder().build()))
		}
	}

	static class OracleCall {

		final Connection connection
		final boolean function
		final String select
		final Map<Integer, Object> values = [:]
		final SortedMap<Integer, Integer> outTypes = new TreeMap<>()
		final Map<Integer, Object> results = [:]
		PreparedStatement prepared
		boolean lastNull

		OracleCall(Connection connection, String sql) {
			Matcher call = sql =~ /(?is)^\s*(?:\{\s*(\?\s*=\s*)?call\s+|BEGIN\s+)(.*?)(?:}|;\s*END;)\s*$/
			if (!call.matches()) {
				throw new SQLException("Not a call: " + sql)
			}
			this.connection = connection
			function = call.group(1) != null
			select = 'select * from ' + call.group(2).replaceAll(/(?i)\bsysdate\b/, 'localtimestamp')
		}

		CallableStatement statement() {
			(CallableStatement) Proxy.newProxyInstance(getClass().classLoader, [CallableStatement] as Class[], { proxy, Method method, Object[] args ->
				String name = method.name
				if (name == 'registerOutParameter') {
					outTypes[args[0] as Integer] = args[1] as Integer
				} else if (name.startsWith('set') && args?.length >= 2 && args[0] instanceof Integer) {
					values[args[0] as Integer] = name == 'setNull' ? null : args[1]
				} else if (name.startsWith('execute')) {
					execute()
					return name == 'executeUpdate' ? 0 : name == 'execute' ? false : null
				} else if (name.startsWith('get') && args?.length == 1 && args[0] instanceof Integer) {
					Object value = results[args[0] as Integer]
					lastNull = value == null
					return value == null || name == 'getObject' ? value : value.asType(method.returnType)
				} else if (name == 'wasNull') {
					return lastNull
				} else if (name == 'close') {
					prepared?.close()
				} else if (name == 'getConnection') {
					return connection
				} else if (name == 'getUpdateCount') {
					return -1
				}
				method.returnType == boolean ? false : null
			} as InvocationHandler)
		}

		void execute() {
			int offset = function ? 1 : 0
			int last = ((values.keySet() + outTypes.keySet()) as List).max() ?: 0
			Savepoint savepoint = connection.autoCommit ? null : connection.setSavepoint()
			try {
				prepared = connection.prepareStatement(select)
				(1 + offset..last).each { int i ->
					Object value = values[i] instanceof GString ? values[i].toString() : values[i]
					if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
						value = new Timestamp(value.time)
					}
					value == null ? prepared.setNull(i - offset, Types.NULL) : prepared.setObject(i - offset, value)
				}
				ResultSet row = prepared.executeQuery()
				row.next()
				outTypes.keySet().eachWithIndex { Integer index, int column ->
					results[index] = convert(row.getObject(column + 1), outTypes[index])
				}
			} catch (SQLException e) {
				if (savepoint != null) {
					connection.rollback(savepoint)
				}
				Matcher oracle = e.message =~ /ORA-(\d+):[^\n]*/
				throw oracle.find() ? new SQLException(oracle.group(), e.SQLState, oracle.group(1) as int, e) : e
			}
			if (savepoint != null) {
				connection.releaseSavepoint(savepoint)
			}
		}

		static Object convert(Object value, int type) {
			if (value == null) {
				return null
			}
			switch (type) {
				case Types.CLOB: return new SerialClob(value.toString().toCharArray())
				case Types.NUMERIC: return value as BigDecimal
				case Types.INTEGER: return value as Integer
			}
			value
		}
	}
}
