/*
 * Holds one transaction's redo state and the data needed to replay it. The no-argument constructor
 * snapshots the current message id, a copy of the current Etf element and the variable map, with
 * the stage starting at INIT. Retries read the stage between attempts to decide whether to stop.
 */
package mirevel.tds.rdo;

import java.util.Map;

import org.dom4j.Element;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Var;

/**
 * 交易冲正/重发事件
 */
public class TdRedoEvent {

    public enum State {INIT, SUCCESS, ROLLBACK, REDO, TIMOUT}

    private Element etf = null;
    private Map msg = null;
    private String msgid = null;
    private String txnCod = null;
    private String logLevel = "INFO";
    /**
     * Attempts one redo posting makes unless TranBeginWork or the listener overrides it.
     */
    private int redoNum = 5;
    private State state = State.INIT;

    public TdRedoEvent() {
        msgid = Msg.getMessageId();
        // A copy, so later changes to the live Etf do not alter the snapshot that retries replay.
        etf = Etf.peek().createCopy();
        msg = Var.getVariables();
    }

    public TdRedoEvent(int redoNum) {
        this();
        this.redoNum = redoNum;
    }

    public Element getEtf() {
        return etf;
    }

    public void setEtf(Element etf) {
        this.etf = etf;
    }

    public Map getMsg() {
        return msg;
    }

    public void setMsg(Map msg) {
        this.msg = msg;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public String getTxnCod() {
        return txnCod;
    }

    public void setTxnCod(String txnCod) {
        this.txnCod = txnCod;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public int getRedoNum() {
        return redoNum;
    }

    public void setRedoNum(int redoNum) {
        this.redoNum = redoNum;
    }

    public State getStage() {
        return state;
    }

    /**
     * The stage is set by enum constant name, so a name that is not a State constant throws
     * IllegalArgumentException.
     */
    public void setStage(String stage) {
        this.state = State.valueOf(stage);
    }

}
