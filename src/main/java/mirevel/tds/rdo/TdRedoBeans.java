/*
 * When closed, it finds the redo event registered for the current transaction and decides from its
 * stage whether to retry. For INIT or REDO it posts the event to the shared async bus so the
 * listener re-runs the transaction; for SUCCESS, ROLLBACK or any other stage it unregisters it.
 */
package mirevel.tds.rdo;

import com.google.common.eventbus.AsyncEventBus;

import java.io.IOException;

import mirevel.context.Context;

/**
 * 交易冲正重发控制类
 */
public class TdRedoBeans implements TdReDoable {

    @Override
    public void close() throws IOException {
        TdRedoEvent event = (TdRedoEvent) Context.peekInstance(TdRedoEvent.class);
        // No event means TranBeginWork never ran for this transaction, so there is nothing to
        // redo.
        if (event == null) return;
        AsyncEventBus bus = (AsyncEventBus) Context.getInstance(AsyncEventBus.class);
        // INIT means neither commit nor rollback marked the event before close.
        if (event.getStage() == TdRedoEvent.State.INIT) {
            //交易出错，发起redo
            bus.post(event);
        } else if (event.getStage() == TdRedoEvent.State.REDO) {
            //系统出错，发起redo
            bus.post(event);
        } else if (event.getStage() == TdRedoEvent.State.ROLLBACK) {
            //业务上判断为失败，不需要冲正重发
            bus.unregister(event);
        } else {
            //成功, 不需要冲正重发
            bus.unregister(event);
        }

    }
}
