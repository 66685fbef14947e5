package mirevel.tds.rdo;

import java.io.Closeable;

/**
 * 用于交易冲正重发(Redo)的接口
 */
public interface TdReDoable extends Closeable {
}
