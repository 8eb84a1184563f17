/*
 * Stand-in for the ad4 sign-in service (a sign-in service is not rebuilt here): currentUser is the
 * Ad4Utente of the database stand-in whose code the setting ad4.utente names.
 */
package it.belvafen.ad4.security.login

import it.belvafen.ad4.autenticazione.Ad4Utente

import org.hibernate.SessionFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class Ad4SpringSecurityService {

	@Value('${ad4.utente}')
	String utente

	SessionFactory sessionFactory

	Ad4SpringSecurityService(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory
	}

	Ad4Utente getCurrentUser() {
		sessionFactory.currentSession.get(Ad4Utente, utente)
	}
}
