/*
 * Gives each interceptor subclass a logger named after its runtime class, wrapped in Log so that
 * every line prints a code next to its message.
 */
package cn.com.qj.bff.core.intercepter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIntercepter {

	/**
	 * getClass() returns the concrete subclass, so log lines carry the subclass name.
	 */
	protected final Log logger = new Log(LoggerFactory.getLogger(getClass()));

	/** 日志：代码与信息一起输出 */
	public static class Log {

		private final Logger log;

		public Log(Logger log) {
			this.log = log;
		}

		public void error(String code, Object msg) {
			log.error("{} {}", code, msg);
		}

		public void error(String code, Object msg, Throwable e) {
			// The throwable goes as the last argument, so its stack trace is logged after the
			// joined code and message.
			log.error(code + " " + msg, e);
		}

		public void error(Throwable e) {
			// Some exceptions have a null message, and then only the stack trace identifies them.
			log.error(e.getMessage(), e);
		}

		public void info(String code, Object msg) {
			log.info("{} {}", code, msg);
		}

		public void debug(Object msg) {
			log.debug("{}", msg);
		}

		public void debug(String code, Object msg) {
			log.debug("{} {}", code, msg);
		}
	}
}
