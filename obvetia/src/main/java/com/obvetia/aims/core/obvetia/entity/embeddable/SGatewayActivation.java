/*
 * Holds a gateway's activation record as a JPA embeddable: MAC address, type code, short address,
 * attribute, handoff flag and sequence, and update time. The constructor parses the update time
 * from ISO offset text. The Date setter converts at the system default zone. Because these methods
 * exist, Lombok generates no setters of those names, so the unassigned marker can be stored only
 * through the constructor.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

@Embeddable
@Table
@Getter
@Setter
@NoArgsConstructor
public class SGatewayActivation implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final int UNASSIGN_SHORT_ADDRESS = 65535;

  @Column(name = "mac_address")
  private String macAddress;
  private String typeCode;
  private int shortAddress;
  private String attribute;
  private boolean handoff;
  private OffsetDateTime updateTime;
  @Column(name = "handoff_sequence")
  private long handoffSequence;

  public SGatewayActivation(
      String macAddress,
      String typeCode,
      int shortAddress,
      String attribute,
      boolean handoff,
      long handoffSequence,
      String updateTime
  ) {
    this.macAddress = macAddress;
    this.typeCode = typeCode;
    this.shortAddress = shortAddress;
    this.attribute = attribute;
    this.handoff = handoff;
    this.handoffSequence = handoffSequence;
    // Text without an offset, such as a plain local time, throws DateTimeParseException, and null
    // text throws too.
    this.updateTime = OffsetDateTime.parse(updateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

  // The unassigned marker never overwrites a known short address
  public void setShortAddress(int shortAddress) {
    // Setting the marker after a known address leaves the known address in place; any other value,
    // including 0, replaces it.
    if (shortAddress != UNASSIGN_SHORT_ADDRESS) {
      this.shortAddress = shortAddress;
    }
  }

  public void setUpdateTime(Date updateTime) {
    // A null Date throws. The offset is whatever the JVM default zone uses at that instant.
    this.updateTime = OffsetDateTime.ofInstant(updateTime.toInstant(), ZoneId.systemDefault());
  }
}
