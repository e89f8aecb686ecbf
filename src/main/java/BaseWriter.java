/**
 * 数据包写入对象抽象基类
 */
abstract class BaseWriter {
    /**
     * Index of the last byte written; writes pre-increment it, so -1 precedes index 0.
     */
    protected short cursor = -1;
    public short sizeLimit = -1;
    public short flatSize = -1;
}
