package kd.bos.entity.datamodel;

/** Stand-in for the host platform's IRefrencedataProvider: a model that loads referenced base data. */
public interface IRefrencedataProvider {
}
