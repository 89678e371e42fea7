package kd.bos.service.metadata;

/** Stand-in for the host platform's MetadataService: a form's runtime metadata as JSON. */
public interface MetadataService {
    String loadFormRuntimeMeta(String formId, int metaType, String key);
}
