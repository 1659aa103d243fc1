/*
 * Binds aims-core.web: a main title, security settings, and URL connect and read timeouts. It is
 * also marked as a component so other beans can inject it. Security splits into HTTP basic
 * authentication, with a flag and credentials, and a user store with a BCrypt section. Every
 * nested object is created in a constructor, so getters down to getBCrypt return an instance until
 * a setter stores null. Strings and durations stay null and flags false until configured.
 */
package com.obvetia.aims.core.property;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(WebProperties.PREFIX)
public class WebProperties
        extends AimsCoreProperties {

    public static final String TYPE = "web";
    public static final String PREFIX = AimsCoreProperties.PREFIX + "." + TYPE;

    private String mainTitle;
    private Security security;
    private Url url;

    public WebProperties() {

        super();
        this.security = new Security();
        this.url = new Url();
    }

    public String getMainTitle() {

        return this.mainTitle;
    }

    public Security getSecurity() {

        return this.security;
    }

    public Url getUrl() {

        return this.url;
    }

    public void setMainTitle(final String mainTitle) {

        this.mainTitle = mainTitle;
    }

    public void setSecurity(final Security security) {

        this.security = security;
    }

    public void setUrl(final Url url) {

        this.url = url;
    }

    public static class Security {

        private HttpBasicAuth httpBasicAuth;
        private UserStore userStore;

        public Security() {

            this.httpBasicAuth = new HttpBasicAuth();
            this.userStore = new UserStore();
        }

        public HttpBasicAuth getHttpBasicAuth() {

            return this.httpBasicAuth;
        }

        public UserStore getUserStore() {

            return this.userStore;
        }

        public void setHttpBasicAuth(final HttpBasicAuth httpBasicAuth) {

            this.httpBasicAuth = httpBasicAuth;
        }

        public void setUserStore(final UserStore userStore) {

            this.userStore = userStore;
        }

        /**
         * Both credentials are kept as plain strings; enabled defaults to false.
         */
        public static class HttpBasicAuth {

            private boolean enabled;
            String username;
            String password;

            public boolean isEnabled() {

                return this.enabled;
            }

            public String getUsername() {

                return this.username;
            }

            public String getPassword() {

                return this.password;
            }

            public void setEnabled(final boolean enabled) {

                this.enabled = enabled;
            }

            public void setUsername(final String username) {

                this.username = username;
            }

            public void setPassword(final String password) {

                this.password = password;
            }
        }

        public static class UserStore {

            private boolean enabled;
            /**
             * The Jackson annotation fixes the JSON name as bCrypt, where Jackson would otherwise
             * derive bcrypt from getBCrypt. It plays no part in Spring property binding.
             */
            @JsonProperty("bCrypt")
            private BCrypt bCrypt;

            public UserStore() {

                this.bCrypt = new BCrypt();
            }

            public boolean isEnabled() {

                return this.enabled;
            }

            public BCrypt getBCrypt() {

                return this.bCrypt;
            }

            public void setEnabled(final boolean enabled) {

                this.enabled = enabled;
            }

            /**
             * Matches the field annotation so that reading and writing JSON use the same name.
             */
            @JsonProperty("bCrypt")
            public void setBCrypt(final BCrypt bCrypt) {

                this.bCrypt = bCrypt;
            }

            /**
             * In BCrypt's standard scheme, a log-rounds value of 10 means 2^10 = 1024 rounds; this
             * field stays 0 unless configured.
             */
            public static class BCrypt {

                private int logRounds;

                public int getLogRounds() {

                    return this.logRounds;
                }

                public void setLogRounds(final int logRounds) {

                    this.logRounds = logRounds;
                }
            }
        }
    }

    /**
     * Connect and read timeouts as Duration values, configured as for example 5s or PT5S; both are
     * null when unset.
     */
    public static class Url {

        private Duration connectTimeout;
        private Duration readTimeout;

        public Duration getConnectTimeout() {

            return this.connectTimeout;
        }

        public Duration getReadTimeout() {

            return this.readTimeout;
        }

        public void setConnectTimeout(final Duration connectTimeout) {

            this.connectTimeout = connectTimeout;
        }

        public void setReadTimeout(final Duration readTimeout) {

            this.readTimeout = readTimeout;
        }
    }
}
