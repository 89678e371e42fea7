package kd.bos.form.operate;

/** Stand-in for the host platform's ICombinOperate: an operation made of others, with the key the user started. */
public interface ICombinOperate {
    String getOriOperateKey();
}
