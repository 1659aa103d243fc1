/*
 * Builds the JSON contract string that describes one Content item for its end device. generate
 * starts from a MacContract. For SEGMENT content that contract is parsed from the content's stored
 * contract, and for every other type it is new. generate fills the device header fields and, only
 * for ASSIGN messages, appends type-specific values to the cmd and pages lists before serializing.
 * For IMAGE and MULTI_SEGMENT, three placeholder strings go into cmd and become JSON strings.
 * expandParameters later swaps each quoted placeholder for a bare integer, so it must run on
 * generate's output.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.infrastructure.batch.ContractGenerator;
import com.obvetia.aims.core.obvetia.entity.ImageContent;
import com.obvetia.aims.core.obvetia.entity.ScheduleContent;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContentContractGenerator implements ContractGenerator<Content, String> {

    /**
     * Each placeholder is written as a string element, and the three must differ from each other
     * and from real values so that expandParameters replaces only them.
     */
    private static final String PLACEHOLDER_CURRENT_PAGE = "@currentPage@";
    private static final String PLACEHOLDER_RETURN_PAGE = "@returnPage@";
    private static final String PLACEHOLDER_EXCEPTION_PAGE = "@exceptionPage@";

    /**
     * The same mapper reads the stored SEGMENT contract and writes the result, so both sides use
     * one JSON configuration.
     */
    @Autowired
    private AimsCoreObjectMapper objectMapper;

    @Override
    public String generate(Content content) {
        EndDevice endDevice = content.getEndDevice();
        EndDevice.EndDeviceType endDeviceType = endDevice.getType();
        // Parsing for SEGMENT keeps the stored fields and lists, so the adds below append to them
        // instead of replacing them.
        MacContract macContract = (content.getType() == Content.ContentType.SEGMENT) ? objectMapper.readValue(content.getContract(), MacContract.class) : new MacContract();
        // These header values overwrite anything the parsed SEGMENT contract held.
        macContract.setMac(EndDeviceUtils.getMacByMacAddressAndType(endDevice.getMacAddress(), endDeviceType));
        macContract.setTagClass(endDeviceType.getClassType().getValue());
        macContract.setUnassignMode(endDevice.getUnassignMode().getValue());
        // For other message types only the header fields are set, and under the class's NON_EMPTY
        // rule the empty cmd and pages lists are left out of the JSON.
        if (endDevice.getMessageType() == AimsCoreMessage.MessageType.ASSIGN) {
            // Every ASSIGN branch starts cmd with these two values, the type's hex value and then
            // the message type.
            macContract.getCmd().add(endDeviceType.getHexValue());
            macContract.getCmd().add(endDevice.getMessageType().getValue());
            // cmd and pages serialize as JSON arrays, so each value is identified by its position
            // and the order of the adds below fixes the output layout. A type with no case leaves
            // cmd with only the two leading values.
            switch (content.getType()) {
                case IMAGE:
                    macContract.getCmd().add(240);
                    macContract.getCmd().add(PLACEHOLDER_CURRENT_PAGE);
                    macContract.getCmd().add(PLACEHOLDER_RETURN_PAGE);
                    macContract.getCmd().add(PLACEHOLDER_EXCEPTION_PAGE);
                    macContract.getCmd().add(endDeviceType.getTotalPage());
                    macContract.getCmd().add(endDeviceType.getClassType().getValue());

                    macContract.getPages().add(content.getIndex());
                    macContract.getPages().add(content.getCompressionType().getValue());
                    // The cast needs IMAGE content to be an ImageContent, otherwise it throws
                    // ClassCastException.
                    macContract.getPages().add(((ImageContent) content).getCompressedFileSize());
                    macContract.getPages().add(content.getDataLength());
                    macContract.getPages().add(endDevice.getMode());
                    macContract.getPages().add(0);
                    // toInteger maps true to 1 and false to 0.
                    macContract.getPages().add(BooleanUtils.toInteger(endDevice.isSchedule()));
                    macContract.getPages().add(endDeviceType.getDisplayWidth());
                    macContract.getPages().add(endDeviceType.getDisplayHeight());
                    macContract.getPages().add(1);
                    macContract.getPages().add(content.getContentBase64());
                    break;

                case NFC:
                    macContract.getCmd().add(endDeviceType.getClassType().getValue());

                    macContract.getPages().add(content.getCompressionType().getValue());
                    macContract.getPages().add(content.getDataLength());
                    macContract.getPages().add(endDevice.getMode());
                    macContract.getPages().add(1);
                    macContract.getPages().add(content.getContentBase64());
                    break;

                case REPEATABLE_SCHEDULE:
                case SCHEDULE:
                    macContract.getCmd().add(endDeviceType.getClassType().getValue());

                    macContract.getPages().add(content.getCompressionType().getValue());
                    macContract.getPages().add(content.getDataLength());
                    macContract.getPages().add(endDevice.getMode());
                    // Both schedule types must be ScheduleContent for this cast to succeed.
                    macContract.getPages().add(((ScheduleContent) content).getCount());
                    macContract.getPages().add(content.getContent());
                    // For schedule types the schedule flag goes into extPages, while IMAGE puts it
                    // into pages.
                    macContract.getExtPages().setScheduleFlag(BooleanUtils.toInteger(endDevice.isSchedule()));
                    break;

                case SEGMENT:
                    // SEGMENT adds only cmd values and leaves pages as parsed from the stored
                    // contract.
                    macContract.getCmd().add(-1);
                    macContract.getCmd().add(-1);
                    macContract.getCmd().add("");
                    macContract.getCmd().add(endDeviceType.getClassType().getValue());
                    break;

                case MULTI_SEGMENT:
                    macContract.getCmd().add(PLACEHOLDER_CURRENT_PAGE);
                    macContract.getCmd().add(PLACEHOLDER_RETURN_PAGE);
                    macContract.getCmd().add(PLACEHOLDER_EXCEPTION_PAGE);
                    macContract.getCmd().add(endDeviceType.getTotalPage());
                    macContract.getCmd().add(240);
                    // This is the character length of the content string, while IMAGE and NFC use
                    // getDataLength.
                    macContract.getCmd().add(content.getContent().length());
                    macContract.getCmd().add(endDeviceType.getClassType().getValue());
                    macContract.getPages().add(content.getCompressionType().getValue());
                    macContract.getPages().add(content.getContent().length());
                    macContract.getPages().add(endDevice.getMode());
                    macContract.getPages().add(1);
                    macContract.getPages().add(content.getContent());
                    break;
            }

            // The LED config is appended after the branch values, so for N_SYSTEM devices it is
            // always the last pages element.
            if (endDeviceType.getClassType() == EndDevice.EndDeviceType.ClassType.N_SYSTEM) {
                macContract.getPages().add(endDevice.getLedConfig());
            }
        }

        return objectMapper.writeValueAsString(macContract);
    }

    public static String expandParameters(String contract, int currentPage, int returnPage, int exceptionPage) {
        return contract
                .replace("\"" + PLACEHOLDER_CURRENT_PAGE + "\"", Integer.toString(currentPage))
                .replace("\"" + PLACEHOLDER_RETURN_PAGE + "\"", Integer.toString(returnPage))
                .replace("\"" + PLACEHOLDER_EXCEPTION_PAGE + "\"", Integer.toString(exceptionPage));
    }
}
