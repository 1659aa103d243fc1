/*
 * Converts server entities into ServerModel responses. It copies address, type, version, revision
 * and description, converts the nested system info through a shared assembler, and adds one link
 * per system info category.
 */
package com.obvetia.aims.core.web.model.assembler;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.web.controller.ServerController;
import com.obvetia.aims.core.web.model.ServerModel;
import com.obvetia.aims.core.web.model.embeddable.assembler.SystemInfoModelAssembler;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.UriTemplate;

public final class ServerModelAssembler extends AimsCoreModelAssembler<Server, ServerModel> {

    /**
     * Static, so one instance is shared by every ServerModelAssembler.
     */
    private static final SystemInfoModelAssembler systemInfoModelAssembler = new SystemInfoModelAssembler();

    public ServerModelAssembler() {
        super(ServerController.class, ServerModel.class);
    }

    @Override
    public ServerModel toModel(Server entity) {
        ServerModel model = super.toModel(entity);

        model.setIpAddress(entity.getIpAddress());
        model.setType(entity.getType());
        model.setCoreVersion(entity.getCoreVersion());
        model.setCoreRevision(entity.getCoreRevision());
        model.setDescription(entity.getDescription());
        model.setSystemInfo(systemInfoModelAssembler.toModel(entity.getSystemInfo()));

        // The query value is left empty so that each link below appends its category. For a server
        // with id 7 this gives <server URL>/7?systemInfoType=cpu.
        final UriTemplate systemInfoUri =
                UriTemplate.of(linkTo(ServerController.class).slash(entity.getId()) + "?systemInfoType=");

        // Eight links: "all" plus seven single categories, each with its own rel name.
        model.add(
                Link.of(systemInfoUri + "all", "allInfo"),
                Link.of(systemInfoUri + "cpu", "cpuInfo"),
                Link.of(systemInfoUri + "fileSystem", "fileSystemInfo"),
                Link.of(systemInfoUri + "java", "javaInfo"),
                Link.of(systemInfoUri + "memory", "memoryInfo"),
                Link.of(systemInfoUri + "network", "networkInfo"),
                Link.of(systemInfoUri + "os", "osInfo"),
                Link.of(systemInfoUri + "process", "processInfo")
        );

        return model;
    }
}
