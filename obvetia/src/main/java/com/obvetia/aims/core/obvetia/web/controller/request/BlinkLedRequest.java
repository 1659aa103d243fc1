/*
 * Control request that makes one SLabel blink its LED. The client supplies the colour, blink type,
 * an optional hex pattern and a duration. The server then attaches the target label through
 * setSLabel, and that must happen before toMacContract is called. toMacContract fills the
 * MacContract's command bytes from the label's type, message type and class. Its pages hold fixed
 * header values followed by the LED data that toDataAsHex packs bit by bit.
 */
package com.obvetia.aims.core.obvetia.web.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Range;

public class BlinkLedRequest extends ControlRequest
{
    // Configuration

    private BlinkLedType blinkLedType;

    private EndDevice.EndDeviceType.LedColor ledColor;

    private String ledPattern;

    /**
     * The 0–31 range matches the 5-bit duration field written in toDataAsHex.
     */
    @Range(min = 0, max = 31)
    private int duration;

    // Variables

    @JsonIgnore
    private SLabel sLabel;


    public BlinkLedRequest()
    {
        super();
        this.type = ControlRequestType.BLINK_LED;
    }


    /**
     * Throws NullPointerException if sLabel has not been set.
     */
    public MacContract toMacContract()
    {
        final MacContract macContract = new MacContract();

        macContract.setMac(EndDeviceUtils.getMacByMacAddressAndType(this.sLabel.getMacAddress(), this.sLabel.getType()));
        macContract.setShortAddr(this.sLabel.getShortAddress());
        macContract.setIsNew(4);
        macContract.setFirmwareVersion(this.sLabel.getStatus().getFirmwareVersion());
        macContract.setLedSeq(this.sLabel.getLedSequence());

        macContract.getCmd().add(this.sLabel.getType().getHexValue());
        macContract.getCmd().add(this.sLabel.getMessageType().getValue());
        macContract.getCmd().add(this.sLabel.getType().getClassType().getValue());

        // The pages are, in order: compression NONE, two fixed bytes, the constant 1, and finally
        // the hex LED data.
        macContract.getPages().add(Content.CompressionType.NONE.getValue());
        macContract.getPages().add(0b00000100);
        macContract.getPages().add(0b00000000);
        macContract.getPages().add(1);
        macContract.getPages().add(this.toDataAsHex());

        return macContract;
    }

    // Builds the LED command as a bit string and returns it as upper-case hex
    private String toDataAsHex()
    {
        final StringBuilder stringBuilder = new StringBuilder();


        // A multi-colour layout is used only when it is requested and the label status reports
        // multi-LED support; otherwise the plain LED bit is written.
        if (this.blinkLedType == BlinkLedType.MULTI && this.sLabel.getStatus().isMultiLed())
        {
            stringBuilder.append(0).append(this.ledColor.getMultiLedBit()).append("000");
        }
        else
        {
            stringBuilder.append(this.ledColor.getLedBit());
        }

        // Duration is padded to 5 bits and LED sequence to 8. For example, duration 3 gives
        // "00011" and sequence 5 gives "00000101". leftPad never truncates, so wider values
        // lengthen the string.
        stringBuilder.append(StringUtils.leftPad(Integer.toBinaryString(this.duration), 5, "0"))
                     .append(StringUtils.leftPad(Integer.toBinaryString(this.sLabel.getLedSequence()), 8, "0"));

        // The pattern is used only when it is non-empty, the type is PATTERN or MULTI, and the
        // label supports configurable LEDs. It is parsed as hex and padded to 32 bits.
        if (StringUtils.isNotEmpty(this.ledPattern) && Set.of(BlinkLedType.PATTERN, BlinkLedType.MULTI).contains(this.blinkLedType) &&
                this.sLabel.getStatus().isConfigurableLed())
        {
            stringBuilder.append(StringUtils.leftPad(Long.toBinaryString(Long.parseLong(this.ledPattern, 16)), 32, "0"));
        }
        else
        {
            // Fallback field: "00" plus the short address in 14 bits. For example, address 10
            // gives "0000000000001010".
            stringBuilder.append("00").append(StringUtils.leftPad(Integer.toBinaryString(this.sLabel.getShortAddress()), 14, "0"));
        }


        // The bit string is read as base 2 and padded back to length/4 hex digits, because
        // toHexString drops leading zero nibbles. For example, 32 bits starting with "0000" give 7
        // digits, which are padded to 8.
        return StringUtils.leftPad(Long.toHexString(Long.parseLong(stringBuilder.toString(), 2)), stringBuilder.length() / 4, "0")
                          .toUpperCase();
    }

    @Override
    public String toString()
    {
        return "(" +
                "code=" + this.code + ", " +
                "ledColor=" + this.ledColor + ", " +
                "blinkLedType=" + this.blinkLedType +
                ")";
    }

    // Getters and setters

    public BlinkLedType getBlinkLedType()
    {
        return this.blinkLedType;
    }

    public EndDevice.EndDeviceType.LedColor getLedColor()
    {
        return this.ledColor;
    }

    public String getLedPattern()
    {
        return this.ledPattern;
    }

    public int getDuration()
    {
        return this.duration;
    }

    public SLabel getSLabel()
    {
        return this.sLabel;
    }

    public void setBlinkLedType(final BlinkLedType blinkLedType)
    {
        this.blinkLedType = blinkLedType;
    }

    public void setLedColor(final EndDevice.EndDeviceType.LedColor ledColor)
    {
        this.ledColor = ledColor;
    }

    public void setLedPattern(final String ledPattern)
    {
        this.ledPattern = ledPattern;
    }

    public void setDuration(final int duration)
    {
        this.duration = duration;
    }

    /**
     * The JsonIgnore on the setter stops request bodies from supplying the label.
     */
    @JsonIgnore
    public void setSLabel(final SLabel sLabel)
    {
        this.sLabel = sLabel;
    }

    public enum BlinkLedType
    {
        NORMAL,
        PATTERN,
        MULTI
    }
}
