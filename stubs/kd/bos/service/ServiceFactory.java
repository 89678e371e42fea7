package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.svc.attach.AttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WorkflowServiceImpl;

/** Stand-in for the host platform's ServiceFactory: the stand-in implementation of each service interface, registered by the host. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    static {
        register(IWorkflowService.class, new WorkflowServiceImpl());
        register(MetadataService.class, new MetadataServiceImpl());
        register(IAttachmentModelProxy.class, new AttachmentModelProxy());
        register(IAttachmentFieldModelProxy.class, new AttachmentFieldModelProxy());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }
}
