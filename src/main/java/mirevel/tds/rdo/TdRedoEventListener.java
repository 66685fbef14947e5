/*
 * Consumes redo events from the async bus and re-runs the registered transaction until its stage
 * becomes SUCCESS or ROLLBACK or the attempt limit is reached. A plain event gets redoNum
 * back-to-back attempts. An advance event gets one attempt per sleep: first at one interval, then
 * at a second interval. Each attempt runs on the transaction container with a fresh sequence, a
 * copy of the saved Etf and the event pushed on the context, which lets the re-run transaction
 * mark the stage.
 */
package mirevel.tds.rdo;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import org.dom4j.Element;

import mirevel.RunnableFilter;
import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.IDailyLog;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.log.TdLogger;
import mirevel.service.SqnService;

public class TdRedoEventListener {
    private IDailyLog log = null;
    private IApp app = null;
    private SqnService sqn = null;

    public TdRedoEventListener(IApp app) {
        this.app = app;
        sqn = (SqnService) app.getInstance(SqnService.class);
        log = ((LogFactory) Context.getInstance(LogFactory.class)).createDailyLog("Redo", "INFO");
    }

    @AllowConcurrentEvents
    @Subscribe
    public void listen(TdRedoAdvanceEvent event) {
        int num1 = event.getRedoNumFirst();
        int num2 = event.getRedoNumSecond();
        int itv1 = event.getTime1();
        int itv2 = event.getTime2();
        // Each call to redo below then makes a single attempt, so this method's loops control
        // pacing and the count.
        event.setRedoNum(1);
        log.info("冲正/重发服务将以间隔[%d]秒的时间发起由[%s]注册的冲正/重发交易[%s]，本间隔时间下最多发起[%d]次", itv1, event.getMsgid(), event.getTxnCod(), num1);
        int times = 0;
        for (; times < num1; ++times) {
            if (event.getStage() == TdRedoEvent.State.SUCCESS || event.getStage() == TdRedoEvent.State.ROLLBACK) return;
            try {
                Thread.sleep(itv1 * 1000);
            } catch (InterruptedException e) {
                log.ignore(e);
            }
            // Passes the overall total and the 1-based attempt so logs and the limit check span
            // both phases, e.g. num1=3, num2=2 gives attempts 1..3 then 4..5 of 5.
            redo(event, num1 + num2, times + 1);
        }

        log.info("由于前面冲正时间间隔时间较短，未能成功冲正/重发,redo服务将切换到间隔[%d]秒发起一次由[%s]注册的冲正/重发交易[%s]，本间隔时间下最多发起[%d]次", itv2, event.getMsgid(), event.getTxnCod(), num2);
        // times continues from num1, so this phase runs num2 more attempts. An earlier return on
        // SUCCESS or ROLLBACK skips it entirely.
        for (; times < num2 + num1; ++times) {
            if (event.getStage() == TdRedoEvent.State.SUCCESS || event.getStage() == TdRedoEvent.State.ROLLBACK) return;
            try {
                Thread.sleep(itv2 * 1000);
            } catch (InterruptedException e) {
                log.ignore(e);
            }
            redo(event, num1 + num2, times + 1);
        }
    }

    @AllowConcurrentEvents
    @Subscribe
    public void listen(TdRedoEvent event) {
        // An advance event is also a TdRedoEvent, so the bus delivers it to both handlers. This
        // skip prevents a second, unpaced retry.
        if (event instanceof TdRedoAdvanceEvent) return;
        redo(event, -1, -1);
    }

    public void redo(TdRedoEvent event, int tolNum, int curNum) {
        String logLevel = event.getLogLevel();
        int num = event.getRedoNum();
        // -1 marks a plain posting, whose total is the event's own redoNum.
        if (tolNum == -1) tolNum = num;
        //未指定当前次数时按本方法内的循环次数计数
        boolean countHere = curNum == -1;
        TdTransContainer c = (TdTransContainer) app.getInstance(ITransContainer.class);
        String service = event.getTxnCod();
        for (int i = 0; i < num; ++i) {
            if (event.getStage() == TdRedoEvent.State.SUCCESS || event.getStage() == TdRedoEvent.State.ROLLBACK) {
                return;
            }
            if (countHere) curNum = i + 1;
            // Each attempt takes a new sequence keyed by the app name plus REDO, used in the trace
            // name and the logs.
            final long seq = sqn.getSqn(app.getName() + "REDO");
            log.info("[%019d],发起由编号为[%s]注册的冲正(重发)交易[%s],当前第[%d]次发起,最多发起[%d]次.", seq, event.getMsgid(), event.getTxnCod(), curNum, tolNum);
            try {
                // Copied per attempt so each replay starts from the original snapshot, not from
                // one an earlier attempt modified.
                final Element etf = event.getEtf().createCopy();
                c.serviceRunner(service, new RunnableFilter() {
                    @Override
                    public void run(Runnable r) {
                        String trcName = String.format("Redo%013d_%s", seq, service);
                        Msg.BEGIN(trcName, app.getName(), "REDO");
                        Etf.push(etf);
                        // The re-run transaction's TranCommitWork or TranRollbackWork finds this
                        // same event here, and their stage change ends the retry loop.
                        Context.pushInstance(TdRedoEvent.class, event);//redo期间将在当前线程中保持此交易重发实例
                        ILog logs = log.createMsgLogger(trcName, logLevel);
                        ((TdLogger) logs).setLogLevel(event.getLogLevel());
                        Log.seed(logs);
                        Log.info("开始冲正交易!!!");
                        r.run();
                        Log.info("结束冲正交易!!!");
                    }
                }).run();
            } catch (Exception e) {
                // A failed attempt is only logged. The loop continues and later attempts still
                // run.
                log.error(e, "[%019d],第[%d]次发起冲正(重发)交易[%s]出错", seq, curNum, event.getTxnCod());
            }
            // Alarm when the last counted attempt finished without reaching SUCCESS or ROLLBACK.
            if (curNum >= tolNum && event.getStage() != TdRedoEvent.State.SUCCESS &&
                    event.getStage() != TdRedoEvent.State.ROLLBACK) {//告警
                log.error("由编号为[%s]注册的冲正(重发)交易[%s],超过最大重发次数[%d],冲正重发失败!", event.getMsgid(), event.getTxnCod(), tolNum);
            }
        }
    }

    @AllowConcurrentEvents
    @Subscribe
    public void listen(DeadEvent event) {
        log.error("发布了不应当发布的消息[%s]", event);
    }
}
