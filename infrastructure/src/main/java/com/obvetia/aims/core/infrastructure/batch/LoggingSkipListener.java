/*
 * Records items that Spring Batch skips during processing. Each skipped RequestCoreMessage is
 * logged as a warning. When skipFile is enabled, it is also appended with a timestamp to a text
 * file under skipFilePath, named SkippedMessages.txt unless configured otherwise. The setters
 * configure this before use. Stack traces are logged unless the direct cause is a
 * ValidationException.
 */
package com.obvetia.aims.core.infrastructure.batch;

import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.annotation.OnSkipInProcess;
import org.springframework.batch.item.validator.ValidationException;

public class LoggingSkipListener {
    //~ Static variables / initializers ----------------------------------------

    private static final Logger log = LoggerFactory.getLogger(LoggingSkipListener.class);

    //~ Instance variables -----------------------------------------------------

    private boolean skipFile;
    /**
     * Directory for the skip file; it must be set whenever skipFile is true.
     */
    private File skipFilePath;
    private String skipFileName = "SkippedMessages.txt";

    //~ Public methods ---------------------------------------------------------

    @OnSkipInProcess
    public void onSkipInProcess(final RequestCoreMessage message, final Throwable throwable) {
        // File output is opt-in; the warning log further down runs either way.
        if (this.skipFile) {
            final File skipFileFullPath = new File(this.skipFilePath, this.skipFileName);

            // Create full path if not exists
            if (skipFileFullPath.getParentFile().mkdirs()) {
                log.info("Creating directories for the skip file: " + this.skipFilePath);
            }

            // Stream skip data to file
            try (final OutputStream outputStream = new BufferedOutputStream(
                Files.newOutputStream(skipFileFullPath.toPath(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND))) {
                // Writes one line per skip, e.g. "[<ISO offset timestamp>] Skipping
                // RequestCoreMessage<message> with <reason>", encoded with the platform default
                // charset.
                outputStream.write(String.format("[%s] Skipping RequestCoreMessage%s with %s%n",
                                               OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                                               message, throwable instanceof SkippableBatchException ?
                                                         throwable.getMessage() :
                                                         throwable)
                                   .getBytes());
            } catch (final IOException e) {
                // Write failures are logged and swallowed, so the skip handling and the warning
                // below still proceed.
                log.error(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        // A SkippableBatchException's message is its cause's toString, so both branches show the
        // underlying exception's class and message.
        log.warn("Skipping RequestCoreMessage{} with {}", message, throwable instanceof SkippableBatchException ?
                                                                   throwable.getMessage() :
                                                                   throwable);

        // A validation failure wrapped directly, for example by SkippableBatchException, gets only
        // the warning line and no stack trace.
        if (!(throwable.getCause() instanceof ValidationException)) {
            log.warn("", throwable);
        }
    }

    public void setSkipFile(final boolean skipFile) {
        this.skipFile = skipFile;
    }

    public void setSkipFilePath(final File skipFilePath) {
        this.skipFilePath = skipFilePath;
    }

    public void setSkipFileName(final String skipFileName) {
        this.skipFileName = skipFileName;
    }
}
