/*
 * Binds aims-core.scheduler.timeout into three sibling groups, server, access-point and content,
 * each holding a fixed delay and a timeout period; content adds a timeout size.
 * SchedulerProperties and Timeout build their children in constructors, so navigation meets no
 * null group unless a setter stores one. The leaf values stay 0 or null until bound.
 */
package com.obvetia.aims.core.property;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(SchedulerProperties.PREFIX)
public class SchedulerProperties
        extends AimsCoreProperties {

    public static final String TYPE = "scheduler";
    public static final String PREFIX = AimsCoreProperties.PREFIX + "." + TYPE;

    private Timeout timeout;

    public SchedulerProperties() {

        super();
        this.timeout = new Timeout();
    }

    public Timeout getTimeout() {

        return this.timeout;
    }

    public void setTimeout(final Timeout timeout) {

        this.timeout = timeout;
    }

    public static class Timeout {

        private Server server;
        /**
         * Relaxed binding maps this field to the key access-point, and also accepts accessPoint.
         */
        private AccessPoint accessPoint;
        private Content content;

        public Timeout() {

            this.server = new Server();
            this.accessPoint = new AccessPoint();
            this.content = new Content();
        }

        public Server getServer() {

            return this.server;
        }

        public AccessPoint getAccessPoint() {

            return this.accessPoint;
        }

        public Content getContent() {

            return this.content;
        }

        public void setServer(final Server server) {

            this.server = server;
        }

        public void setAccessPoint(final AccessPoint accessPoint) {

            this.accessPoint = accessPoint;
        }

        public void setContent(final Content content) {

            this.content = content;
        }

        /**
         * fixedDelay is a plain int with no unit attached. timeoutPeriod is a Duration, so
         * configuration can write 30s or PT30S for it.
         */
        public static class Server {

            private int fixedDelay;
            /**
             * Null when unset, since no default is given, so readers must handle a missing value.
             */
            private Duration timeoutPeriod;

            public int getFixedDelay() {

                return this.fixedDelay;
            }

            public Duration getTimeoutPeriod() {

                return this.timeoutPeriod;
            }

            public void setFixedDelay(final int fixedDelay) {

                this.fixedDelay = fixedDelay;
            }

            public void setTimeoutPeriod(final Duration timeoutPeriod) {

                this.timeoutPeriod = timeoutPeriod;
            }
        }

        /**
         * Bound from timeout.access-point and matches Server field for field.
         */
        public static class AccessPoint {

            private int fixedDelay;
            private Duration timeoutPeriod;

            public int getFixedDelay() {

                return this.fixedDelay;
            }

            public Duration getTimeoutPeriod() {

                return this.timeoutPeriod;
            }

            public void setFixedDelay(final int fixedDelay) {

                this.fixedDelay = fixedDelay;
            }

            public void setTimeoutPeriod(final Duration timeoutPeriod) {

                this.timeoutPeriod = timeoutPeriod;
            }
        }

        /**
         * Like Server, with an extra int timeoutSize that defaults to 0.
         */
        public static class Content {

            private int fixedDelay;
            private Duration timeoutPeriod;
            private int timeoutSize;

            public int getFixedDelay() {

                return this.fixedDelay;
            }

            public Duration getTimeoutPeriod() {

                return this.timeoutPeriod;
            }

            public int getTimeoutSize() {

                return this.timeoutSize;
            }

            public void setFixedDelay(final int fixedDelay) {

                this.fixedDelay = fixedDelay;
            }

            public void setTimeoutPeriod(final Duration timeoutPeriod) {

                this.timeoutPeriod = timeoutPeriod;
            }

            public void setTimeoutSize(final int timeoutSize) {

                this.timeoutSize = timeoutSize;
            }
        }
    }
}
