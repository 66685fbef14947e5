/*
 * Provides named operations a transaction calls to control redo. TranBeginWork builds the redo
 * event, pushes it on the context and adds a TdRedoBeans closeable that posts or drops the event
 * from its final stage. TranCommitWork and TranRollbackWork mark the current event SUCCESS or
 * ROLLBACK, which stops both posting and any retry loop. Each returns 2 when no event is
 * registered.
 */
package mirevel.tds.rdo.atc;

import java.io.Closeable;

import javax.inject.Named;

import mirevel.annotations.Optional;
import mirevel.context.Context;
import mirevel.tds.rdo.TdRedoAdvanceEvent;
import mirevel.tds.rdo.TdRedoBeans;
import mirevel.tds.rdo.TdRedoEvent;

public class TdRdoAtc {
    @Named("TranBeginWork")
    public static int TranBeginWork(@Named("Code") String txncod,
                                    @Optional @Named("MaxTms") String maxTms,
                                    @Optional @Named("T1") String T1,
                                    @Optional @Named("FirstTms") String FirstTms,
                                    @Optional @Named("T2") String T2,
                                    @Optional @Named("SecondTms") String SecondTms,
                                    @Optional @Named("LogLevel") String LogLevel) {

        TdRedoEvent event = null;
        // Any one of the four timing parameters switches to the paced advance event. Parameters
        // left out keep that event's defaults.
        if (T1 == null && T2 == null && (FirstTms == null) && (SecondTms == null)) {
            event = new TdRedoEvent();
        } else {
            event = new TdRedoAdvanceEvent();
            if (T1 != null)
                ((TdRedoAdvanceEvent) event).setTime1(Integer.parseInt(T1));
            if (T2 != null)
                ((TdRedoAdvanceEvent) event).setTime2(Integer.parseInt(T2));
            if (FirstTms != null)
                ((TdRedoAdvanceEvent) event).setRedoNumFirst(Integer.parseInt(FirstTms));
            if (SecondTms != null)
                ((TdRedoAdvanceEvent) event).setRedoNumSecond(Integer.parseInt(SecondTms));
        }
        event.setTxnCod(txncod);
        // For an advance event the listener resets redoNum to 1 per attempt, so MaxTms only
        // affects plain events.
        if (maxTms != null) event.setRedoNum(Integer.parseInt(maxTms));//定制冲正重发次数
        if (LogLevel != null) event.setLogLevel(LogLevel);//定制交易日志输出级别
        Context.pushInstance(TdRedoEvent.class, event);//注册交易重发
        Context.addInstance(Closeable.class, new TdRedoBeans());//添加冲正重发控制实例
        return 0;
    }

    @Named("TranCommitWork")
    public static int TranCommitWork() {
        TdRedoEvent event = (TdRedoEvent) Context.peekInstance(TdRedoEvent.class);
        if (event == null) return 2;
        event.setStage(TdRedoEvent.State.SUCCESS.name());
        Context.pushInstance(TdRedoEvent.class, event);
        return 0;
    }

    @Named("TranRollbackWork")
    public static int TranRollbackWork() {
        TdRedoEvent event = (TdRedoEvent) Context.peekInstance(TdRedoEvent.class);
        if (event == null) return 2;
        //业务上失败
        event.setStage(TdRedoEvent.State.ROLLBACK.name());
        return 0;
    }
}
