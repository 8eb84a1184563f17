/*
 * Stand-in for GORM's static API on the JPA entities. GORM for Hibernate 5 adds its static methods
 * through a trait that Java classes cannot take, so this gives every mapped entity the forms that
 * the program calls: list, count, get, the dynamic finders (findBy, findAllBy, with Like,
 * GreaterThan and And), executeQuery and createCriteria, on Hibernate's Criteria and HQL, in the
 * caller's transaction or in a new one.
 */
package it.belvafen.stubs

import org.hibernate.Criteria
import org.hibernate.FetchMode
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.criterion.Junction
import org.hibernate.criterion.Order
import org.hibernate.criterion.Projections
import org.hibernate.criterion.Restrictions
import org.hibernate.query.Query
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

@Component
class GormStaticApi {

	GormStaticApi(SessionFactory sessionFactory, PlatformTransactionManager transactionManager) {
		TransactionTemplate transaction = new TransactionTemplate(transactionManager)
		sessionFactory.metamodel.entities*.javaType.each { Class entity ->
			Closure inSession = { Closure work -> transaction.execute { work(sessionFactory.currentSession) } }
			entity.metaClass.static.methodMissing = { String name, Object args ->
				new StaticCall(entity, sessionFactory, inSession).invoke(name, args as Object[])
			}
		}
	}

	private static class StaticCall {

		final Class entity
		final SessionFactory sessionFactory
		final Closure inSession

		StaticCall(Class entity, SessionFactory sessionFactory, Closure inSession) {
			this.entity = entity
			this.sessionFactory = sessionFactory
			this.inSession = inSession
		}

		Object invoke(String name, Object[] args) {
			switch (name) {
				case 'list': return inSession { Session s -> page(s.createCriteria(entity), args ? args[0] : [:]).list() }
				case 'count': return inSession { Session s -> s.createCriteria(entity).setProjection(Projections.rowCount()).uniqueResult() }
				case 'get': return inSession { Session s -> args[0] == null ? null : s.get(entity, convert('id', args[0])) }
				case 'executeQuery': return inSession { Session s -> executeQuery(s, args) }
				case 'createCriteria': return new CriteriaBuilder(this)
			}
			// Only And and the Like and GreaterThan endings are understood. A finder using another
			// GORM comparator, such as LessThan, Ilike, InList, Between or IsNull, or using Or,
			// turns that comparator into part of an unknown property name, unlike GORM, which
			// supports them.
			def finder = name =~ /^(findAll|find)By(\w+)$/
			if (!finder.matches()) {
				throw new MissingMethodException(name, entity, args, true)
			}
			String[] expressions = finder.group(2).split('And')
			return inSession { Session s ->
				Criteria criteria = s.createCriteria(entity)
				expressions.eachWithIndex { String expression, int i ->
					def part = expression =~ /^(\w+?)(Like|GreaterThan)?$/
					part.matches()
					String property = part.group(1).uncapitalize()
					Object value = convert(property, args[i])
					criteria.add(part.group(2) == 'Like' ? Restrictions.like(property, value)
							: part.group(2) == 'GreaterThan' ? Restrictions.gt(property, value) : Restrictions.eq(property, value))
				}
				Map params = args.length > expressions.length ? args[-1] : [:]
				// Every path named in fetch is joined whatever mode is given with it, while GORM
				// also honours a lazy or select mode.
				params.fetch?.each { path, mode -> criteria.setFetchMode(path, FetchMode.JOIN) }
				finder.group(1) == 'findAll' ? page(criteria, params).list() : criteria.setMaxResults(1).uniqueResult()
			}
		}

		/** Turns a String or another Number into the type that the property is mapped to. */
		Object convert(String property, Object value) {
			def metadata = sessionFactory.getClassMetadata(entity)
			Class type = (property == 'id' || property == metadata.identifierPropertyName) ?
					metadata.identifierType.returnedClass : metadata.getPropertyType(property).returnedClass
			(Number.isAssignableFrom(type) && (value instanceof String || value instanceof Number) && !type.isInstance(value)) ? value.asType(type) : value
		}

		static Criteria page(Criteria criteria, Map params) {
			if (params.sort) criteria.addOrder(params.order == 'desc' ? Order.desc(params.sort) : Order.asc(params.sort))
			if (params.max != null) criteria.setMaxResults(params.max as int)
			if (params.offset != null) criteria.setFirstResult(params.offset as int)
			criteria
		}

		static List executeQuery(Session session, Object[] args) {
			Query query = session.createQuery(args[0] as String)
			Set names = query.parameterMetadata.namedParameterNames
			(args.length > 1 ? args[1] : [:]).each { String key, value ->
				if (names.contains(key)) {
					value instanceof Collection ? query.setParameterList(key, value) : query.setParameter(key, value)
				}
			}
			Map paging = args.length > 2 ? args[2] : [:]
			if (paging.max != null) query.setMaxResults(paging.max as int)
			if (paging.offset != null) query.setFirstResult(paging.offset as int)
			query.list()
		}
	}

	/** The closure form of createCriteria: list and count with eq, like, gt, le, isNull, or, order and createAlias. */
	private static class CriteriaBuilder {

		final StaticCall call
		Criteria criteria
		Object target
		boolean counting

		CriteriaBuilder(StaticCall call) {
			this.call = call
		}

		List list(Map params = [:], Closure filters) {
			call.inSession { Session s -> StaticCall.page(build(s, filters), params).list() }
		}

		Object count(Closure filters) {
			counting = true
			call.inSession { Session s -> build(s, filters).setProjection(Projections.rowCount()).uniqueResult() }
		}

		private Criteria build(Session session, Closure filters) {
			criteria = session.createCriteria(call.entity)
			target = criteria
			apply(filters)
			criteria
		}

		private void apply(Closure filters) {
			filters.delegate = this
			filters.resolveStrategy = Closure.DELEGATE_FIRST
			filters.call()
		}

		/**
		 * The closure builder offers only these criteria methods, while GORM's builder also has
		 * ilike, ne, lt, ge, between, in, and, not and projections.
		 */
		void eq(String property, Object value) { target.add(Restrictions.eq(property, convert(property, value))) }

		void like(String property, Object value) { target.add(Restrictions.like(property, value)) }

		void gt(String property, Object value) { target.add(Restrictions.gt(property, value)) }

		void le(String property, Object value) { target.add(Restrictions.le(property, value)) }

		void isNull(String property) { target.add(Restrictions.isNull(property)) }

		void or(Closure filters) {
			Object outer = target
			Junction junction = Restrictions.disjunction()
			target = junction
			apply(filters)
			target = outer
			target.add(junction)
		}

		void order(String property, String direction) {
			if (!counting) criteria.addOrder(direction == 'desc' ? Order.desc(property) : Order.asc(property))
		}

		void createAlias(String path, String alias, int joinType) { criteria.createAlias(path, alias, joinType) }

		private Object convert(String property, Object value) {
			property.contains('.') || value == null ? value : call.convert(property, value)
		}
	}
}
