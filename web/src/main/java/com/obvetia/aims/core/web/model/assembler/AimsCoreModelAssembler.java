/*
 * Base for all entity-to-model converters. A model is created with a self link from the entity id,
 * and the code and group id are copied. Subclasses call super.toModel first and then add their own
 * fields and links.
 */
package com.obvetia.aims.core.web.model.assembler;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.web.model.AimsCoreModel;

import java.util.Objects;

import org.springframework.core.GenericTypeResolver;
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport;

public abstract class AimsCoreModelAssembler<T extends AimsCoreEntity, M extends AimsCoreModel>
        extends RepresentationModelAssemblerSupport<T, M> {

    /**
     * One mapper instance shared by every assembler subclass.
     */
    protected static final AimsCoreObjectMapper objectMapper = new AimsCoreObjectMapper();
    /**
     * Resolved from the concrete subclass's type arguments. For StationModelAssembler this is
     * Station. ModelAssemblerManager uses it as the lookup key. requireNonNull makes construction
     * fail when the arguments cannot be resolved.
     */
    private final Class<?> entityClass = Objects.requireNonNull(
            GenericTypeResolver.resolveTypeArguments(this.getClass(), AimsCoreModelAssembler.class))[0];

    protected AimsCoreModelAssembler(Class<?> controllerClass, Class<M> resourceType) {
        super(controllerClass, resourceType);
    }

    @Override
    public M toModel(T entity) {
        // createModelWithId instantiates the resource type and adds a self link built from the
        // controller class and the id.
        M model = createModelWithId(entity.getId(), entity);
        model.setCode(entity.getCode());
        model.setGroupId(entity.getGroupId());
        return model;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }
}
