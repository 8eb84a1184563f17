/*
 * Starts the program: the as4 services through As4AutoConfiguration, and ZK's layout and update
 * servlets with its session listener, so the ViewModels' DelegatingVariableResolver finds the
 * Spring services; the services' sessionFactory.currentSession is the session of Spring's transaction.
 */
package it.belvafen

import it.belvafen.as4.As4AutoConfiguration

import org.hibernate.SessionFactory
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean
import org.springframework.boot.web.servlet.ServletRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import org.springframework.orm.hibernate5.HibernateTransactionManager
import org.springframework.orm.jpa.EntityManagerFactoryInfo
import org.zkoss.zk.au.http.DHtmlUpdateServlet
import org.zkoss.zk.ui.http.DHtmlLayoutServlet
import org.zkoss.zk.ui.http.HttpSessionListener

@SpringBootApplication
@Import(As4AutoConfiguration)
class AnagrafeSoggettiApplication {

	static void main(String[] args) {
		SpringApplication.run(AnagrafeSoggettiApplication, args)
	}

	@Bean
	HibernateTransactionManager transactionManager(EntityManagerFactoryInfo entityManagerFactory) {
		// Declaring a transaction manager bean makes Spring Boot's JPA setup leave out its own.
		// The cast assumes Hibernate is the JPA provider, because the native factory of the
		// EntityManagerFactory is used as a Hibernate SessionFactory.
		new HibernateTransactionManager(entityManagerFactory.nativeEntityManagerFactory as SessionFactory)
	}

	@Bean
	ServletRegistrationBean<DHtmlLayoutServlet> zkLoader() {
		ServletRegistrationBean<DHtmlLayoutServlet> loader = new ServletRegistrationBean<>(new DHtmlLayoutServlet(), '*.zul')
		loader.addInitParameter('update-uri', '/zkau')
		// Load-on-startup 1 starts the layout servlet with the container, not at the first .zul
		// request.
		loader.loadOnStartup = 1
		loader
	}

	@Bean
	ServletRegistrationBean<DHtmlUpdateServlet> zkUpdate() {
		new ServletRegistrationBean<>(new DHtmlUpdateServlet(), '/zkau/*')
	}

	@Bean
	ServletListenerRegistrationBean<HttpSessionListener> zkListener() {
		// ZK's listener lets ZK follow the start and end of each HTTP session.
		new ServletListenerRegistrationBean<>(new HttpSessionListener())
	}
}
