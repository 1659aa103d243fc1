/*
 * Either keeps or discards input files, and can save message batches as JSON, depending on the
 * integration properties' backup enable flag. Initialization after injection creates the backup
 * directory and pretty printer when backup is enabled, and stores both in static fields that the
 * backup methods read. Files are moved into that directory under a millisecond timestamp prefix.
 * Message batches are written as files named by a nanosecond timer.
 */
package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.property.IntegrationProperties;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backup operator
 */
@Component
public class FileBackupOperator {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(FileBackupOperator.class);

    /**
     * Integration properties
     */
    @Autowired
    private IntegrationProperties integrationProperties;

    /**
     * The object mapper
     */
    @Autowired
    private AimsCoreObjectMapper objectMapper;

    /**
     * The backup path directory
     */
    private static Path backupPathDirectory;

    /**
     * The AimsCoreMessage Pretty Printer.
     *
     * @see AimsCoreMessage.AimsCoreMessagePrettyPrinter
     */
    private static AimsCoreMessage.AimsCoreMessagePrettyPrinter messagePrettyPrinter;

    /**
     * Backup file
     *
     * @param file the original file
     * @throws IOException if an I/O error occurs
     */
    public void backup(final File file) throws IOException {
        // When backup is disabled, the input file is deleted instead of kept, and a file that is
        // already gone is not an error.
        if (integrationProperties.getFile().getBackup().isEnable()) {
            // Example: a file named orders.json handled at time 123 becomes 123.orders.json in the
            // backup directory.
            final Path backupFilePath = backupPathDirectory
                    .resolve(String.format("%d.%s", System.currentTimeMillis(), file.getName()));

            // Without copy options, Files.move throws if the target already exists. This happens
            // when two files with the same name are backed up within the same millisecond.
            Files.move(file.toPath(), backupFilePath);
            log.info("File Backup: {} -> {}", file.getName(), backupFilePath.getFileName());
        }
        else {
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Backup messages
     *
     * @param messages the original messages
     * @throws IOException if an I/O error occurs
     */
    public void backup(final Iterable<?> messages) throws IOException {
        if (integrationProperties.getFile().getBackup().isEnable()) {
            // System.nanoTime is not a clock reading and serves only to give each file a distinct
            // name, for example 98765.json.
            final Path backupFilePath =
                    backupPathDirectory.resolve(System.nanoTime() + ".json");

            // The whole iterable is serialized with the shared pretty printer. Files.write with
            // default options overwrites an existing file of the same name.
            Files.write(backupFilePath, objectMapper.writer(messagePrettyPrinter)
                    .writeValueAsBytes(messages));
            log.info("File Backup: {}", backupFilePath.getFileName());
        }
    }

    /**
     * Initialize backup path directory.
     */
    @PostConstruct
    public void afterPropertiesSet() throws IOException {
        // The static fields are set only on this branch. Because they are static, every instance
        // shares the last values assigned.
        if (integrationProperties.getFile().getBackup().isEnable()) {
            messagePrettyPrinter = new AimsCoreMessage.AimsCoreMessagePrettyPrinter();
            backupPathDirectory = integrationProperties.getFile().getBackup().getPath().toPath();
            Files.createDirectories(backupPathDirectory);
        }
    }

}
