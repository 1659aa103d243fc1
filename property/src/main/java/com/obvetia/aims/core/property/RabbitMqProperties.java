/*
 * Binds aims-core.rabbitmq: an enabled flag, a virtual host, a login user, and queue details with
 * one routing key per listed job. The constructor creates User and Queue, and Queue creates
 * RoutingKey. So getUser().getName() and getQueue().getRoutingKey() meet no null parent unless a
 * setter stored one, while the leaf strings stay null until configured. enabled defaults to false.
 */
package com.obvetia.aims.core.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(RabbitMqProperties.PREFIX)
public class RabbitMqProperties
        extends AimsCoreProperties {

    public static final String TYPE = "rabbitmq";
    public static final String PREFIX = AimsCoreProperties.PREFIX + "." + TYPE;

    private boolean enabled;
    private String virtualHost;
    private User user;
    private Queue queue;

    public RabbitMqProperties() {

        super();
        this.user = new User();
        this.queue = new Queue();
    }

    public boolean isEnabled() {

        return this.enabled;
    }

    public String getVirtualHost() {

        return this.virtualHost;
    }

    public User getUser() {

        return this.user;
    }

    public Queue getQueue() {

        return this.queue;
    }

    public void setEnabled(final boolean enabled) {

        this.enabled = enabled;
    }

    public void setVirtualHost(final String virtualHost) {

        this.virtualHost = virtualHost;
    }

    public void setUser(final User user) {

        this.user = user;
    }

    public void setQueue(final Queue queue) {

        this.queue = queue;
    }

    /**
     * Credentials are held as plain strings, bound from aims-core.rabbitmq.user.name and
     * user.password.
     */
    public static class User {

        private String name;
        private String password;

        public String getName() {

            return this.name;
        }

        public String getPassword() {

            return this.password;
        }

        public void setName(final String name) {

            this.name = name;
        }

        public void setPassword(final String password) {

            this.password = password;
        }
    }

    public static class Queue {

        private RoutingKey routingKey;
        /**
         * The queue type is a free-form string; no set of allowed values is checked here.
         */
        private String type;

        public Queue() {

            this.routingKey = new RoutingKey();
        }

        public RoutingKey getRoutingKey() {

            return this.routingKey;
        }

        public String getType() {

            return this.type;
        }

        public void setRoutingKey(final RoutingKey routingKey) {

            this.routingKey = routingKey;
        }

        public void setType(final String type) {

            this.type = type;
        }

        /**
         * Bound from queue.routing-key.processor-job and queue.routing-key.inbound-linker-job
         * through relaxed kebab-case binding; each key stays null until configured.
         */
        public static class RoutingKey {

            private String processorJob;
            private String inboundLinkerJob;

            public String getProcessorJob() {

                return this.processorJob;
            }

            public String getInboundLinkerJob() {

                return this.inboundLinkerJob;
            }

            public void setProcessorJob(final String processorJob) {

                this.processorJob = processorJob;
            }

            public void setInboundLinkerJob(final String inboundLinkerJob) {

                this.inboundLinkerJob = inboundLinkerJob;
            }
        }
    }
}
