/*
 * Starts the Spring Boot application with retry, scheduling and ShedLock scheduler locks enabled;
 * a lock is held at most five minutes unless a task sets a different limit.
 */
package com.obvetia.aims.core;

import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The start of the AIMS core server: scans every package of com.obvetia.aims.core.
 */
@SpringBootApplication
@EnableRetry
@EnableScheduling
@EnableSchedulerLock(defaultLockAtMostFor = "PT5M")
public class AimsCoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(AimsCoreApplication.class, args);
    }
}
