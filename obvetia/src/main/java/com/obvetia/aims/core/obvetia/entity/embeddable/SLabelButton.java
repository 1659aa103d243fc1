/*
 * Holds a label button's persisted state: mode, alarm status, alarm-on date and counter. Both
 * enums are stored by name, so renaming a constant breaks existing rows. The class exposes getters
 * only, plus setters for the date and counter. The custom setters keep alarm status only in the
 * two alarm modes and clear the alarm-on date whenever status is OFF or null.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.obvetia.aims.core.obvetia.entity.SLabel;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

@Embeddable
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
public final class SLabelButton implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The numeric value comes from getValue and is separate from the persisted name.
   */
  public enum Mode {
    DISABLED(0),

    LED_OFF(1),

    ALARM(2),

    CLEAR(3),

    LEFT_PAGE_BACK(4),

    RIGHT_PAGE_BACK(5),

    LEFT_PAGE(6),

    RIGHT_PAGE(7),

    SYNCLOSS_ALARM_1(8),

    PICKING_REPORT(9),

    CHANGEABLE_LEFT_PAGE(10),

    CHANGEABLE_RIGHT_PAGE(11);

    private final int value;

    Mode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The escaped quotes make the column name a quoted SQL identifier.
   */
  @Column(name = "\"mode\"")
  @Enumerated(EnumType.STRING)
  private Mode mode = Mode.DISABLED;

  @Enumerated(EnumType.STRING)
  private SLabel.AlarmStatus alarmStatus;

  @Setter
  private Date alarmOnDate;
  @Setter
  private int counter;

  public void setAlarmStatus(SLabel.AlarmStatus alarmStatus) {
    this.alarmStatus = alarmStatus;
    // Any non-OFF status, such as an active alarm, keeps the existing alarm-on date.
    if ((this.alarmStatus == SLabel.AlarmStatus.OFF) || (this.alarmStatus == null)) {
      alarmOnDate = null;
    }
  }

  // Alarm modes keep an alarm status (defaulting to OFF); other modes clear it
  public void setMode(Mode mode) {
    this.mode = mode;
    // Example: ALARM to LEFT_PAGE nulls both status and date. LEFT_PAGE to ALARM sets status OFF.
    // Switching between the two alarm modes keeps the current status.
    if ((this.mode == Mode.ALARM) || (this.mode == Mode.SYNCLOSS_ALARM_1)) {
      if (alarmStatus == null) {
        alarmStatus = SLabel.AlarmStatus.OFF;
      }
    } else {
      setAlarmStatus(null);
    }
  }
}
