/*
 * Drives the redo module as the platform would: start captures standard output, builds an app
 * whose PAY_REVERSE service records each attempt and fails or finishes on demand, then calls init
 * and config on the module. Each test registers a PAY service through run, which executes it as a
 * transaction, and then calls log(). log() closes the app, so the pool finishes the redo work
 * already handed to it before the captured text is read. Assertions then check the recorded
 * attempts and how often given log text appears.
 */
package mirevel.tds.rdo;

import static org.junit.Assert.*;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mirevel.app.App;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.example.RedoExample;
import mirevel.tds.rdo.atc.TdRdoAtc;

/**
 * The module as the platform joins it, through the stand-in app and container.
 */
public class TdRedoTest {
    /**
     * The stub logger prints each entry with System.out, so every assertion on log text searches
     * this buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Kept so that stop can restore the real stream.
     */
    private final PrintStream stdout = System.out;
    private App app;
    /** PAY_REVERSE throws on its first fails attempts, then runs finish. */
    private int fails;
    /**
     * By default a successful attempt commits; a test may switch this to TranRollbackWork before
     * calling run.
     */
    private Runnable finish = TdRdoAtc::TranCommitWork;
    /**
     * One entry per PAY_REVERSE attempt: its message id, the Etf on top of its stack, and the redo
     * event in the context of the thread running it.
     */
    private final List<Object[]> replays = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        app = new App("TEST");
        service("PAY_REVERSE", () -> {
            replays.add(new Object[]{Msg.getMessageId(), Etf.peek(), Context.peekInstance(TdRedoEvent.class)});
            // The size already counts this attempt, so with fails at 1 the first attempt throws
            // and the second runs finish.
            if (replays.size() <= fails) throw new IllegalStateException();
            finish.run();
        });
        TdRedoModule module = new TdRedoModule();
        module.init(app);
        module.config(app);
    }

    @After
    public void stop() {
        // After log() this is a second close; shutdown again and a wait on an empty pool return at
        // once.
        app.close();
        System.setOut(stdout);
    }

    private void service(String name, Runnable service) {
        ((TdTransContainer) app.getInstance(ITransContainer.class)).addService(name, service);
    }

    /** Runs service as the transaction PAY, which may fail, as the platform does. */
    private void run(Runnable service) {
        service("PAY", service);
        // serviceRunner rethrows after closing the transaction's Closeable instances, so the catch
        // lets a failed PAY end the call normally.
        try {
            RedoExample.transaction(app, "PAY");
        } catch (IllegalStateException failed) {
        }
    }

    /** Waits for the redo, then gives what was logged. */
    private String log() throws Exception {
        app.close();
        return out.toString("UTF-8");
    }

    /**
     * Must run inside a message with an Etf; returns the event found on the calling thread's
     * context afterwards.
     */
    private static TdRedoEvent begin(String maxTms, String t1, String firstTms, String t2, String secondTms) {
        TdRdoAtc.TranBeginWork("PAY_REVERSE", maxTms, t1, firstTms, t2, secondTms, null);
        return (TdRedoEvent) Context.peekInstance(TdRedoEvent.class);
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces: "xaxa" split on "a" gives three pieces, so
        // the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void moduleStartPutsBusInPrototypeRunningOnApp() throws Exception {
        AtomicReference<Object> bus = new AtomicReference<>();
        // A new thread has an empty context of its own, so the bus it finds can only come from the
        // prototype.
        Thread other = new Thread(() -> bus.set(Context.getInstance(AsyncEventBus.class)));
        other.start();
        other.join();
        AtomicReference<String> ranOn = new AtomicReference<>();
        ((AsyncEventBus) bus.get()).register(new Object() {
            @Subscribe
            public void on(Integer event) {
                ranOn.set(Thread.currentThread().getName());
            }
        });
        ((AsyncEventBus) bus.get()).post(1);
        log();
        // Threads of Executors.newFixedThreadPool are named "pool-N-thread-M", so the prefix shows
        // the subscriber ran on the app's executor.
        assertTrue(ranOn.get().startsWith("pool-"));
    }

    @Test
    public void tranBeginWorkRegistersEventForRedo() throws Exception {
        // PAY neither commits nor rolls back, so a redo is expected; LogLevel ERROR should hide
        // the INFO line that starts each attempt.
        run(() -> TdRdoAtc.TranBeginWork("PAY_REVERSE", "3", null, null, null, null, "ERROR"));
        String log = log();
        TdRedoEvent event = (TdRedoEvent) replays.get(0)[2];
        assertEquals(TdRedoEvent.class, event.getClass());
        assertEquals("PAY01", event.getMsgid());
        assertEquals(3, event.getRedoNum());
        assertFalse(log.contains("开始冲正交易"));
    }

    @Test
    public void tranBeginWorkOptions() {
        // Message and Etf are set up on the test thread itself, without the container, so nothing
        // is handed on for a redo.
        Msg.BEGIN("PAY02", "TEST", "TRAN");
        Etf.push(DocumentHelper.createElement("Etf"));
        // All options null gives a plain event with 5 attempts; any phase option gives an advance
        // event whose other fields keep their defaults, such as time2 of 60.
        assertEquals(5, begin(null, null, null, null, null).getRedoNum());
        TdRedoAdvanceEvent advance = (TdRedoAdvanceEvent) begin(null, "1", null, null, null);
        assertEquals(1, advance.getTime1());
        assertEquals(60, advance.getTime2());
        assertEquals(2, ((TdRedoAdvanceEvent) begin(null, null, "2", null, null)).getRedoNumFirst());
        assertEquals(4, ((TdRedoAdvanceEvent) begin(null, null, null, "4", null)).getTime2());
        assertEquals(1, ((TdRedoAdvanceEvent) begin(null, null, null, null, "1")).getRedoNumSecond());
        assertThrows(NumberFormatException.class, () -> begin("x", null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> advance.setStage("DONE"));
    }

    /** Marks the registered event with atc, which gives 2 before anything is registered. */
    private void assertMarks(IntSupplier atc, TdRedoEvent.State stage) throws Exception {
        AtomicReference<TdRedoEvent> event = new AtomicReference<>();
        run(() -> {
            // Before anything is registered the call is expected to give 2, and 0 once an event
            // exists.
            assertEquals(2, atc.getAsInt());
            event.set(begin(null, null, null, null, null));
            assertEquals(0, atc.getAsInt());
        });
        log();
        assertEquals(stage, event.get().getStage());
        assertTrue(replays.isEmpty());
    }

    @Test
    public void tranCommitWorkMarksSuccess() throws Exception {
        assertMarks(TdRdoAtc::TranCommitWork, TdRedoEvent.State.SUCCESS);
    }

    @Test
    public void tranRollbackWorkMarksBusinessFailure() throws Exception {
        assertMarks(TdRdoAtc::TranRollbackWork, TdRedoEvent.State.ROLLBACK);
    }

    @Test
    public void endOfTransactionPostsOnlyInitAndRedo() throws Exception {
        Msg.BEGIN("PAY03", "TEST", "TRAN");
        new TdRedoBeans().close();
        // Four runs, one per stage; only the INIT and REDO events should lead to an attempt, hence
        // 2 replays.
        for (String stage : new String[]{"INIT", "REDO", "SUCCESS", "ROLLBACK"}) {
            run(() -> begin(null, null, null, null, null).setStage(stage));
        }
        log();
        assertEquals(2, replays.size());
    }

    @Test
    public void plainRedoRetriesUntilCommit() throws Exception {
        fails = 1;
        run(() -> begin("3", null, null, null, null));
        String log = log();
        assertEquals(2, replays.size());
        // Each attempt runs in its own message with its own Etf, and the Etf held by the event is
        // not the one pushed for the attempt.
        assertNotEquals(replays.get(0)[0], replays.get(1)[0]);
        assertNotSame(replays.get(0)[1], replays.get(1)[1]);
        TdRedoEvent event = (TdRedoEvent) replays.get(1)[2];
        assertNotSame(event.getEtf(), replays.get(1)[1]);
        assertTrue(log.contains("ERROR [0000000000000000001],第[1]次发起冲正(重发)交易[PAY_REVERSE]出错"));
        assertTrue(log.contains("[0000000000000000002],发起由编号为[PAY01]注册"));
        assertEquals(2, count(log, "INFO 开始冲正交易"));
        assertFalse(log.contains("超过最大重发次数"));
    }

    @Test
    public void redoStopsAtRollbackAndAlarmsOnceAfterLastFailure() throws Exception {
        // A rollback in the first attempt is expected to end the redo, leaving one attempt.
        finish = TdRdoAtc::TranRollbackWork;
        run(() -> begin("3", null, null, null, null));
        log();
        assertEquals(1, replays.size());
        replays.clear();
        fails = 5;
        // A second app and module over the same output buffer, whose earlier text has no alarm
        // entry.
        start();
        run(() -> begin("2", null, null, null, null));
        // With MaxTms 2 and five failures, both attempts fail and the over-limit alarm appears
        // exactly once.
        assertEquals(1, count(log(), "超过最大重发次数[2]"));
        assertEquals(2, replays.size());
    }

    @Test
    public void advanceRedoNumbersAttemptsAcrossBothPhases() throws Exception {
        fails = 5;
        // Waits of 0 seconds, one first-phase attempt and two second-phase attempts, numbered 1 to
        // 3 of 3 in the log.
        run(() -> begin(null, "0", "1", "0", "2"));
        String log = log();
        assertEquals(3, replays.size());
        for (int i = 1; i <= 3; i++) assertTrue(log.contains("当前第[" + i + "]次发起,最多发起[3]次"));
        assertEquals(1, count(log, "超过最大重发次数[3]"));
    }

    @Test
    public void deadEventIsLoggedAsError() throws Exception {
        ((AsyncEventBus) Context.getInstance(AsyncEventBus.class)).post("nobody takes this");
        assertTrue(log().contains("ERROR 发布了不应当发布的消息"));
    }
}
