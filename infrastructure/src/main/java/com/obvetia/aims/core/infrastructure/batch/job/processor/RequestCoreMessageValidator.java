/*
 * Checks and enriches a RequestCoreMessage before it is processed, writing looked-up ids back into
 * the message as it goes. validate first resolves the station id and then the end device id, so
 * every later check can rely on them. It then branches on the message type: assign rewrites the
 * content message list, while unassign and delete only check the device's state. Each call runs in
 * its own new transaction and is retried through the bean named retryInterceptor. Any failed check
 * throws ValidationException.
 */
package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.EndDeviceMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.property.IntegrationProperties;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.service.repository.projection.EndDeviceState;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.UnassignValidationContent;
import com.obvetia.aims.core.service.repository.projection.ValidationContent;
import com.obvetia.aims.core.service.repository.projection.ValidationEndDevice;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.validator.ValidationException;
import org.springframework.batch.item.validator.Validator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("requestCoreMessageValidator")
public class RequestCoreMessageValidator implements Validator<RequestCoreMessage> {

  private static final Logger log = LoggerFactory.getLogger(RequestCoreMessageValidator.class);

  @Autowired
  private StationService stationService;

  @Autowired
  private EndDeviceService<? extends EndDevice> endDeviceService;

  @Autowired
  private ContentService<Content> contentService;

  @Autowired
  private IntegrationProperties integrationProperties;

  /**
   * Read from the server.type system property, defaulting to SINGLE when it is absent. SINGLE
   * changes which station is looked up, and CENTRAL turns on the station mismatch check.
   */
  @Value("#{systemProperties['server.type']?: 'SINGLE'}")
  private Server.ServerType serverType;

  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  @Retryable(interceptor = "retryInterceptor")
  public void validate(RequestCoreMessage item) throws ValidationException {
    // In SINGLE mode the lookup always uses DEFAULT_STATION_CODE and ignores the message's code,
    // yet the error text still reports the message's code. The resolved id is stored on the
    // station message because the mismatch check below compares against it.
    item.getStationMessage().setId(Optional
        .ofNullable(stationService.getByCode(
            serverType == Server.ServerType.SINGLE ? "DEFAULT_STATION_CODE"
                : item.getStationMessage().getCode(),
            Id.class
        ))
        .orElseThrow(() -> new ValidationException(
            "Station=[code=" + item.getStationMessage().getCode() + "] does not exist.")
        )
        .getId());

    // An unknown device code is not an error at this point: the end device id is just left unset.
    // Unassign and delete then reject an id of 0, while assign can still go ahead.
    Optional
        .ofNullable(endDeviceService.getByCode(item.getEndDeviceMessage().getCode(),
            ValidationEndDevice.class))
        .ifPresent(endDevice -> {
          // Only a CENTRAL server checks ownership, and an UNASSIGNED device is exempt, so it can
          // be taken over by any station.
          if (serverType == Server.ServerType.CENTRAL
              && endDevice.getState() != EndDevice.EndDeviceState.UNASSIGNED
              && item.getStationMessage().getId() != endDevice.getStationId()) {
            throw new ValidationException(
                "Station mismatch: EndDevice=[id=" + endDevice.getId() + ", stationId="
                    + endDevice.getStationId()
                    + "], Message=[sequence=" + item.getSequence()
                    + ", stationCode=" + item.getStationMessage().getCode() + "]");
          }

          item.getEndDeviceMessage().setId(endDevice.getId());
        });

    // There is no default branch, so a type other than these three passes with only the station
    // and device checks.
    switch (item.getType()) {
      case ASSIGN -> validateAssign(item);
      case UNASSIGN -> validateUnassign(item);
      case DELETE -> validateDelete(item);
    }
  }

  /**
   * The device type comes from the device code, and it sets the page limit for the current, return
   * and exception pages alike.
   */
  private void validateAssign(RequestCoreMessage requestCoreMessage) throws ValidationException {
    EndDeviceMessage endDeviceMessage = requestCoreMessage.getEndDeviceMessage();
    EndDevice.EndDeviceType endDeviceType = EndDeviceUtils.getEndDeviceType(endDeviceMessage.getCode());
    validatePage(endDeviceMessage.getCurrentPage(), endDeviceType);
    validatePage(endDeviceMessage.getReturnPage(), endDeviceType);
    validatePage(endDeviceMessage.getExceptionPage(), endDeviceType);

    // A non-reactive device with only an NFC content also gets an empty content message
    if (!EndDeviceUtils.isReactive(endDeviceType)
        && requestCoreMessage.getContentMessages().size() == 1
        && requestCoreMessage.getContentMessages().iterator().next().getType()
        == Content.ContentType.NFC) {
      // This adds to the existing collection in place before filtering, so that collection must
      // accept additions.
      requestCoreMessage.getContentMessages().add(new ContentMessage());
    }

    // Entries that fail a check are dropped with a log line instead of failing the item, and the
    // list is replaced by the survivors. Only an empty result further down fails the whole
    // message.
    requestCoreMessage.setContentMessages(
        requestCoreMessage.getContentMessages()
            .stream()
            .filter(contentMessage -> {
              // UNDEFINED content has no index of its own, so it takes the device's current page;
              // with currentPage 2 the code becomes Content.toCode(deviceCode, 2).
              int contentIndex = contentMessage.getResourceType() == ContentMessage.ResourceType.UNDEFINED
                  ? endDeviceMessage.getCurrentPage() : contentMessage.getIndex();

              String contentCode = Content.toCode(
                  endDeviceMessage.getCode(), contentIndex);

              ValidationContent contentValidation = contentService.getByCode(
                  contentCode, ValidationContent.class);

              // These are arrow cases, so nothing falls through. A resource type not listed here
              // goes straight to the id and code assignment.
              switch (contentMessage.getResourceType()) {
                case FILE -> {
                  String inputPath = integrationProperties.getFile().getInput().getPath().toString();
                  Path contentPath = Paths.get(
                      inputPath,
                      contentMessage.getResource()
                  );

                  // Both paths are normalized before the prefix test, so a resource such as "../x"
                  // that resolves outside the input directory is rejected.
                  if (!contentPath.toAbsolutePath().normalize()
                      .startsWith(Paths.get(inputPath).toAbsolutePath().normalize())) {
                    log.warn("Resource outside of input path: {}", contentPath);
                    return false;
                  }

                  contentMessage.setResourcePath(contentPath.toString());

                  // With NOFOLLOW_LINKS a symlink counts as present. The entry is dropped only
                  // when the file is known to be absent; if existence cannot be determined, both
                  // calls return false and the entry is kept.
                  if (!Files.exists(contentPath, LinkOption.NOFOLLOW_LINKS)
                      && Files.notExists(contentPath, LinkOption.NOFOLLOW_LINKS)) {
                    log.warn("No such file: {}", contentPath);
                    return false;
                  }
                }
                case EMBEDDED -> {
                  // The stored checksum is compared with the String hashCode of the embedded
                  // resource. A match drops the entry unless checksum skipping is requested or the
                  // stored content is in TIMEOUT.
                  if (!contentMessage.isSkipChecksumValidation()
                      && contentValidation != null
                      && contentValidation.getState() != Content.ContentState.TIMEOUT
                      && contentValidation.getChecksum()
                      == contentMessage.getResource().hashCode()) {
                    log.info(
                        "Identical Checksum: Skipping Content=[id={}, code={}, type={}, checksum={}]",
                        contentValidation.getId(),
                        contentCode,
                        contentValidation.getType(),
                        contentValidation.getChecksum()
                    );
                    return false;
                  }
                }
                case UNDEFINED -> {
                  // An UNDEFINED entry carries no new resource, so content must already exist at
                  // the current page.
                  if (contentValidation == null) {
                    log.warn(
                        "Content does not exist with current page: EndDevice=[id={}, code={}], currentPage={}",
                        endDeviceMessage.getId(),
                        endDeviceMessage.getCode(),
                        endDeviceMessage.getCurrentPage()
                    );
                    return false;
                  }
                }
              }

              // If no content exists yet for this code, the message id is left unset.
              if (contentValidation != null) {
                contentMessage.setId(contentValidation.getId());
              }

              contentMessage.setCode(contentCode);
              contentMessage.setIndex(contentIndex);
              return true;
            })
            .toList());

    // This covers the case where the list was empty to begin with as well as the case where every
    // entry was filtered out.
    if (requestCoreMessage.getContentMessages().isEmpty()) {
      throw new ValidationException("No ContentMessages to process");
    }
  }

  private void validateUnassign(RequestCoreMessage requestCoreMessage) throws ValidationException {
    EndDeviceMessage endDeviceMessage = requestCoreMessage.getEndDeviceMessage();

    if (endDeviceMessage.getId() == 0L) {
      throw new ValidationException("EndDevice not found: [code=" + endDeviceMessage.getCode() + "]");
    }

    // An unassign that arrives while the device is already UNASSIGNING is refused.
    if (endDeviceService
        .getById(endDeviceMessage.getId(), EndDeviceState.class)
        .getState() == EndDevice.EndDeviceState.UNASSIGNING) {
      throw new ValidationException(
          "Cannot issue an UNASSIGN when UNASSIGN is in progress: EndDevice=[id=" + endDeviceMessage.getId()
              + ", code=" + endDeviceMessage.getCode() + "]");
    }

    // Of the device's stored contents, the one with the lowest type in the enum's declaration
    // order is copied onto the first content message. This needs at least one content message,
    // since next() on an empty iterator throws NoSuchElementException.
    contentService.getByEndDeviceId(
            endDeviceMessage.getId(),
            UnassignValidationContent.class
        )
        .min(Comparator.comparing(UnassignValidationContent::getType))
        .ifPresent(unassignValidationContent -> {
          ContentMessage contentMessage = requestCoreMessage.getContentMessages()
              .iterator()
              .next();

          contentMessage.setId(unassignValidationContent.getId());
          contentMessage.setCode(unassignValidationContent.getCode());
          contentMessage.setIndex(unassignValidationContent.getIndex());
          contentMessage.setType(unassignValidationContent.getType());
        });
  }

  /**
   * Applies the same existence and UNASSIGNING checks as unassign but leaves the content messages
   * untouched.
   */
  private void validateDelete(RequestCoreMessage requestCoreMessage) throws ValidationException {
    EndDeviceMessage endDeviceMessage = requestCoreMessage.getEndDeviceMessage();

    if (endDeviceMessage.getId() == 0L) {
      throw new ValidationException("EndDevice not found: [code=" + endDeviceMessage.getCode() + "]");
    }

    if (endDeviceService
        .getById(endDeviceMessage.getId(), EndDeviceState.class)
        .getState() == EndDevice.EndDeviceState.UNASSIGNING) {
      throw new ValidationException(
          "Cannot issue a DELETE when UNASSIGN is in progress: EndDevice=[id=" + endDeviceMessage.getId()
              + ", code=" + endDeviceMessage.getCode() + "]");
    }
  }

  /**
   * The page must lie between 1 and totalPage: with totalPage 3, a page of 0 or 4 is rejected and
   * a page of 3 passes.
   */
  private void validatePage(int page, EndDevice.EndDeviceType endDeviceType) {
    if (page == 0 || endDeviceType.getTotalPage() < page) {
      throw new ValidationException(
          "Page should not be 0 or greater than the total page: page=" + page
              + ", totalPage=" + endDeviceType.getTotalPage());
    }
  }
}
