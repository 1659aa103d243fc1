/*
 * Binds aims-core.integration settings for file handling, grouped under file into input, backup
 * and skip sections. The constructors create File and its three sections eagerly, so the getter
 * chain yields objects until a setter stores null. Numeric fields default to 0, flags to false and
 * paths to null until bound. Queue is not reached from any field and only carries priority
 * constants for other code to refer to.
 */
package com.obvetia.aims.core.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(IntegrationProperties.PREFIX)
public class IntegrationProperties
        extends AimsCoreProperties {

    public static final String TYPE = "integration";
    public static final String PREFIX = AimsCoreProperties.PREFIX + "." + TYPE;

    private File file;

    public IntegrationProperties() {

        super();
        this.file = new File();
    }

    public File getFile() {

        return this.file;
    }

    public void setFile(final File file) {

        this.file = file;
    }

    /**
     * Holds only constants, PRIORITY_NONE = 0 and PRIORITY_1 = 1; having no fields, it takes no
     * part in binding.
     */
    public static class Queue {

        public static final int PRIORITY_NONE = 0;
        public static final int PRIORITY_1 = 1;

    }

    /**
     * This nested File shadows the simple name java.io.File inside this class, which is why the
     * path fields below spell out java.io.File in full.
     */
    public static class File {

        private Input input;
        private Backup backup;
        private Skip skip;

        public File() {

            this.input = new Input();
            this.backup = new Backup();
            this.skip = new Skip();
        }

        public Input getInput() {

            return this.input;
        }

        public Backup getBackup() {

            return this.backup;
        }

        public Skip getSkip() {

            return this.skip;
        }

        public void setInput(final Input input) {

            this.input = input;
        }

        public void setBackup(final Backup backup) {

            this.backup = backup;
        }

        public void setSkip(final Skip skip) {

            this.skip = skip;
        }

        /**
         * Input file settings. EXTENSION fixes json as a constant and is never bound, since it is
         * static final.
         */
        public static class Input {

            public static final String EXTENSION = "json";

            /**
             * Spring converts a configured string to java.io.File; nothing here checks that the
             * path exists.
             */
            private java.io.File path;
            private int age;
            private int queueSize;
            private int recoverCount;

            public java.io.File getPath() {

                return this.path;
            }

            public int getAge() {

                return this.age;
            }

            public int getQueueSize() {

                return this.queueSize;
            }

            public int getRecoverCount() {

                return this.recoverCount;
            }

            public void setPath(final java.io.File path) {

                this.path = path;
            }

            public void setAge(final int age) {

                this.age = age;
            }

            public void setQueueSize(final int queueSize) {

                this.queueSize = queueSize;
            }

            public void setRecoverCount(final int recoverCount) {

                this.recoverCount = recoverCount;
            }
        }

        /**
         * Backup settings: disabled by default, with a null path until configured.
         */
        public static class Backup {

            private boolean enable;
            private java.io.File path;

            public boolean isEnable() {

                return this.enable;
            }

            public java.io.File getPath() {

                return this.path;
            }

            public void setEnable(final boolean enable) {

                this.enable = enable;
            }

            public void setPath(final java.io.File path) {

                this.path = path;
            }
        }

        /**
         * Distinct from BatchProperties.Skip, which shares the simple name but holds a limit and
         * exception types instead of a flag and a path.
         */
        public static class Skip {

            private boolean enable;
            private java.io.File path;

            public boolean isEnable() {

                return this.enable;
            }

            public java.io.File getPath() {

                return this.path;
            }

            public void setEnable(final boolean enable) {

                this.enable = enable;
            }

            public void setPath(final java.io.File path) {

                this.path = path;
            }
        }
    }
}
