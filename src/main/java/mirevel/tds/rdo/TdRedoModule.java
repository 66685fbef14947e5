/*
 * Sets up the redo machinery in two steps. init, run before configuration, creates the logger and
 * an AsyncEventBus that uses the app as its executor, then registers the listener. config, run
 * afterwards, publishes that bus in the context prototype, where TdRedoBeans looks it up. config
 * uses the log and bus from init, so it depends on init running first.
 */
package mirevel.tds.rdo;

import com.google.common.eventbus.AsyncEventBus;

import mirevel.annotations.AfterConfig;
import mirevel.annotations.BeforeConfig;
import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.log.ILog;
import mirevel.log.LogFactory;

public class TdRedoModule {

    private ILog log = null;
    private AsyncEventBus asyncEventBus= null;

    @AfterConfig
    public void config(IApp app) {
        log.info("开始配置冲正重发模块");
        Context.getPrototype().setInstance(AsyncEventBus.class,asyncEventBus);
        log.info("完成配置冲正重发模块");
    }

    @BeforeConfig
    public void init(IApp app) {
        log = getLogger();
        log.info("开始初始化冲正重发模块");
        asyncEventBus =new AsyncEventBus("TdAsyncRedo",app);
        asyncEventBus.register(new TdRedoEventListener(app));
        log.info("完成初始化冲正重发模块");
    }

    private ILog getLogger() {
        LogFactory logFactory = (LogFactory) Context.getInstance(LogFactory.class);
        return logFactory.createDailyLog("Redo", "INFO");
    }

}
