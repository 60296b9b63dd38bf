package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import net.galsazo.pckg.BusinessKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * ProcessingContext common interface. The main purpose is recording operations occurring during handling of data
 * package.
 */
public interface ProcessingListener {

	/**
	 * Interface fields are static, so every implementation shares this single logger, named after
	 * ProcessingContext.
	 */
	Logger log = LoggerFactory.getLogger(ProcessingContext.class);
	Marker LOG_MARKER = MarkerFactory.getMarker("PackageProcessing");

	/**
	 * Logs info with given message and source
	 *
	 * @param source  of info
	 * @param message info content
	 */
	default void info(Object source, String message) {
		// The source goes on its own line: message "done" with source "X" logs "done\n source: X".
		log.info(LOG_MARKER, message + "\n source: " + source);
	}

	/**
	 * By default the business key is dropped. The keyed warn and error variants below behave the
	 * same way.
	 */
	default void info(Object source, BusinessKey businessKey, String message) {
		info(source, message);
	}

	/**
	 * Logs warning with given message, source and cause
	 *
	 * @param source  of warning
	 * @param message warning content
	 * @param detail  details about occured problem
	 */
	default void warn(Object source, String message, Throwable detail) {
		log.warn(LOG_MARKER, message + "\n source: " + source, detail);
	}

	default void warn(Object source, BusinessKey businessKey, String message, Throwable detail) {
		warn(source, message, detail);
	}

	/**
	 * Logs error with given message, source and cause
	 *
	 * @param source  of error
	 * @param message error content
	 * @param detail  details about occured problem
	 */
	default void error(Object source, String message, Throwable detail) {
		log.error(LOG_MARKER, message + "\n source: " + source, detail);
	}

	default void error(Object source, BusinessKey businessKey, String message, Throwable detail) {
		error(source, message, detail);
	}


	/**
	 * Starts process of transforming entities into system readable format.
	 *
	 * @param part context string describing entity part
	 */
	void startTransformation(String... part);

	/**
	 * Consumes processed item represented by business key
	 *
	 * @param businessKey business key of the item
	 * @param source      The original source data.
	 */
	default void itemProcessed(BusinessKey businessKey, ObjectNode source) {
		// The key is passed on as its toString, so a null key throws a NullPointerException.
		itemProcessed(businessKey.toString(), source);
	}

	/**
	 * Consumes processed item represented by business key
	 *
	 * @param businessKey business key represented as String
	 * @param source      The original source data.
	 */
	void itemProcessed(String businessKey, ObjectNode source);

	/**
	 * Signs ending of transformation.
	 *
	 * @param success success flag
	 * @param part    context string describing entity part
	 */
	void endTransformation(boolean success, String... part);

	/**
	 * Forwards every call to all registered listeners in registration order. Its overrides replace
	 * the logging defaults, so it logs nothing itself. A listener that throws stops delivery to
	 * the listeners after it.
	 */
	class Composed implements ProcessingListener {
		protected List<ProcessingListener> listeners = new ArrayList<>();

		public void info(Object source, String message) {
			for (ProcessingListener listener : listeners) {
				listener.info(source, message);
			}
		}

		/**
		 * Passes the business key through, so listeners that override the keyed variants still
		 * receive it.
		 */
		public void info(Object source, BusinessKey businessKey, String message) {
			for (ProcessingListener listener : listeners) {
				listener.info(source, businessKey, message);
			}
		}

		public void warn(Object source, String message, Throwable detail) {
			for (ProcessingListener listener : listeners) {
				listener.warn(source, message, detail);
			}
		}

		public void warn(Object source, BusinessKey businessKey, String message, Throwable detail) {
			for (ProcessingListener listener : listeners) {
				listener.warn(source, businessKey, message, detail);
			}
		}

		public void error(Object source, String message, Throwable detail) {
			for (ProcessingListener listener : listeners) {
				listener.error(source, message, detail);
			}
		}

		public void error(Object source, BusinessKey businessKey, String message, Throwable detail) {
			for (ProcessingListener listener : listeners) {
				listener.error(source, businessKey, message, detail);
			}
		}


		public void startTransformation(String... part) {
			for (ProcessingListener listener : listeners) {
				listener.startTransformation(part);
			}
		}

		public void itemProcessed(String businessKey, ObjectNode item) {
			for (ProcessingListener listener : listeners) {
				listener.itemProcessed(businessKey, item);
			}
		}

		public void endTransformation(boolean success, String... part) {
			for (ProcessingListener listener : listeners) {
				listener.endTransformation(success, part);
			}
		}

		/**
		 * There is no duplicate check, so a listener added twice receives every event twice.
		 */
		public void addListener(ProcessingListener listener) {
			listeners.add(listener);
		}
	}
}
