// Stand-in of the platform, which can't be had: the example that does the platform's part,
// loading the redo module and running a transaction that registers a redo.
package mirevel.example;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;

import mirevel.app.App;
import mirevel.app.ITransContainer;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.tds.rdo.TdRedoModule;
import mirevel.tds.rdo.atc.TdRdoAtc;

/**
 * Arguments, as Name=value: TranBeginWork's MaxTms, T1, FirstTms, T2, SecondTms and LogLevel, and
 * Fails, the number of failing PAY_REVERSE attempts (1 when absent).
 */
public class RedoExample {
    public static void main(String[] args) {
        Map<String, String> opts = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            opts.put(pair[0], pair[1]);
        }
        int fails = Integer.parseInt(opts.getOrDefault("Fails", "1"));
        AtomicInteger attempts = new AtomicInteger();
        try (App app = new App("DEMO")) {
            TdTransContainer container = (TdTransContainer) app.getInstance(ITransContainer.class);
            container.addService("PAY", () -> {
                TdRdoAtc.TranBeginWork("PAY_REVERSE", opts.get("MaxTms"), opts.get("T1"),
                        opts.get("FirstTms"), opts.get("T2"), opts.get("SecondTms"), opts.get("LogLevel"));
                throw new IllegalStateException("PAY failed before TranCommitWork");
            });
            container.addService("PAY_REVERSE", () -> {
                if (attempts.incrementAndGet() <= fails) {
                    throw new IllegalStateException("PAY_REVERSE attempt " + attempts + " failed");
                }
                TdRdoAtc.TranCommitWork();
            });
            TdRedoModule module = new TdRedoModule();
            module.init(app);
            module.config(app);
            try {
                transaction(app, "PAY");
            } catch (RuntimeException e) {
                System.out.println("PAY: " + e.getMessage());
            }
        }
    }

    /**
     * Runs service as a transaction, with a message and an Etf.
     */
    public static void transaction(App app, String service) {
        TdTransContainer container = (TdTransContainer) app.getInstance(ITransContainer.class);
        container.serviceRunner(service, r -> {
            Msg.BEGIN(service + "01", app.getName(), "TRAN");
            Etf.push(DocumentHelper.createElement("Etf"));
            r.run();
        }).run();
    }
}
