/*
 * Stand-in for the event closures that ZK's Grails integration gives components: window.onClose { event -> }
 * adds the closure as the window's onClose listener. onClose is the only event the program sets so.
 */
package it.belvafen.stubs

import org.springframework.stereotype.Component
import org.zkoss.zk.ui.event.EventListener
import org.zkoss.zk.ui.event.Events
import org.zkoss.zul.Window

@Component
class ZkEventClosures {

	ZkEventClosures() {
		Window.metaClass.onClose = { Closure listener -> delegate.addEventListener(Events.ON_CLOSE, listener as EventListener) }
	}
}
