/*
 * Builds one FileSystemDevice per root directory of the default file system, in the constructor,
 * so each instance is a fresh snapshot. Readable roots get their file store's type, name,
 * read-only flag, total space and usable space. Unreadable roots are marked unmounted and
 * read-only with zero sizes.
 */
package com.obvetia.aims.core.entity.embeddable;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemInfo implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(FileSystemInfo.class);

    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    /**
     * Looked up once and reused for every root, so each constructor call only queries file stores.
     */
    private static final FileSystemProvider FS_PROVIDER;

    private List<FileSystemDevice> devices;

    static {
        FS_PROVIDER = FileSystems.getDefault().provider();
    }

    public FileSystemInfo() {
        devices = new ArrayList<>();
        FileSystems.getDefault().getRootDirectories().forEach(rootPath -> {
            FileSystemDevice fileSystemDevice = new FileSystemDevice();

            fileSystemDevice.rootPath = rootPath.toString();

            try {
                // Only readable roots reach the file-store lookup; the else branch sets every
                // field explicitly instead.
                if (Files.isReadable(rootPath)) {
                    FileStore fileStore = FS_PROVIDER.getFileStore(rootPath);

                    fileSystemDevice.type = fileStore.type();
                    fileSystemDevice.name = fileStore.name();
                    fileSystemDevice.isMounted = true;
                    fileSystemDevice.isReadOnly = fileStore.isReadOnly();
                    fileSystemDevice.totalSpace = fileStore.getTotalSpace();
                    // Free space asks the provider for the store a second time and uses usable
                    // space, the bytes available to this JVM, rather than the total unallocated
                    // space.
                    fileSystemDevice.freeSpace = FS_PROVIDER.getFileStore(rootPath).getUsableSpace();
                } else {
                    fileSystemDevice.type = null;
                    fileSystemDevice.name = null;
                    fileSystemDevice.isMounted = false;
                    fileSystemDevice.isReadOnly = true;
                    fileSystemDevice.totalSpace = 0;
                    fileSystemDevice.freeSpace = 0;
                }
            } catch (IOException e) {
                // The device is still added below; fields set before the failing call keep their
                // values, and the rest stay at their defaults (null, false or 0).
                log.error("", e);
            }
            devices.add(fileSystemDevice);
        });
    }

    public List<FileSystemDevice> getDevices() {
        return devices;
    }

    /**
     * Written only by the enclosing constructor, which sets its private fields directly; other
     * code can only read it through the getters.
     */
    public static class FileSystemDevice implements Serializable {
        // UID für Serialisierungsklasse
        private static final long serialVersionUID = 1L;

        private String rootPath;
        private String type;
        private String name;
        private boolean isMounted;
        private boolean isReadOnly;
        private long totalSpace;
        private long freeSpace;

        public String getRootPath() {
            return rootPath;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public boolean isMounted() {
            return isMounted;
        }

        public boolean isReadOnly() {
            return isReadOnly;
        }

        public long getTotalSpace() {
            return totalSpace;
        }

        public long getFreeSpace() {
            return freeSpace;
        }
    }
}
