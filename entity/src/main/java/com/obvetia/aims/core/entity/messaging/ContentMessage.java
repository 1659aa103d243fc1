/*
 * Describes one piece of content for a device: its type, resource, format, file name and slot
 * index, with Jackson skipping id, code and generate. The setters for type and index check each
 * other. For types other than DEFAULT and IMAGE, the index must equal the type's default index,
 * and an index of -1 means not yet set. setResource also copies the resource into fileName when
 * the resource type is FILE, so resourceType has to be set before resource.
 */
package com.obvetia.aims.core.entity.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obvetia.aims.core.entity.Content.ContentType;

import jakarta.validation.ValidationException;

import java.io.Serializable;
import java.util.Set;

public class ContentMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    private long id;

    @JsonIgnore
    private String code;

    @JsonIgnore
    private boolean generate;

    private ContentType type = ContentType.DEFAULT;

    @SuppressWarnings("squid:S1700")
    private String resource;

    private String resourcePath;

    private ResourceType resourceType = ResourceType.UNDEFINED;

    private ResourceFormat resourceFormat = ResourceFormat.UNDEFINED;

    private String fileName = "UNDEFINED";

    private int scheduleCount;

    private boolean skipChecksumValidation;

    /**
     * -1 marks an unset index, and setType replaces it with the type's default.
     */
    private int index = -1;

    public enum ResourceType {
        UNDEFINED, FILE, EMBEDDED
    }

    public enum ResourceFormat {
        UNDEFINED, BASE64, IMAGE, PLAINTEXT
    }

    /**
     * An unset index takes the type's default, so a later setIndex on a restricted type must pass
     * that same value. Otherwise a type outside DEFAULT and IMAGE is accepted only if the current
     * index already equals its default, or a ValidationException is thrown. A null type throws
     * NullPointerException in either branch.
     */
    public void setType(ContentType type) {
        if (index == -1) {
            index = type.getDefaultIndex();
        }else if (!Set.of(ContentType.DEFAULT, ContentType.IMAGE).contains(type)
                && index != type.getDefaultIndex()){
            throw new ValidationException("Incorrect default index: ContentType="+type+", index="+index);
        }
        this.type = type;
    }

    public void setResource(String resource){
        this.resource = resource;
        // resourceType is read at call time: with FILE already set, setResource("a.png") also sets
        // fileName to "a.png"; otherwise fileName keeps its value, "UNDEFINED" by default.
        if (ResourceType.FILE == resourceType) {
            fileName = resource;
        }
    }

    public void setIndex(int index){
        // The check uses the type set so far, so with the initial DEFAULT type any index passes,
        // including -1.
        if (!Set.of(ContentType.DEFAULT, ContentType.IMAGE).contains(type)
                && type.getDefaultIndex() != index){
            throw new ValidationException("Incorrect default index: ContentType="+type+", index="+index);
        }
        this.index = index;
    }

    public long getId() {
        return id;
    }
    public String getCode() {
        return code;
    }
    public boolean isGenerate() {
        return generate;
    }
    public ContentType getType() {
        return type;
    }
    public String getResource() {
        return resource;
    }
    public String getResourcePath() {
        return resourcePath;
    }
    public ResourceType getResourceType() {
        return resourceType;
    }
    public ResourceFormat getResourceFormat() {
        return resourceFormat;
    }
    public String getFileName() {
        return fileName;
    }
    public int getScheduleCount() {
        return scheduleCount;
    }

    public boolean isSkipChecksumValidation() {
        return skipChecksumValidation;
    }

    public int getIndex(){
        return index;
    }

    @JsonIgnore
    public void setId(final long id) {
        this.id = id;
    }

    @JsonIgnore
    public void setCode(final String code) {
        this.code = code;
    }

    @JsonIgnore
    public void setGenerate(final boolean generate) {
        this.generate = generate;
    }

    public void setResourcePath(final String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setResourceType(final ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceFormat(final ResourceFormat resourceFormat) {
        this.resourceFormat = resourceFormat;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setScheduleCount(final int scheduleCount) {
        this.scheduleCount = scheduleCount;
    }

    public void setSkipChecksumValidation(final boolean skipChecksumValidation) {
        this.skipChecksumValidation = skipChecksumValidation;
    }
}
